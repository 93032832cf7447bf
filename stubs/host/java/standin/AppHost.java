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
 *   service-info callbacks for a box with the box's address and HTTP port;
 * - keeps the app's activities as Android's back stack does (show, back, finished): the activity
 *   covered is paused, stopped and, once finished, destroyed; the one uncovered comes back.
 * Time passes with run(): real time for the stand-ins' threads and the same time on the main
 * looper's clock.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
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
    /** The app's activities, the one on top last. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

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
        for (NsdManager.DiscoveryListener listener : discoveriesOf(box)) {
            announce(listener, box);
        }
    }

    private void announce(NsdManager.DiscoveryListener listener, NasStandIn box) {
        NsdServiceInfo found = serviceOf(box);
        announced.put(found, box);
        listener.onServiceFound(found);
    }

    /** What the phone's mDNS reports to the app's discoveries when a box stops announcing itself. */
    public void stopAnnouncing(NasStandIn box) {
        for (NsdManager.DiscoveryListener listener : discoveriesOf(box)) {
            listener.onServiceLost(serviceOf(box));
        }
    }

    private static List<NsdManager.DiscoveryListener> discoveriesOf(NasStandIn box) {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        return orNone(shadowOf(nsd).getDiscoveryListeners(box.get("mdns.type")));
    }

    private static NsdServiceInfo serviceOf(NasStandIn box) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(box.get("mdns.name"));
        service.setServiceType(box.get("mdns.type"));
        return service;
    }

    /**
     * Brings an activity up as Android does: the one it covers is paused first, then stopped once
     * the new one shows, and destroyed if it has finished.
     */
    public <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<? extends Activity> covered = screens.peekLast();
        if (covered != null) {
            covered.pause();
        }
        ActivityController<T> shown = Robolectric.buildActivity(type, intent).setup();
        if (covered != null) {
            covered.stop();
            if (covered.get().isFinishing()) {
                screens.remove(covered.destroy());
            }
        }
        screens.addLast(shown);
        return shown.get();
    }

    /** Back, as Android does it: the top activity finishes and the one it covered comes back. */
    public Activity back() {
        screens.getLast().get().onBackPressed();
        return finished(false);
    }

    /**
     * The top activity, finished, goes and the one it covered comes back, handed the result first
     * when it started the top one for a result.
     */
    public Activity finished(boolean forResult) {
        ActivityController<? extends Activity> top = screens.removeLast();
        top.pause();
        ActivityController<? extends Activity> covered = screens.getLast();
        covered.restart();
        if (forResult) {
            shadowOf(covered.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        covered.resume();
        top.stop().destroy();
        return covered.get();
    }

    /** Another app's screen covers the top activity: Android pauses and stops it. */
    public void coveredByAnotherApp() {
        screens.getLast().pause().stop();
    }

    /** The user comes back from the other app: Android restarts and resumes the top activity. */
    public void backFromAnotherApp() {
        screens.getLast().restart().resume();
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
