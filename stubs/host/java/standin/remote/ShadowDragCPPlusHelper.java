/*
 * Stand-in for the maker's DiRAG-Plus helper library (dixim_dragcpplus_helper_jni), which talks to
 * the maker's registration server (not available here): a Robolectric shadow of the native methods
 * of diragplus.DragCPPlusHelper. It keeps what that server would keep, the registered devices, and
 * answers each request later, on its own thread, through the helper's callbacks, as the library
 * does:
 * - start succeeds when the configuration file it is given can be read;
 * - getAllowedDevices answers (onGetAllowedDevices) with the devices of the boxes the engine
 *   stand-in has found on the LAN, each device of a found device's description, root or embedded
 *   (UUID, device type, friendly name): those of the filter device's box, or of all boxes for an
 *   empty filter;
 * - registerDevice answers (onResponseRegistration) success, type 4, for a device found on the LAN
 *   and registers it; otherwise type 5 with code 803 (rejected);
 * - unregisterDevice answers success for a registered device and forgets it; otherwise type 5 with
 *   code 801 (not registered);
 * - getRegisteredDevices answers (onGetRegisteredDevices) with what it registered.
 * No settings of its own; the found devices come from standin.engine.EngineStandIn.
 */
package standin.remote;

import com.belrobex.dixim.android.dtcpplus.DtcpPlusServiceAction;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

import standin.engine.EngineStandIn;
import standin.engine.FoundDevice;

@Implements(className = ShadowDragCPPlusHelper.HELPER_CLASS, isInAndroidSdk = false)
public class ShadowDragCPPlusHelper {
    static final String HELPER_CLASS = "com.belrobex.dixim.android.diragplus.DragCPPlusHelper";

    private static final int RESPONSE_SUCCESS = 4;
    private static final int RESPONSE_CODE = 5;
    private static final int CODE_NOT_REGISTERED = DtcpPlusServiceAction.ERROR_801;
    private static final int CODE_REJECTED = 803;

    /** A device the server holds as registered. */
    static final class Registration {
        /** The device as it was found on the LAN when it was registered. */
        final FoundDevice device;
        final String registerName;
        final long registeredAt;

        Registration(FoundDevice device, String registerName) {
            this.device = device;
            this.registerName = registerName;
            this.registeredAt = System.currentTimeMillis() / 1000;
        }
    }

    private static final Map<String, Registration> registrations = new LinkedHashMap<>();
    private static ExecutorService server;
    private static boolean started;
    private static int lastRequestId;

    @Resetter
    public static synchronized void reset() {
        synchronized (registrations) {
            registrations.clear();
        }
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
        started = false;
        lastRequestId = 0;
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
    protected static synchronized boolean nativeStart(String configXml) {
        started = configXml != null && new File(configXml).canRead();
        return started;
    }

    @Implementation
    protected static synchronized void nativeStop() {
        started = false;
    }

    @Implementation
    protected static int nativeGetAllowedDevices(String deviceFilter) {
        return request(id -> answer("onGetAllowedDevices", id, allowedDevicesXml(deviceFilter)));
    }

    @Implementation
    protected static int nativeGetRegisteredDevices(String deviceFilter) {
        return request(id -> answer("onGetRegisteredDevices", id, registeredDevicesXml(deviceFilter)));
    }

    @Implementation
    protected static int nativeRegisterDevice(String udn, String registerName, String serialNumber, int authPort) {
        return request(id -> {
            FoundDevice device = found(udn);
            if (device == null) {
                respond(id, RESPONSE_CODE, CODE_REJECTED, udn + " is not allowed");
                return;
            }
            synchronized (registrations) {
                registrations.put(device.udn.toLowerCase(Locale.ROOT), new Registration(device, registerName));
            }
            respond(id, RESPONSE_SUCCESS, 0, udn + " registered");
        });
    }

    @Implementation
    protected static int nativeUnregisterDevice(String udn, String serialNumber, int authPort) {
        return request(id -> {
            if (unregister(udn) == null) {
                respond(id, RESPONSE_CODE, CODE_NOT_REGISTERED, udn + " is not registered");
            } else {
                respond(id, RESPONSE_SUCCESS, 0, udn + " unregistered");
            }
        });
    }

    /** The registered devices, in registration order. */
    static List<Registration> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations.values());
        }
    }

    /** The registration of a device (UDN, case ignored), or null when it is not registered. */
    static Registration registration(String udn) {
        synchronized (registrations) {
            return udn == null ? null : registrations.get(udn.toLowerCase(Locale.ROOT));
        }
    }

    /** Forgets a registered device; the registration, or null when it was not registered. */
    static Registration unregister(String udn) {
        synchronized (registrations) {
            return udn == null ? null : registrations.remove(udn.toLowerCase(Locale.ROOT));
        }
    }

    /** The device the engine stand-in has found with this UDN (case ignored), or null. */
    static FoundDevice found(String udn) {
        for (FoundDevice device : EngineStandIn.foundDevices()) {
            if (device.udn.equalsIgnoreCase(udn)) {
                return device;
            }
        }
        return null;
    }

    private interface Request {
        void answer(int id);
    }

    /** Issues a request id and answers it later on the server thread; 0 when not started. */
    private static synchronized int request(Request request) {
        if (!started) {
            return 0;
        }
        if (server == null) {
            server = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "dragcpplus-helper-standin");
                thread.setDaemon(true);
                return thread;
            });
        }
        int id = ++lastRequestId;
        server.execute(() -> request.answer(id));
        return id;
    }

    private static void answer(String callback, int id, String xml) {
        ReflectionHelpers.callStaticMethod(ShadowDragCPPlusHelper.class.getClassLoader(), HELPER_CLASS, callback,
                ClassParameter.from(int.class, id), ClassParameter.from(String.class, xml));
    }

    private static void respond(int id, int type, int code, String description) {
        ReflectionHelpers.callStaticMethod(ShadowDragCPPlusHelper.class.getClassLoader(), HELPER_CLASS,
                "onResponseRegistration", ClassParameter.from(int.class, id), ClassParameter.from(int.class, type),
                ClassParameter.from(String.class, ""), ClassParameter.from(String.class, code == 0 ? "" : String.valueOf(code)),
                ClassParameter.from(String.class, description));
    }

    private static String allowedDevicesXml(String deviceFilter) {
        boolean all = deviceFilter == null || deviceFilter.isEmpty();
        FoundDevice filter = found(deviceFilter);
        Map<String, String[]> allowed = new LinkedHashMap<>();
        for (FoundDevice device : EngineStandIn.foundDevices()) {
            if (all || (filter != null && host(device).equals(host(filter)))) {
                for (Element described : EngineStandIn.devices(device.descriptionXml)) {
                    String udn = text(described, "UDN");
                    allowed.putIfAbsent(udn, new String[] {udn, text(described, "deviceType"), text(described, "friendlyName")});
                }
            }
        }
        StringBuilder xml = new StringBuilder("<AllowedDevices>");
        for (String[] device : allowed.values()) {
            xml.append("<AllowedDevice><UUID>").append(escape(device[0].replaceFirst("^uuid:", "")))
                    .append("</UUID><DeviceType>").append(escape(device[1]))
                    .append("</DeviceType><FriendlyName>").append(escape(device[2]))
                    .append("</FriendlyName></AllowedDevice>");
        }
        return xml.append("</AllowedDevices>").toString();
    }

    /** The text of the device's own child element of that name, or "". */
    private static String text(Element device, String name) {
        String text = EngineStandIn.text(device, name);
        return text == null ? "" : text;
    }

    private static String registeredDevicesXml(String deviceFilter) {
        StringBuilder xml = new StringBuilder("<Devices>");
        for (Registration registration : registrations()) {
            if (deviceFilter == null || deviceFilter.isEmpty() || registration.device.udn.equalsIgnoreCase(deviceFilter)) {
                xml.append("<Device><Name>").append(escape(registration.registerName))
                        .append("</Name><ID>").append(escape(registration.device.udn))
                        .append("</ID><MAC>").append(escape(registration.device.macAddress))
                        .append("</MAC></Device>");
            }
        }
        return xml.append("</Devices>").toString();
    }

    /** The host of a device's description URL: devices with the same host sit on one box. */
    static String host(FoundDevice device) {
        try {
            return new URL(device.location).getHost();
        } catch (java.net.MalformedURLException e) {
            return device.location;
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
