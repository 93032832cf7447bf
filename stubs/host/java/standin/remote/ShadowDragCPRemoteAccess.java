/*
 * Stand-in for the maker's legacy tunnel client library (dixim_remoteaccess_jni), which talks to the
 * maker's registration and relay servers (not available here): a Robolectric shadow of the native
 * methods of remoteaccess.drag.DragCPRemoteAccess. Like the library, it asks the app for the device
 * certificates (onCertLoad) and the licence ticket (onTicketLoad) when it registers with the server
 * (prepareRegistration), and without both it neither registers nor starts: the calls fail and the
 * last error is 403 (forbidden). Once registered it hands out the white list CSV of the setting
 * "whiteList" (standin/remote.properties, or the system property standin.remote.whiteList).
 */
package standin.remote;

import com.belrobex.dixim.android.remoteaccess.SipErrorCodes;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import standin.nas.NasStandIn;

@Implements(className = ShadowDragCPRemoteAccess.CLIENT_CLASS, isInAndroidSdk = false)
public class ShadowDragCPRemoteAccess {
    static final String CLIENT_CLASS = "com.belrobex.dixim.android.remoteaccess.drag.DragCPRemoteAccess";

    private static String configPath;
    private static boolean registered;
    private static int lastError;

    @Resetter
    public static synchronized void reset() {
        configPath = null;
        registered = false;
        lastError = 0;
    }

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeInitialize(String config) {
        configPath = config;
        registered = false;
        lastError = 0;
        return true;
    }

    @Implementation
    protected static synchronized void nativeFinalize() {
        configPath = null;
        registered = false;
    }

    /** Registers with the server, which needs the device certificates and the licence ticket. */
    @Implementation
    protected static synchronized boolean nativePrepareRegistration() {
        if (configPath == null) {
            return false;
        }
        ClassLoader loader = ShadowDragCPRemoteAccess.class.getClassLoader();
        List<byte[]> certificates = ReflectionHelpers.callStaticMethod(loader, CLIENT_CLASS, "onCertLoad");
        byte[] ticket = ReflectionHelpers.callStaticMethod(loader, CLIENT_CLASS, "onTicketLoad");
        registered = hasCertificate(certificates) && ticket != null && ticket.length > 0;
        lastError = registered ? 0 : SipErrorCodes.ERROR_FORBIDDEN;
        return registered;
    }

    @Implementation
    protected static synchronized boolean nativeLrsysStart() {
        return started();
    }

    @Implementation
    protected static synchronized boolean nativeRasysStart() {
        return started();
    }

    @Implementation
    protected static synchronized int nativeGetLastError() {
        return lastError;
    }

    @Implementation
    protected static synchronized String nativeGetWhiteList() {
        return registered ? NasStandIn.settings("remote").getProperty("whiteList") : null;
    }

    private static boolean started() {
        lastError = registered ? 0 : SipErrorCodes.ERROR_FORBIDDEN;
        return registered;
    }

    private static boolean hasCertificate(List<byte[]> certificates) {
        if (certificates != null) {
            for (byte[] certificate : certificates) {
                if (certificate != null && certificate.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
