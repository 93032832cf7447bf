/*
 * Robolectric shadow of DavDidlParser's native methods, which the maker's native DLNA engine
 * library provides (see ShadowDmpHelper). Listed in robolectric.properties (shadows=). The class
 * loads; nothing in the app reaches DIDL parsing, so a parse is "not issued" (handle 0, which
 * DavDidlParser.create reports as a parse failure). Test class path only.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.belrobex.dixim.android.upnp.controlpoint.helper.DavDidlParser", isInAndroidSdk = false)
public class ShadowDavDidlParser {
    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    @Implementation
    protected static long nativeCreateDidlObjectArrayHandle(String didl) {
        return 0;
    }

    @Implementation
    protected static void nativeReleaseDidlObjectArrayHandle(long handle) {
    }

    @Implementation
    protected static ArrayList<String> nativeGetDidlObjectCommonSummary(long handle, int index) {
        return null;
    }

    @Implementation
    protected static ArrayList<String> nativeGetDidlObjectSummary(long handle, int index, long resourceWidth,
            long resourceHeight) {
        return null;
    }
}
