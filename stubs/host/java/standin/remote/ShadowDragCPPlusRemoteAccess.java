/*
 * Stand-in for the maker's Plus tunnel client library (dixim_remoteaccessplus_jni), which reaches
 * registered NAS boxes through the maker's relay servers (not available here): a Robolectric shadow
 * of the native methods of remoteaccess.drag.DragCPPlusRemoteAccess. It reports its connection
 * status through onConnectStatusChanged as the library does (2 connected, 3 not connected to a
 * box, 4 gave up, with the last error set):
 * - initialize, registration, lrsys and rasys start succeed; rasys start reports 3;
 * - serviceInitPlus gives serial_number and auth_port from the settings serialNumber and authPort;
 * - connectToDms(udn) connects (2) when udn is a device the engine stand-in has found, and
 *   otherwise gives up (4) with error 404 (not found); without a running rasys it fails with 503;
 * - disconnectFromDms ends that connection (3); deleteDms also forgets the registration;
 * - getRemoteDeviceInfoList lists the devices registered through the helper stand-in
 *   (ShadowDragCPPlusHelper): name = friendly name, udn, registration time, online when found;
 * - getAuthInfoStatus 0; getWakeupInfo gives the found device's address and MAC with the port of
 *   the setting wolPort, or null when its MAC is unknown.
 * Settings: standin/remote.properties, each key overridable by a system property standin.remote.KEY.
 */
package standin.remote;

import com.belrobex.dixim.android.remoteaccess.SipErrorCodes;
import com.belrobex.dixim.android.remoteaccess.WolInfo;
import com.belrobex.dixim.android.remoteaccess.drag.DragDeviceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.engine.FoundDevice;
import standin.nas.NasStandIn;

@Implements(className = ShadowDragCPPlusRemoteAccess.CLIENT_CLASS, isInAndroidSdk = false)
public class ShadowDragCPPlusRemoteAccess {
    static final String CLIENT_CLASS = "com.belrobex.dixim.android.remoteaccess.drag.DragCPPlusRemoteAccess";

    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_NOT_CONNECTED = 3;
    private static final int STATUS_GAVE_UP = 4;

    private static final Object lock = new Object();
    private static boolean initialized;
    private static boolean running;
    private static String connectedUdn;
    private static int lastError;

    @Resetter
    public static void reset() {
        synchronized (lock) {
            initialized = false;
            running = false;
            connectedUdn = null;
            lastError = 0;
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
        synchronized (lock) {
            running = initialized;
            connectedUdn = null;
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
        }
    }

    @Implementation
    protected static boolean nativeConnectToDms(String udn) {
        boolean found = ShadowDragCPPlusHelper.found(udn) != null;
        synchronized (lock) {
            if (!running) {
                lastError = SipErrorCodes.ERROR_SERVICE_UNAVAILABLE;
                return false;
            }
            connectedUdn = found ? udn : null;
            lastError = found ? 0 : SipErrorCodes.ERROR_NOT_FOUND;
        }
        report(found ? STATUS_CONNECTED : STATUS_GAVE_UP);
        return found;
    }

    @Implementation
    protected static boolean nativeDisconnectFromDms(String udn) {
        synchronized (lock) {
            if (!running) {
                return false;
            }
            if (udn != null && udn.equalsIgnoreCase(connectedUdn)) {
                connectedUdn = null;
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
            devices.add(new DragDeviceInfo(registration.friendlyName, registration.udn, registration.registeredAt,
                    ShadowDragCPPlusHelper.found(registration.udn) != null));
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
        FoundDevice device = ShadowDragCPPlusHelper.found(udn);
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
