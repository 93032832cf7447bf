/*
 * The host's part of running the app under Robolectric (this app's host here): what the phone and
 * its LAN do for the app, and no more. Test class path only; the start program (AppStart) and the
 * app's tests use it. It:
 * - starts a NAS stand-in (standin.nas.NasStandIn) for each box named, and points the engine
 *   stand-in's SSDP search at them (system property standin.ssdp.targets);
 * - lets bindService create and bind the app's own services as Android does
 *   (robolectric.bindRealServices);
 * - puts the phone on the LAN: the active network is Wi-Fi;
 * - stands in for the phone's mDNS (NsdManager, through Robolectric's ShadowNsdManager): it confirms
 *   each discovery the app starts and each it stops, announces to it each box whose settings name
 *   an mDNS service of that type (mdns.type, mdns.name), and answers the app's resolve requests and
 *   service-info callbacks for a box with the box's address and HTTP port.
 * Time passes with run(): real time for the stand-ins' threads and the same time on the main
 * looper's clock.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.nas.NasStandIn;

public final class AppHost implements Closeable {
    private static final long STEP_MS = 50;

    private final List<NasStandIn> boxes = new ArrayList<>();
    /** The app's discoveries under way (listener and service type). */
    private final Map<NsdManager.DiscoveryListener, String> discovering = new IdentityHashMap<>();
    /** Resolve listeners and service-info callbacks already answered. */
    private final Set<Object> served = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The box of each service announced. */
    private final Map<NsdServiceInfo, NasStandIn> announced = new IdentityHashMap<>();

    private AppHost() {
    }

    /**
     * Starts the host with a NAS stand-in for each box (settings standin/BOX.properties), before
     * the app's first activity or service starts.
     */
    public static AppHost start(String... boxNames) throws IOException {
        AppHost host = new AppHost();
        List<String> targets = new ArrayList<>();
        try {
            for (String box : boxNames) {
                NasStandIn nas = new NasStandIn(NasStandIn.settings(box)).start();
                host.boxes.add(nas);
                targets.add(nas.ssdpTarget());
            }
        } catch (IOException | RuntimeException e) {
            host.close();
            throw e;
        }
        if (!targets.isEmpty()) {
            System.setProperty("standin.ssdp.targets", String.join(",", targets));
        }
        System.setProperty("robolectric.bindRealServices", "true");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return host;
    }

    public List<NasStandIn> boxes() {
        return boxes;
    }

    /** Lets the time pass, serving mDNS all along. */
    public void run(Duration time) throws IOException, InterruptedException {
        for (long left = time.toMillis(); left > 0; left -= STEP_MS) {
            serveNsd();
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, left)));
        }
        serveNsd();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does what the phone's mDNS does for the app's discoveries and resolves since the last call. */
    public void serveNsd() throws IOException {
        ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NSD_SERVICE));
        for (Map.Entry<NsdManager.DiscoveryListener, String> entry : new ArrayList<>(discovering.entrySet())) {
            if (!orNone(nsd.getDiscoveryListeners(entry.getValue())).contains(entry.getKey())) {
                discovering.remove(entry.getKey());
                entry.getKey().onDiscoveryStopped(entry.getValue());
            }
        }
        Set<String> types = new LinkedHashSet<>();
        for (NasStandIn box : boxes) {
            if (box.get("mdns.type") != null) {
                types.add(box.get("mdns.type"));
            }
        }
        for (String type : types) {
            for (NsdManager.DiscoveryListener listener : orNone(nsd.getDiscoveryListeners(type))) {
                if (discovering.containsKey(listener)) {
                    continue;
                }
                discovering.put(listener, type);
                listener.onDiscoveryStarted(type);
                for (NasStandIn box : boxes) {
                    if (type.equals(box.get("mdns.type"))) {
                        announce(listener, box);
                    }
                }
            }
        }
        for (Map.Entry<NsdServiceInfo, NasStandIn> entry : new ArrayList<>(announced.entrySet())) {
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(entry.getKey().getServiceName());
            resolved.setServiceType(entry.getKey().getServiceType());
            resolved.setHost(entry.getValue().address());
            resolved.setHostAddresses(Collections.singletonList(entry.getValue().address()));
            resolved.setPort(Integer.parseInt(entry.getValue().get("http.port")));
            for (NsdManager.ResolveListener listener : orNone(nsd.getResolveListeners(entry.getKey()))) {
                if (served.add(listener)) {
                    listener.onServiceResolved(resolved);
                }
            }
            for (NsdManager.ServiceInfoCallback callback : orNone(nsd.getServiceInfoCallbacks(entry.getKey()))) {
                if (served.add(callback)) {
                    callback.onServiceUpdated(resolved);
                }
            }
        }
    }

    /** What the phone's mDNS reports to the app's discoveries when a box announces itself again. */
    public void announce(NasStandIn box) {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        for (NsdManager.DiscoveryListener listener : orNone(shadowOf(nsd).getDiscoveryListeners(box.get("mdns.type")))) {
            announce(listener, box);
        }
    }

    private void announce(NsdManager.DiscoveryListener listener, NasStandIn box) {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(box.get("mdns.name"));
        found.setServiceType(box.get("mdns.type"));
        announced.put(found, box);
        listener.onServiceFound(found);
    }

    private static <T> List<T> orNone(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    @Override
    public void close() {
        for (NasStandIn box : boxes) {
            box.close();
        }
        System.clearProperty("standin.ssdp.targets");
        System.clearProperty("robolectric.bindRealServices");
    }
}
