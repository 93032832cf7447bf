/*
 * Stand-in for the maker's Plus tunnel client library (dixim_remoteaccessplus_jni), which reaches
 * registered NAS boxes through the maker's relay servers (not available here): a Robolectric shadow
 * of the native methods of remoteaccess.drag.DragCPPlusRemoteAccess. It reports its connection
 * status through onConnectStatusChanged as the library does (2 connected, 3 not connected to a
 * box, 4 gave up, with the last error set):
 * - initialize, registration, lrsys and rasys start succeed; rasys start takes the setting
 *   rasys.startMs (the time a slow daemon startup takes) and then reports 3;
 * - serviceInitPlus gives serial_number and auth_port from the settings serialNumber and authPort;
 * - connectToDms(udn) reaches a device registered through the helper stand-in
 *   (ShadowDragCPPlusHelper) through a tunnel to its box: when the box answers an SSDP M-SEARCH for
 *   the UDN sent to its address on the port tunnel.ssdpPort within tunnel.answerMs, it connects
 *   (2) and the tunnel carries the box's SSDP to the phone: that address joins the engine
 *   stand-in's search targets (system property standin.ssdp.targets) and the engine searches as
 *   the tunnel comes up, so the box's devices join as they do through the real tunnel. A
 *   registered box that does not answer gives up (4) with error 404 (not found), an unregistered
 *   UDN with 604 (does not exist anywhere); without a running rasys it fails with 503;
 * - disconnectFromDms ends that connection (3) and takes the tunnel's address out of the search
 *   targets again; deleteDms also forgets the registration;
 * - getRemoteDeviceInfoList lists the devices registered through the helper stand-in: name =
 *   friendly name, udn, registration time, online when found;
 * - getAuthInfoStatus 0; getWakeupInfo gives the address and MAC of the device as registered (or
 *   else as found) with the port of the setting wolPort, or null when its MAC is unknown.
 * Settings: standin/remote.properties, each key overridable by a system property standin.remote.KEY.
 */
package standin.remote;

import com.belrobex.dixim.android.remoteaccess.SipErrorCodes;
import com.belrobex.dixim.android.remoteaccess.WolInfo;
import com.belrobex.dixim.android.remoteaccess.drag.DragDeviceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.engine.EngineStandIn;
import standin.engine.FoundDevice;
import standin.nas.NasStandIn;

@Implements(className = ShadowDragCPPlusRemoteAccess.CLIENT_CLASS, isInAndroidSdk = false)
public class ShadowDragCPPlusRemoteAccess {
    static final String CLIENT_CLASS = "com.belrobex.dixim.android.remoteaccess.drag.DragCPPlusRemoteAccess";

    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_NOT_CONNECTED = 3;
    private static final int STATUS_GAVE_UP = 4;
    private static final String SEARCH_TARGETS = "standin.ssdp.targets";

    private static final Object lock = new Object();
    private static boolean initialized;
    private static boolean running;
    private static String connectedUdn;
    /** The box's SSDP address (host:port) the tunnel carries while connected, else null. */
    private static String tunnel;
    private static int lastError;

    @Resetter
    public static void reset() {
        synchronized (lock) {
            initialized = false;
            running = false;
            connectedUdn = null;
            lastError = 0;
            closeTunnel();
        }
    }

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    @Implementation
    protected static boolean nativeSetAndroidLogHandler() {
        return true;
    }

    @Implementation
    protected static boolean nativeInitializePlus(String config) {
        synchronized (lock) {
            initialized = true;
            lastError = 0;
            return true;
        }
    }

    @Implementation
    protected static void nativeFinalize() {
        reset();
    }

    @Implementation
    protected static boolean nativePrepareRegistration() {
        synchronized (lock) {
            return initialized;
        }
    }

    @Implementation
    protected static boolean nativeLrsysStart() {
        synchronized (lock) {
            return initialized;
        }
    }

    @Implementation
    protected static ArrayList<String> nativeServiceInitPlus(int version) {
        synchronized (lock) {
            if (!initialized) {
                return null;
            }
        }
        Properties settings = NasStandIn.settings("remote");
        ArrayList<String> values = new ArrayList<>();
        values.add("serial_number");
        values.add(settings.getProperty("serialNumber"));
        values.add("auth_port");
        values.add(settings.getProperty("authPort"));
        return values;
    }

    @Implementation
    protected static boolean nativeRasysStart() {
        try {
            Thread.sleep(Long.parseLong(NasStandIn.settings("remote").getProperty("rasys.startMs")));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            running = initialized;
            connectedUdn = null;
            tunnel = null;
            if (!running) {
                return false;
            }
        }
        report(STATUS_NOT_CONNECTED);
        return true;
    }

    @Implementation
    protected static void nativeRasysStop() {
        synchronized (lock) {
            running = false;
            connectedUdn = null;
            closeTunnel();
        }
    }

    @Implementation
    protected static boolean nativeConnectToDms(String udn) {
        ShadowDragCPPlusHelper.Registration registration = ShadowDragCPPlusHelper.registration(udn);
        Properties settings = NasStandIn.settings("remote");
        String box = registration == null ? null
                : ShadowDragCPPlusHelper.host(registration.device) + ":" + settings.getProperty("tunnel.ssdpPort");
        boolean answered = box != null
                && answers(box, registration.device.udn, Integer.parseInt(settings.getProperty("tunnel.answerMs")));
        synchronized (lock) {
            if (!running) {
                lastError = SipErrorCodes.ERROR_SERVICE_UNAVAILABLE;
                return false;
            }
            connectedUdn = answered ? udn : null;
            lastError = answered ? 0
                    : registration == null ? SipErrorCodes.ERROR_DOES_NOT_EXIST_ANYWHERE : SipErrorCodes.ERROR_NOT_FOUND;
            closeTunnel();
            if (answered) {
                openTunnel(box);
            }
        }
        if (answered) {
            EngineStandIn.searchNow();
        }
        report(answered ? STATUS_CONNECTED : STATUS_GAVE_UP);
        return answered;
    }

    /** Whether the box at host:port answers an SSDP M-SEARCH for the UDN within the time given. */
    private static boolean answers(String box, String udn, int answerMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            EngineStandIn.mSearch(socket, box, 1, udn);
            socket.setSoTimeout(answerMs);
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200");
        } catch (IOException e) {
            return false;
        }
    }

    /** The box's SSDP address joins the engine's search targets. */
    private static void openTunnel(String box) {
        Set<String> targets = searchTargets();
        if (targets.add(box)) {
            tunnel = box;
            System.setProperty(SEARCH_TARGETS, String.join(",", targets));
        }
    }

    /** The address the tunnel added leaves the engine's search targets. */
    private static void closeTunnel() {
        if (tunnel == null) {
            return;
        }
        Set<String> targets = searchTargets();
        targets.remove(tunnel);
        tunnel = null;
        if (targets.isEmpty()) {
            System.clearProperty(SEARCH_TARGETS);
        } else {
            System.setProperty(SEARCH_TARGETS, String.join(",", targets));
        }
    }

    private static Set<String> searchTargets() {
        String targets = System.getProperty(SEARCH_TARGETS, "");
        Set<String> set = new LinkedHashSet<>(Arrays.asList(targets.split(",")));
        set.remove("");
        return set;
    }

    @Implementation
    protected static boolean nativeDisconnectFromDms(String udn) {
        synchronized (lock) {
            if (!running) {
                return false;
            }
            if (udn != null && udn.equalsIgnoreCase(connectedUdn)) {
                connectedUdn = null;
                closeTunnel();
            }
        }
        report(STATUS_NOT_CONNECTED);
        return true;
    }

    @Implementation
    protected static boolean nativeDeleteDms(String udn) {
        boolean connected;
        synchronized (lock) {
            if (!initialized) {
                return false;
            }
            connected = udn != null && udn.equalsIgnoreCase(connectedUdn);
        }
        if (connected) {
            nativeDisconnectFromDms(udn);
        }
        return ShadowDragCPPlusHelper.unregister(udn) != null;
    }

    @Implementation
    protected static List<DragDeviceInfo> nativeGetRemoteDeviceInfoList() {
        List<DragDeviceInfo> devices = new ArrayList<>();
        for (ShadowDragCPPlusHelper.Registration registration : ShadowDragCPPlusHelper.registrations()) {
            devices.add(new DragDeviceInfo(registration.device.friendlyName, registration.device.udn,
                    registration.registeredAt, ShadowDragCPPlusHelper.found(registration.device.udn) != null));
        }
        return devices;
    }

    @Implementation
    protected static int nativeGetAuthInfoStatus() {
        return 0;
    }

    @Implementation
    protected static int nativeGetLastError() {
        synchronized (lock) {
            return lastError;
        }
    }

    @Implementation
    protected static WolInfo nativeGetWakeupInfo(String udn) {
        ShadowDragCPPlusHelper.Registration registration = ShadowDragCPPlusHelper.registration(udn);
        FoundDevice device = registration != null ? registration.device : ShadowDragCPPlusHelper.found(udn);
        if (device == null || device.macAddress == null) {
            return null;
        }
        try {
            byte[] address = InetAddress.getByName(ShadowDragCPPlusHelper.host(device)).getAddress();
            String[] octets = device.macAddress.split("[:-]");
            byte[] mac = new byte[octets.length];
            for (int i = 0; i < octets.length; i++) {
                mac[i] = (byte) Integer.parseInt(octets[i], 16);
            }
            int port = Integer.parseInt(NasStandIn.settings("remote").getProperty("wolPort"));
            return new WolInfo(address, Collections.singletonList(new WolInfo.MacAndPort(port, mac)));
        } catch (IOException e) {
            return null;
        }
    }

    private static void report(int status) {
        ReflectionHelpers.callStaticMethod(ShadowDragCPPlusRemoteAccess.class.getClassLoader(), CLIENT_CLASS,
                "onConnectStatusChanged", ClassParameter.from(int.class, status));
    }
}
