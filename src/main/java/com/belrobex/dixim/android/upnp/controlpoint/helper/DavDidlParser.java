/*
 * Parses a DIDL string in native code and returns per-item summaries as Java maps. create gets a
 * native handle and throws DidlParseException when it is 0. The getters pass the handle and an
 * item index to native calls, then turn each returned key/value list into a map, or return null.
 * release frees the handle once, and finalize calls it as a fallback.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DavDidlParser {
    /**
     * Native handle for the parsed object array; 0 means none or already released.
     */
    private long handle;

    public static class DidlParseException extends Exception {
        public DidlParseException(String msg) {
            super(msg);
        }

        public DidlParseException(String msg, Throwable e) {
            super(msg, e);
        }
    }

    static {
        // If native setup fails, the static initializer throws, so loading the class fails and no
        // parser can be made.
        if (!nativeClassInit()) {
            throw new RuntimeException("nativeClassInit failed.");
        }
    }

    private DavDidlParser(long handle) {
        this.handle = handle;
    }

    // The native list holds keys and values alternately.
    private Map<String, String> toMap(ArrayList<String> array) {
        Map<String, String> map = new HashMap<String, String>();
        // Steps by two: [a, 1, b, 2] gives {a=1, b=2}. An odd size makes get(i + 1) throw
        // IndexOutOfBoundsException, and a repeated key keeps its later value.
        for (int i = 0; i < array.size(); i += 2) {
            map.put(array.get(i), array.get(i + 1));
        }
        return map;
    }

    public static DavDidlParser create(String didl) throws DidlParseException {
        long handle = nativeCreateDidlObjectArrayHandle(didl);
        if (handle == 0) {
            throw new DidlParseException("parse didl failed.");
        }

        return new DavDidlParser(handle);
    }

    public synchronized void release() {
        // Zeroing the handle under the lock turns a second release into a no-op, including the one
        // from finalize.
        if (handle != 0) {
            nativeReleaseDidlObjectArrayHandle(handle);
            handle = 0;
        }
    }

    public Map<String, String> getCommonSummary(int index) {
        ArrayList<String> summary = nativeGetDidlObjectCommonSummary(handle, index);
        if (summary == null) {
            return null;
        }

        return toMap(summary);
    }

    public Map<String, String> getSummary(int index, long resourceWidth, long resourceHeight) {
        ArrayList<String> summary = nativeGetDidlObjectSummary(handle, index, resourceWidth, resourceHeight);
        if (summary == null) {
            return null;
        }
        return toMap(summary);
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private static native boolean nativeClassInit();

    private static native long nativeCreateDidlObjectArrayHandle(String didl);

    private static native void nativeReleaseDidlObjectArrayHandle(long handle);

    private static native ArrayList<String> nativeGetDidlObjectCommonSummary(
            long handle,
            int index);

    private static native ArrayList<String> nativeGetDidlObjectSummary(
            long handle,
            int index,
            long resourceWidth,
            long resourceHeight);
}
