/*
 * Wraps a native UPnP control-point library for Android. Each public request method calls a native
 * function that returns an integer request id, where 0 means the request did not start. It then
 * stores the caller's listener in a synchronized map under that id. The private response handlers
 * look the listener up by id, turn integer error and status codes into enums, build an event and
 * call the listener. Broadcast listeners (AV transport, content-directory, upload status and
 * progress) live in shared collections that are copied or iterated under their lock. Chapter XML
 * lookups block the caller until a handler stores a result or a timeout passes.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.dmp.DeviceInfoUtil;
import com.belrobex.dixim.android.util.ChapterListener;
import com.belrobex.dixim.android.util.ChapterResult;
import com.belrobex.dixim.android.util.DeveloperOptions;
import com.belrobex.dixim.android.util.DeviceEvent;
import com.belrobex.dixim.android.util.DeviceEventListener;
import com.belrobex.dixim.android.util.ErrorCodes;
import com.belrobex.dixim.android.util.ItemListenerPair;
import com.belrobex.dixim.android.util.ListenerHolder;
import com.belrobex.dixim.android.util.ChapterListenerHolder;
import com.belrobex.dixim.android.util.MediaItem;
import com.belrobex.dixim.android.util.MediaItemInfo;
import com.belrobex.dixim.android.util.NetworkErrorType;
import com.belrobex.dixim.android.util.PlaybackEvent;
import com.belrobex.dixim.android.util.PlaybackListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android Lint's UseSparseArrays check suggests SparseArray for Integer-keyed HashMaps; the
 * annotation silences it for the request-id maps below.
 */
@SuppressLint("UseSparseArrays")
public class DmpHelper {
    /**
     * Integer upload status codes; toUploaderStatus maps each to
     * UploaderStatusListener.UploaderStatus, and any value outside 1 to 4 becomes UNKNOWN, the
     * same as 0.
     */
    private static final int UPLOADER_STATUS_UNKNOWN = 0;
    private static final int UPLOADER_STATUS_UPLOADING = 1;
    private static final int UPLOADER_STATUS_COMPLETED = 2;
    private static final int UPLOADER_STATUS_CANCELED = 3;
    private static final int UPLOADER_STATUS_ERRORED = 4;
    
    /**
     * Integer error codes; toErrorType maps each to a NetworkErrorType, and any value outside 0 to
     * 6 becomes NONE, the same as 0.
     */
    private static final int ERROR_TYPE_NONE = 0;
    private static final int ERROR_TYPE_SOCKET = 1;
    private static final int ERROR_TYPE_SOAP = 2;
    private static final int ERROR_TYPE_HTTP = 3;
    private static final int ERROR_TYPE_CANCELED = 4;
    private static final int ERROR_TYPE_INVALID_ACTION = 5;
    private static final int ERROR_TYPE_OTHER = 6;

    /**
     * One bit per action, so the flags combine with bitwise OR and are tested with bitwise AND.
     */
    public static final int DMR_ACTION_FLAG_NONE  =  0;
    public static final int DMR_ACTION_FLAG_PLAY  =  1 << 0;
    public static final int DMR_ACTION_FLAG_PAUSE =  1 << 1;
    public static final int DMR_ACTION_FLAG_STOP  =  1 << 2;
    public static final int DMR_ACTION_FLAG_SEEK  =  1 << 3;
    /**
     * Equals PLAY | PAUSE | STOP | SEEK, that is 1 + 2 + 4 + 8 = 15.
     */
    public static final int DMR_ACTION_FLAG_ALL = 15;
    
    /**
     * Receives the allow-join, join and leave callbacks. initialize stores it, and the device
     * handlers call it directly, so initialize must have run before any of them fires.
     */
    private static ControlPointListener callbackHandler;
    /**
     * Guarded by the DmpHelper class monitor: addAvtEventListener and removeAvtEventListener are
     * static synchronized, and avtEventHandler copies the list inside synchronized
     * (DmpHelper.class).
     */
    private static final List<TextListener> avtEventListeners = new ArrayList<TextListener>();
    /**
     * Each map below is keyed by the id a native call returned and holds the listener until the
     * matching response handler or a cancel removes it. Collections.synchronizedMap makes single
     * calls atomic, but iterating, or pairing a native call with its put, needs synchronized on
     * the map itself, which is the map's own lock.
     */
    private static final Map<Integer, SubscribeListener> protocolInfoCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, SubscribeListener>());
    private static final Map<Integer, AlertListener> dlnaUploadProfileCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, AlertListener>());
    private static final Map<Integer, ItemListenerPair> browseCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, ItemListenerPair>());
    private static final Map<Integer, SearchCallback> searchCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, SearchCallback>());
    private static final Map<Integer, SortCallback> sortCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, SortCallback>());
    private static final Map<Integer, SearchCapabilitiesCallback> searchCapabilitiesCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, SearchCapabilitiesCallback>());
    private static final Map<Integer, MediaListener> transportCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, MediaListener>());
    private static final Map<Integer, ServiceListener> volumeMuteCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, ServiceListener>());
    private static final Map<Integer, DestroyObjectCallback> destroyObjectCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, DestroyObjectCallback>());
    private static final Map<Integer, UploaderStatusListener> uploaderStatusCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, UploaderStatusListener>());
    private static final Map<Integer, ProgressListener> uploaderProgressCallbacks =
        Collections.synchronizedMap(new HashMap<Integer, ProgressListener>());
    /**
     * Device id to its listener set. A key is added only after subscribeCds succeeded for that
     * device, and it is removed together with the unsubscribeCds call.
     */
    private static final Map<String, Set<NameListener>> cdsSubscribers =
        Collections.synchronizedMap(new HashMap<String, Set<NameListener>>());
    
    /**
     * Upper bound on each chapter lookup's wait: 31000 ms, or 31 seconds.
     */
    private static final int WAIT_TIMEOUT_MS = 31000;
    /**
     * Result slot shared by both chapter lookups. Each lookup resets it to null first, so a lookup
     * that times out returns null; chapterLookupLock stops two lookups from using it at once.
     */
    private static String chapterXmlResult = null;
    /**
     * Held for the whole of each chapter lookup, so lookups run one at a time.
     */
    private static final Object chapterLookupLock = new Object();
    private static String pendingResult = null;
    
    /**
     * Library names passed to System.loadLibrary in the static initializer, ahead of the JNI
     * library.
     */
    private static final String ICONV_LIBRARY_VERSION = "iconv-com.belrobex.android-2.5.1";
    private static final String EXIF_LIBRARY_VERSION = "exif-com.belrobex.android-12.3.3";

    /**
     * getChapterXmlForDiximServer sets this and clears it after its wait;
     * diximChapterResponseHandler drops any response that arrives while it is null.
     */
    private static ChapterListenerHolder diximChapterListener;

    /**
     * getChapterXmlForRegza sets this and clears it after its wait; regzaChapterResponseHandler
     * drops any response that arrives while it is null.
     */
    private static ListenerHolder regzaChapterListener;

    static {
        // The JNI library must be loaded before any native method in this class is called, so
        // setAndroidLogHandler and nativeClassInit come after all three loads.
        System.loadLibrary(DmpHelper.ICONV_LIBRARY_VERSION);
        System.loadLibrary(DmpHelper.EXIF_LIBRARY_VERSION);
        System.loadLibrary("dixim_dmp_helper_jni");
        setAndroidLogHandler();
        // A zero result aborts class initialization. The RuntimeException thrown from a static
        // block reaches the first user of DmpHelper as ExceptionInInitializerError, and later uses
        // get NoClassDefFoundError.
        if (nativeClassInit() == 0) {
            throw new RuntimeException("nativeClassInit failed.");
        }
    }
    
    /**
     * Starts the native control point and returns init's result unchanged, 0 or a nonzero code.
     * The native log level is set first, then the handler is stored before init, so a device
     * callback arriving once init begins already finds it in place.
     */
    public static int initialize(final ControlPointListener handler, short controlPointType, 
       String version, int eventsPort, int multicastPort, int multicastTimeoutSeconds, 
       int singleDeviceDetailsTimeoutSeconds, int deviceDetailsTimeoutSeconds, String networkInterfaceName,
       boolean isReverseProxyEnabled) {
        
        // The native log level is set to 4 only when the NATIVE developer option is on; otherwise
        // it stays at the native default.
        if (DeveloperOptions.isEnabled(DeveloperOptionDefinitions.Option.NATIVE)) {
            setLogLevel(4);
        }
        setHandler(handler);
        int result =  DmpHelper.init(controlPointType, version, eventsPort, multicastPort,
            multicastTimeoutSeconds, singleDeviceDetailsTimeoutSeconds, deviceDetailsTimeoutSeconds,
            networkInterfaceName, isReverseProxyEnabled);
        if (result == 0) {
            return 0;
        }
        return result;
    }

    private static void setHandler(final ControlPointListener handler) {
        DmpHelper.callbackHandler = handler;
    }
    
    /**
     * Public, but getChapterXmlForDiximServer replaces and clears this holder around every lookup,
     * so a holder set here lasts only until the next lookup.
     */
    public static void setDiximChapterListener(
        final ChapterListenerHolder holder
    ) {
        DmpHelper.diximChapterListener = holder;
    }
    
    public static void clearDiximChapterListener() {
        DmpHelper.diximChapterListener = null;
    }

    /**
     * Public, but getChapterXmlForRegza replaces and clears this holder around every lookup, so a
     * holder set here lasts only until the next lookup.
     */
    public static void setRegzaChapterListener(
        final ListenerHolder holder
    ) {
        DmpHelper.regzaChapterListener = holder;
    }
    
    public static void clearRegzaChapterListener() {
        DmpHelper.regzaChapterListener = null;
    }

    /**
     * Any non-null friendly name counts, including an empty string.
     */
    public static boolean hasFriendlyName(final String deviceId) {
        return DmpHelper.getFriendlyName(deviceId) != null;
    }

    public static boolean hasDlnaCap(final String deviceId, final String cap) {
        return _hasDlnaCap(deviceId, cap);
    }

    public static String getSupportedMimetype(final String deviceId) {
        return _getSupportedMimetype(deviceId);
    }

    public static void cancelGetActionList() {
        _cancelGetActionList();
    }
    
    private static native int _getDlnaUploadProfiles(String deviceId, String mimeType);

    /**
     * Only a native result of exactly 1 counts as success; other nonzero values give false, unlike
     * setDmr and isDmr, which accept any nonzero value.
     */
    public static boolean ssdpSearch() {
        return _ssdpSearch() == 1; 
    }
    
    public static boolean setDmr(String deviceId) {
        return _setDmr(deviceId) != 0;
    }
    
    /**
     * value reaches the native call as kind; any nonzero native result counts as supported.
     */
    public static boolean isSupported(
        final String deviceId, 
        final String mimetype, 
        final int value
    ) {
        return _isSupported(deviceId, mimetype, value) != 0;
    }
    
    /**
     * Static synchronized, so it shares the class monitor that upload holds around _upload, and a
     * cancel cannot interleave with the start of an upload.
     */
    public static synchronized boolean cancelUpload() {
        return _cancelUpload() != 0;
    }

    /**
     * True only for a native result of exactly 1.
     */
    public static boolean removeDevice(String deviceId) {
        return _removeDevice(deviceId) == 1;
    }

    /**
     * The first listener for a device triggers the native subscription; if subscribeCds returns 0,
     * nothing is stored and false is returned. Later listeners only join the set, and adding one
     * that is already present returns false without subscribing again. The check, subscribe and
     * put all run under the map's lock, so two threads cannot both subscribe the same device.
     */
    public static boolean addCdsListener(String deviceId, NameListener listener) {
        synchronized (DmpHelper.cdsSubscribers) {
            Set<NameListener> listeners = cdsSubscribers.get(deviceId);
            
            if (listeners == null) {
                if (subscribeCds(deviceId) == 0) {
                    return false;
                }
                listeners = new HashSet<NameListener>();
                listeners.add(listener);
                DmpHelper.cdsSubscribers.put(deviceId, listeners);
                return true;
            }
            
            return listeners.add(listener);
        }
    }
    
    /**
     * Returns false when the device has no set or the listener was not in it. Removing the last
     * listener drops the key and unsubscribes under the same lock as addCdsListener, so a
     * concurrent add either joins the old set first or later starts a fresh subscription.
     */
    public static boolean removeCdsListener(String deviceId, NameListener listener) {
        synchronized (DmpHelper.cdsSubscribers) {
            Set<NameListener> listeners = cdsSubscribers.get(deviceId);
            
            if (listeners == null || !listeners.remove(listener)) {
                return false;
            }
            
            if (listeners.isEmpty()) {
                DmpHelper.cdsSubscribers.remove(deviceId);
                unsubscribeCds(deviceId);
            }
            
            return true;
        }
    }

    public static boolean subscribeAvtEvent() {
        return _subscribeAvtEvent() != 0;
    }

    public static boolean isDmr(final String deviceId) {
        return _isDmr(deviceId) != 0;
    }

    public static synchronized void addAvtEventListener(final TextListener listener) {
        DmpHelper.avtEventListeners.add(listener);
    }

    public static synchronized void removeAvtEventListener(final TextListener listener) {
        DmpHelper.avtEventListeners.remove(listener);
    }
    
    /**
     * getDeviceInfo can return null, and that null goes straight to DeviceInfoUtil.hasSptvCap.
     */
    public static boolean hasDeviceInfo(String deviceId) {
        return DeviceInfoUtil.hasSptvCap(DmpHelper.getDeviceInfo(deviceId));
    }
    
    public static boolean isDms(String deviceId) {
        return _isDms(deviceId) != 0;
    }
    
    /**
     * Formats the low 48 bits of the native value as six two-digit lowercase hex bytes joined by
     * colons, most significant byte first. Byte i comes from shifting right by 8 * (5 - i) bits
     * and masking with 0xFF: 40 bits for the first byte, 0 for the last. Bits above 48 are
     * ignored, and a native 0 gives six "00" groups.
     */
    public static String getMacAddress(String deviceId) {
        long address = _getMacAddress(deviceId);
        String formatted = "";
        
        for (int i = 0; i < 6; i++) {
            if (i != 0) {
                formatted += ":";
            }
            formatted += String.format("%02x", ((address >> (8 * (5 - i))) & 0xFF));
        }
        
        return formatted;
    }
    
    /**
     * A null id returns null without reaching the native call.
     */
    public static String getScpdUrl(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        return _getScpdUrlCds1(deviceId);
    }
    
    /**
     * Derives the address from the device's location URL. The URL's host is resolved with
     * InetAddress.getByName, which returns a literal IP as it is and may perform a DNS lookup for
     * a host name, so this call can block. Returns null when the location or host is missing or
     * the name does not resolve.
     */
    public static String getDeviceIpAddress(String deviceId) {
        String location = DmpHelper.getLocation(deviceId);
        
        if (location == null) {
            return null;
        }
        
        Uri uri = Uri.parse(location);
        
        if (uri == null) {
            return null;
        }
        
        String host = uri.getHost();
        
        if (host == null) {
            return null;
        }
        
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.getHostAddress();
        } catch (UnknownHostException ex) {
            return null;
        }
    }
    
    public static native String getDeviceIconUrl(
        final String deviceId, 
        final String mimetype, 
        int depth,
        int reqWidth
    );
    
    public static Map<String, String> getDeviceInfo(String deviceId) {
        final List<String> params = _getDeviceInfo(deviceId);
        // Null when the native side has no info for the device. hasDeviceInfo passes that null on
        // to DeviceInfoUtil.hasSptvCap.
        if (params == null) {
            return null;
        }
        // The native list alternates key and value: [k1, v1, k2, v2] becomes {k1=v1, k2=v2}. A key
        // repeated later in the list overwrites the earlier value.
        final Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < params.size(); i += 2) {
            result.put(params.get(i), params.get(i + 1));
        }
        return result;
    }

    /**
     * Static synchronized, like getDlnaUploadProfilesResponseHandler, so a response handled on
     * another thread cannot run between the native call and the put that registers its listener.
     * Returns false, with nothing registered, when the native request id is 0.
     */
    public static synchronized boolean requestDlnaUploadProfiles(
        final String deviceId, 
        final String mimetype, 
        final AlertListener listener
    ) {
        int requestId = _getDlnaUploadProfiles(deviceId, mimetype);
        
        if (requestId == 0) {
            return false;
        }
        
        synchronized(DmpHelper.dlnaUploadProfileCallbacks) {
            DmpHelper.dlnaUploadProfileCallbacks.put(requestId, listener);
        }
        
        return true;
    }
    
    /**
     * Static synchronized, like getProtocolInfoResponseHandler, so a response handled on another
     * thread cannot run before the listener is stored under its id.
     */
    public static synchronized boolean requestProtocolInfo(
        String deviceId,
        SubscribeListener listener
    ) {
        int requestId = _getProtocolInfo(deviceId);

        if (requestId == 0) {
            return false;
        }
        
        synchronized (DmpHelper.protocolInfoCallbacks) {
            DmpHelper.protocolInfoCallbacks.put(requestId, listener);
        }
        
        return true;
    }
    
    /**
     * Returns the request id, or 0 when the native request did not start and nothing was
     * registered. The response reaches listener.onUpload as an UploadEvent holding the
     * capabilities string.
     */
    public static int requestSearchCapabilities(
        String deviceId,
        UploadListener listener
    ) {
        int requestId = DmpHelper.getSearchCapabilities(deviceId);
        
        if (requestId == 0) {
            return 0;
        }
        
        DmpHelper.searchCapabilitiesCallbacks.put(requestId, new SearchCapabilitiesCallback(listener));
        
        return requestId;
    }
    
    /**
     * Returns the request id, or 0 when nothing was registered. The response reaches
     * listener.onDownload as a DownloadEvent holding the capabilities string.
     */
    public static int requestSortCapabilities(
        String deviceId,
        DownloadListener listener
    ) {
        int requestId = DmpHelper.getSortCapabilities(deviceId);
        
        if (requestId == 0) {
            return 0;
        }
        
        DmpHelper.sortCallbacks.put(requestId, new SortCallback(listener));
        
        return requestId;
    }
    
    private static native int browseDirectChildren(
        String objectId, 
        String filter,
        String sortCapability, 
        int startIndex, 
        int numberRequested,
        String disName, 
        ArrayList<String> uploadMediaInfo
    );
    
    /**
     * Item fields feed the native call by position: object id, then title as filter, URI as sort
     * capability, width as start index, height as number requested, and mime type as the last
     * string. isBrowsing reads width and height back as the index range. The native call and the
     * put share the browseCallbacks lock that the response handler also takes, so a response on
     * another thread cannot look up the id before it is stored.
     */
    public static int requestBrowseDirectChildren(
        final MediaItemInfo item, 
        final PlaybackListener listener,
        final ArrayList<String> uploadMediaInfo
    ) {
        int requestId;
        synchronized (DmpHelper.browseCallbacks) {
            requestId = browseDirectChildren(item.getObjectId(), item.getTitle(),
                    item.getUri(), item.getWidth(), 
                    item.getHeight(), item.getMimeType(),
                    uploadMediaInfo
            );
            if (requestId != 0) {
                DmpHelper.browseCallbacks.put(requestId, new ItemListenerPair(item, listener));
            }
        }
        return requestId;
    }
    
    private static native int _browseMeatadata(
        String objectId, 
        String filter,
        String sortCapability,
        ArrayList<String> uploadMediaInfo
    );
    
    /**
     * Registers in the same way as requestBrowseDirectChildren, with title and URI sent as filter
     * and sort capability. The stored item keeps whatever width and height it carries, so
     * isBrowsing also checks it.
     */
    public static int requestBrowseMetadata(
        final MediaItemInfo item, 
        final PlaybackListener listener,
        final ArrayList<String> uploadMediaInfo
    ) {
        int requestId;
        synchronized(DmpHelper.browseCallbacks) {
            requestId = _browseMeatadata(item.getObjectId(), item.getTitle(),
                    item.getUri(), uploadMediaInfo
            );
            if (requestId != 0) {
                DmpHelper.browseCallbacks.put(requestId, new ItemListenerPair(item, listener));
            }
        }
        return requestId;
    }

    // Whether a pending browse request for the object covers the given index.
    public static boolean isBrowsing(String objectId, String filter, int index) {
        // Pending means the id is still in browseCallbacks: no response has been handled and no
        // cancel issued for it. The range is [width, width + height): with width 20 and height 10,
        // indices 20 to 29 match and 30 does not. The loop holds the map lock, as iterating a
        // synchronizedMap view requires.
        synchronized (DmpHelper.browseCallbacks) {
            for (final ItemListenerPair pair : DmpHelper.browseCallbacks.values()) {
                final MediaItemInfo item = pair.getItem();
                if (objectId.equals(item.getObjectId()) && filter.equals(item.getTitle())
                        && item.getWidth() <= index
                        && index < item.getWidth() + item.getHeight()) {
                    return true;
                }
            }
            return false;
        }
    }

    private static native int search(
        String deviceId,
        String containerId,
        String searchCriteria,
        String filter,
        int startIndex,
        int requestedCount,
        String sortCriteria,
        ArrayList<String> uploadMediaInfo
    );

    /**
     * Stores the SearchRequest together with the listener, so searchResponseHandler can return it
     * in the event. The native call and the put share the searchCallbacks lock that the handler
     * also takes.
     */
    public static int requestSearch(
        final SearchRequest request,
        final DeviceListener listener,
        final ArrayList<String> uploadMediaInfo
    ) {
        int requestId;
        synchronized (DmpHelper.searchCallbacks) {
            requestId = search(request.getDeviceId(), request.getContainerId(),
                    request.getSearchCriteria(), request.getFilter(),
                    request.getStartIndex(), request.getRequestedCount(),
                    request.getSortCriteria(), uploadMediaInfo
            );
            if (requestId != 0) {
                DmpHelper.searchCallbacks.put(requestId, new SearchCallback(request, listener));
            }
        }
        return requestId;
    }

    private static native void cancel(int requestId);

    /**
     * Looks the id up in the browse, transport and search maps, in that order, and issues the
     * native cancel only when an entry was found and removed. Because the entry is removed first,
     * a response that still arrives finds nothing and its handler returns without calling a
     * listener. Ids of other request kinds are ignored here; volume and mute ids go through
     * cancelVolumeRequest.
     */
    public static void cancelRequest(int requestId) {
        if (DmpHelper.browseCallbacks.remove(requestId) != null) {
            cancel(requestId);
            return;
        }
        if (DmpHelper.transportCallbacks.remove(requestId) != null) {
            cancel(requestId);
            return;
        }
        if (DmpHelper.searchCallbacks.remove(requestId) != null) {
            cancel(requestId);
        }
    }

    public static void cancelVolumeRequest(int requestId) {
        if (DmpHelper.volumeMuteCallbacks.remove(requestId) != null) {
            cancel(requestId);
        }
    }

    private static native int getSearchCapabilities(
        String deviceId
    );

    private static native int getSortCapabilities(
        String deviceId
    );
    
    private static native int _destroyObject(
        String deviceId,
        String id
    );
    
    /**
     * Returns the request id, or 0 with nothing registered. The response reaches listener.onBrowse
     * as a BrowseEvent holding the id and the mapped error.
     */
    public static int requestDestroyObject(
        String deviceId,
        String id,
        BrowseListener listener
    ) {
        
        int requestId = _destroyObject(deviceId, id);
        if (requestId == 0) {
            return 0;
        }
        
        DmpHelper.destroyObjectCallbacks.put(requestId, new DestroyObjectCallback(listener));
        return requestId;
    }
    
    private static native ArrayList<String> _getActionList(
        final String deviceId
    );

    private static native void _cancelGetActionList();

    public static native boolean isEqualINodeOfPath(String lhs, String rhs);
        
    public static ArrayList<String> getActionList(final String deviceId) {
        return _getActionList(deviceId);
    }

    public static native boolean getDisDtcpMoveFlag(final String deviceId);

    private static native int _getPositionInfo();
    
    /**
     * The transport requests below all share transportCallbacks and follow one pattern. A native
     * call returns an id; for 0, nothing is stored and 0 is returned. Otherwise the listener stays
     * under the id until its response handler or cancelRequest removes it.
     */
    public static int requestPositionInfo(MediaListener listener) {
        int requestId = _getPositionInfo();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native String _getChapterXmlForDiximServer(
        String deviceId,
        String transportUri
    );

    /**
     * Turns the asynchronous chapter response into a blocking call. The caller holds the
     * listener's monitor from before the native call until wait releases it, and the callback must
     * take that same monitor to store the XML and notify. A response that arrives early therefore
     * blocks until the caller is waiting and is not lost. Returns the stored XML, or null if
     * nothing arrives within WAIT_TIMEOUT_MS.
     */
    public static String getChapterXmlForDiximServer(
        String deviceId,
        String transportUri
    ) {
        final ChapterListener listener = new ChapterListener() {
            @Override
            public void onChapterResult(ChapterResult result) {
                // this is the anonymous listener, the same object the caller waits on.
                synchronized(this) {
                    chapterXmlResult = result.getChapterXml();
                    this.notifyAll();
                }
            }
        };
        // Held for the whole lookup because chapterXmlResult and the listener holders are shared
        // with getChapterXmlForRegza.
        synchronized(chapterLookupLock) {
        synchronized(listener) {
            // Reset so that a timed-out or interrupted wait returns null rather than an earlier
            // lookup's XML.
            chapterXmlResult = null;
            // Installed before the native call, so a response during the call or right after it
            // has a listener to reach.
            DmpHelper.setDiximChapterListener(new ChapterListenerHolder(listener));
            _getChapterXmlForDiximServer(deviceId, transportUri);
            try {
                // Returns when notified or when WAIT_TIMEOUT_MS runs out; an interrupt is printed,
                // and the method returns whatever had been stored by then.
                listener.wait(WAIT_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared before returning, so a response that comes after a timeout finds no listener
            // and diximChapterResponseHandler drops it.
            DmpHelper.clearDiximChapterListener();
            return chapterXmlResult;
        }
        }
    }

    private static native String _getChapterXmlForRegza(
        String deviceId,
        String transportUri
    );

    /**
     * Uses the same blocking pattern as getChapterXmlForDiximServer, with a DeviceEventListener in
     * the Regza holder. Both lookups take chapterLookupLock for their whole run, so they never
     * overlap on chapterXmlResult.
     */
    public static String getChapterXmlForRegza(
        String deviceId,
        String transportUri
    ) {
        final DeviceEventListener listener = new DeviceEventListener() {
            @Override
            public void onChanged(DeviceEvent result) {
                synchronized(this) {
                    chapterXmlResult = result.getChapterXml();
                    this.notifyAll();
                }
            }
        };
        synchronized(chapterLookupLock) {
        synchronized(listener) {
            chapterXmlResult = null;
            // Installed before the native call, and cleared again after the wait so that late
            // responses are dropped.
            DmpHelper.setRegzaChapterListener(new ListenerHolder(listener));
            _getChapterXmlForRegza(deviceId, transportUri);
            try {
                listener.wait(WAIT_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DmpHelper.clearRegzaChapterListener();
            return chapterXmlResult;
        }
        }
    }

    private static native int _subscribeAvtEvent();

    public static native void unsubscribeAvtEvent();

    public static native void removeAvtEventSubscribed();

    public static native boolean setAndroidLogHandler();

    private static native int _getMute();

    /**
     * The volume and mute requests below share volumeMuteCallbacks, register only for a nonzero
     * id, and are cancelled through cancelVolumeRequest rather than cancelRequest.
     */
    public static int requestMute(final ServiceListener listener) {
        int requestId = _getMute();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.volumeMuteCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _getTransportInfo();
    public static int requestTransportInfo(final MediaListener listener) {
        int requestId = _getTransportInfo();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _getVolume();
    
    public static int requestVolume(final ServiceListener listener) {
        int requestId = _getVolume();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.volumeMuteCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _setMute(boolean mute);
    public static int requestSetMute(final ServiceListener listener, boolean mute) {
        int requestId = _setMute(mute);
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.volumeMuteCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _setVolume(int volume);
    public static int requestSetVolume(final ServiceListener listener, int volume) {
        int requestId = _setVolume(volume);
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.volumeMuteCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _setMedia(String meta, int id);
    public static int requestSetMedia(final String meta, int id, final MediaListener listener) {
        int requestId = _setMedia(meta, id);
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _unsetMedia();
    public static int requestUnsetMedia(final MediaListener listener) {
        int requestId = _unsetMedia();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _getCurrentTransportActions();
    public static int requestCurrentTransportActions(final MediaListener listener) {
        int requestId = _getCurrentTransportActions();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _play();
    public static int requestPlay(final MediaListener listener) {
        int requestId = _play();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _pause();
    public static int requestPause(final MediaListener listener) {
        int requestId = _pause();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _seek(boolean isAbsTimeSeek, String seekPos);
    /**
     * isAbsTimeSeek and seekPos go straight to the native call; this method does not check their
     * format.
     */
    public static int requestSeek(final MediaListener listener, boolean isAbsTimeSeek, String seekPos) {
        int requestId = _seek(isAbsTimeSeek, seekPos);
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _seekTrackNR(boolean isNextTrack, String trackNR);
    public static int requestSeekTrackNr(final MediaListener listener, boolean isNextTrack, String trackNr) {
        int requestId = _seekTrackNR(isNextTrack, trackNr);
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }
    
    private static native int _stop();
    public static int requestStop(final MediaListener listener) {
        int requestId = _stop();
        if (requestId == 0) {
            return 0;
        }
        DmpHelper.transportCallbacks.put(requestId, listener);
        return requestId;
    }

    /**
     * Starts the native upload under the class monitor it shares with cancelUpload, then registers
     * both listeners together under the status map's lock. The UPLOADING status is then broadcast
     * to every registered status listener, including any from earlier uploads still registered.
     * Returns 0, with nothing registered, when the native call fails.
     */
    public static int upload(
        final String deviceId,
        final String mimetype,
        final UploaderStatusListener statusListener,
        final ProgressListener progressListener
    ) {
        int requestId;
        synchronized (DmpHelper.class) {
            requestId = _upload(deviceId, mimetype);
            if (requestId == 0) {
                return 0;
            }
        }
        synchronized (DmpHelper.uploaderStatusCallbacks) {
            DmpHelper.uploaderStatusCallbacks.put(requestId, statusListener);
            DmpHelper.uploaderProgressCallbacks.put(requestId, progressListener);
        }
        uploaderStatusChangeHandler(DmpHelper.UPLOADER_STATUS_UPLOADING);
        return requestId;
    }

    /**
     * Listeners for an id keep receiving every later status and progress broadcast until this
     * runs; both maps are cleared for the id under one lock.
     */
    public static void removeUploadCallbacks(final int requestId) {
        synchronized (DmpHelper.uploaderStatusCallbacks) {
            DmpHelper.uploaderStatusCallbacks.remove(requestId);
            DmpHelper.uploaderProgressCallbacks.remove(requestId);
        }
    }
    
    private static native int _ssdpSearch();
    
    public static native int setDmsOnUploader(String deviceId);
    
    public static native String getDmr();
    
    private static native int _setDmr(String deviceId);
    
    public static native int unsetDmr();
    
    public static native void setLogLevel(int logLevel);
    
    public static native void free();
    
    private static native int parseDmsDescription(
        String dmsId,
        String dmsName,
        String manufacturer,
        String uuid,
        String modelName);


    private static native long getDmrCapabilityHandle();

    private static native long getLocalCapabilityHandle();
    
    public static native String getDeviceDescription(final String deviceId);
    
    public static native int start();
    
    public static native void stop();
    
    public static native void setResolution(int width, int height);

    public static native int preInitDevices(int childCount, int layout, int listView, int textView);

    public static native void refreshDevices();
    
    private static native int init(
        short controlPointType, 
        String version, 
        int eventsPort, 
        int multicastPort,
        int multicastTimeoutSeconds,
        int singleDeviceDetailsTimeoutSeconds,
        int deviceDetailsTimeoutSeconds,
        String networkInterfaceName,
        boolean isReverseProxyEnabled
    );

    public static native String getFriendlyName(final String deviceId);

    public static native String getLocation(final String deviceId);
    
    public static native String getDeviceConrtolUrl(final String deviceId);

    private static native int unsubscribeCds(final String deviceId);

    private static native String _getSupportedMimetype(final String deviceId);

    private static native String _getScpdUrlCds1(final String deviceId);
    
    private static native int subscribeCds(final String cdsId);
    
    private static native long _getMacAddress(final String deviceId);

    private static native int _getProtocolInfo(final String deviceId);
    
    private static native int _isDmr(String deviceId);
    
    private static native int _isSupported(String deviceId, String mimeType, int kind);
    
    private static native int _cancelUpload();
    
    private static native int _upload(final String deviceId, final String mimetype);
    
    private static native boolean _hasDlnaCap(final String deviceId, final String cap);
    
    private static native int _removeDevice(final String deviceId);
    
    private static native int _isDms(final String deviceId);
    
    private static native ArrayList<String> _getDeviceInfo(final String deviceId);

    /**
     * Returns the handler's answer unchanged. Static synchronized, so it runs under the class
     * monitor together with every other synchronized static method here.
     */
    private static synchronized int allowJoinHandler(final String name, final String udn, String label) {
        final JoinPermissionRequest info = 
            new JoinPermissionRequest(DmpHelper.class.getClass(), name, udn, label);
        return DmpHelper.callbackHandler.onAllowJoin(info);
    }
    
    private static synchronized void joinHandler(final String name, final String udn, String label) {
        final DeviceInfo info = 
            new DeviceInfo(DmpHelper.class.getClass(), name, udn, label);
        DmpHelper.callbackHandler.onJoin(info);
    }
    
    /**
     * Passes only the device udn on to the handler's onLeave.
     */
    private static synchronized void leaveHandler(final String udn) {
        final UriEvent event = 
            new UriEvent(DmpHelper.class.getClass(), udn);
        DmpHelper.callbackHandler.onLeave(event);
    }
    
    /**
     * Copies the listener list under the class monitor and dispatches outside it, so a listener
     * can add or remove itself inside onName. Each listener gets its own NameEvent for the udn.
     */
    private static void avtEventHandler(final String udn) {
        final List<TextListener> listeners;
        synchronized (DmpHelper.class) {
            listeners = new ArrayList<TextListener>(DmpHelper.avtEventListeners);
        }
        for (final TextListener channel : listeners) {
            channel.onName(new NameEvent(DmpHelper.class.getClass(), udn));
        }
    }

    private static synchronized void netifChangeHandler() {
        // Network interface changes need no handling here.
    }

    /**
     * Broadcasts to every registered status listener, whatever the request id. The int status goes
     * through toUploaderStatus, so an unknown code arrives as UNKNOWN. The loop holds the map's
     * own monitor, which iterating a synchronizedMap's key set requires.
     */
    private static void uploaderStatusChangeHandler(final int status) {
        synchronized (DmpHelper.uploaderStatusCallbacks) {
            for (final Integer key : DmpHelper.uploaderStatusCallbacks.keySet()) {
                final UploaderStatusListener listener = DmpHelper.uploaderStatusCallbacks.get(key);
                // upload stores whatever listener it is given, null included, and such entries are
                // skipped here.
                if (listener == null) {
                    continue;
                }
                listener.onStatusChanged(toUploaderStatus(status));
            }
        }
    }

    /**
     * Broadcasts the byte counts to every registered progress listener, skipping null entries, and
     * holds the progress map's monitor while iterating.
     */
    private static void uploaderProgressHandler(final long movedBytes, final long totalBytes) {
        synchronized (DmpHelper.uploaderProgressCallbacks) {
            for (final Integer key : DmpHelper.uploaderProgressCallbacks.keySet()) {
                final ProgressListener listener = DmpHelper.uploaderProgressCallbacks.get(key);
                if (listener == null) {
                    continue;
                }
                listener.onProgress(movedBytes, totalBytes);
            }
        }
    }

    /**
     * Removes the callback under the map lock before dispatching, so each search id reaches its
     * listener at most once, and a response for a cancelled or unknown id is dropped. The event
     * carries the original SearchRequest along with updateId, the item count and the total.
     */
    private static synchronized void searchResponseHandler(
        int requestId,
        int errorValue,
        String errorMessage,
        int updateId,
        int items, 
        int total
    ) {
        NetworkErrorType error = toErrorType(errorValue);
        
        synchronized (DmpHelper.searchCallbacks) {
            final SearchCallback callback = DmpHelper.searchCallbacks.remove(requestId);
            if (callback == null) {
                return;
            }
            final DeviceListener listener = callback.getListener();
            // Fully qualified because the imported util DeviceEvent has the same simple name.
            final com.belrobex.dixim.android.upnp.controlpoint.helper.DeviceEvent event =
                new com.belrobex.dixim.android.upnp.controlpoint.helper.DeviceEvent(
                DmpHelper.class.getClass(), 
                requestId, 
                error,
                errorMessage,
                updateId,
                items,
                total,
                callback.getRequest()
            );
            listener.onDevice(event);
        }
    }
    
    /**
     * Uses the same remove-then-dispatch pattern as searchResponseHandler; the event carries the
     * MediaItemInfo stored when the browse was requested.
     */
    private static synchronized void browseDirectChildrenResponseHandler(
            final int requestId,
            final int error,
            final String errorMessage,
            final int updateId,
            final int count,
            final int total
    ) {
        final NetworkErrorType errorType = DmpHelper.toErrorType(error);
        synchronized (DmpHelper.browseCallbacks) {
            final ItemListenerPair pair = DmpHelper.browseCallbacks.remove(requestId);
            if (pair == null) {
                return;
            }
            final PlaybackListener listener = pair.getListener();
            final PlaybackEvent event = new PlaybackEvent(
                    DmpHelper.class.getClass(),
                    requestId,
                    errorType,
                    errorMessage,
                    updateId,
                    count,
                    total,
                    pair.getItem()
            );
            listener.onPlaybackEvent(event);
        }
    }
    
    private static synchronized void getSortCapabilitiesResponseHandler(
        int requestId,
        int errorValue,
        String errorMessage,
        String capabilities
    ) {
        NetworkErrorType error = toErrorType(errorValue);
        
        SortCallback sortCallback;
        // remove on a synchronizedMap is atomic, so only one handler call can get a given
        // callback.
        sortCallback = DmpHelper.sortCallbacks.remove(requestId);
        if (sortCallback == null) {
            return;
        }
        DownloadListener listener = sortCallback.getListener();
        DownloadEvent event = new DownloadEvent(
            DmpHelper.class.getClass(), 
            requestId, 
            error,
            errorMessage,
            capabilities
        );
        listener.onDownload(event);
    }

    /**
     * Uses the same remove-then-dispatch pattern as the sort handler; the capabilities reach
     * listener.onUpload as an UploadEvent.
     */
    private static synchronized void getSearchCapabilitiesResponseHandler(
            int requestId,
            int errorValue,
            String errorMessage,
            String capabilities
        ) {
            NetworkErrorType error = toErrorType(errorValue);
            
            SearchCapabilitiesCallback callback = DmpHelper.searchCapabilitiesCallbacks.remove(requestId);
            if (callback == null) {
                return;
            }
            
            UploadListener listener = callback.getListener();
            UploadEvent event = new UploadEvent(
                DmpHelper.class.getClass(),
                requestId,
                error,
                errorMessage,
                capabilities
            );
            listener.onUpload(event);
        }

    private static synchronized void cdsEventHandler(final String deviceId, 
        final String subDeviceId,
        final String instanceId) {
        Set<NameListener> subscribers = null;
        synchronized (DmpHelper.cdsSubscribers) {
            final Set<NameListener> s = DmpHelper.cdsSubscribers.get(deviceId);
            if (s == null) {
                return;
            }
            // Dispatch runs on a copy taken under the lock. Listeners may add or remove themselves
            // inside onResource without disturbing this loop, and the cdsSubscribers lock is not
            // held while they run.
            subscribers = new HashSet<NameListener>(s);
        }
        final ResourceEvent event = 
            new ResourceEvent(DmpHelper.class.getClass(), deviceId, subDeviceId, instanceId);
        for (final NameListener subscriber : subscribers) {
            subscriber.onResource(event);
        }
    }

    /**
     * Each volume and mute handler removes the listener for its id, returns if none is registered,
     * and then calls a different ServiceListener method: set mute goes to onAction, set volume to
     * onResult, get mute to onFlag with the mute state, and get volume to onError with the volume
     * value.
     */
    private static synchronized void playerSetMuteResponseHandler(
        int requestId,
        int errorValue
    ) {
        ActionEvent event;
        NetworkErrorType errorType = DmpHelper.toErrorType(errorValue);
        ServiceListener listener;
        
        listener = DmpHelper.volumeMuteCallbacks.remove(requestId);
        if (listener == null) {
            return;
        }
        event = new ActionEvent(DmpHelper.class.getClass(), requestId, errorType);
        listener.onAction(event);
    }

    private static synchronized void playerSetVolumeResponseHandler(
        int requestId,
        int errorValue
    ) {
        ResultEvent event;
        NetworkErrorType errorType = DmpHelper.toErrorType(errorValue);
        ServiceListener listener;
        
        listener = DmpHelper.volumeMuteCallbacks.remove(requestId);
        if (listener == null) {
            return;
        }

        event = new ResultEvent(DmpHelper.class.getClass(), requestId, errorType);
        listener.onResult(event);
    }

    /**
     * isMuted goes unchanged into the FlagEvent.
     */
    private static synchronized void playerGetMuteResponseHandler(
        int requestId, 
        int errorValue, 
        boolean isMuted
    ) {
        FlagEvent event;
        NetworkErrorType errorType = DmpHelper.toErrorType(errorValue);
        ServiceListener listener;
        
        listener = DmpHelper.volumeMuteCallbacks.remove(requestId);
        if (listener == null) {
            return;
        }

        event = new FlagEvent(DmpHelper.class.getClass(), requestId, errorType, isMuted);
        listener.onFlag(event);
    }

    /**
     * dVolume goes unchanged into the ErrorEvent, next to the mapped error type.
     */
    private static synchronized void playerGetVolumeResponseHandler(
        int requestId,
        int errorValue,
        int dVolume
    ) {
        ErrorEvent event;
        NetworkErrorType errorType = DmpHelper.toErrorType(errorValue);
        ServiceListener listener;
        
        listener = DmpHelper.volumeMuteCallbacks.remove(requestId);
        if (listener == null) {
            return;
        }

        event = new ErrorEvent(DmpHelper.class.getClass(), requestId, errorType, dVolume);
        listener.onError(event);
    }
    
    /**
     * Calls onStatus with a StatusEvent holding only the id and the error; an id no longer in
     * transportCallbacks, because it was cancelled or already answered, is ignored.
     */
    private static void playerSetMediaResponseHandler(final int requestId, final int error) {
        StatusEvent event;
        NetworkErrorType errorType;
        MediaListener playerCallback;
        
        playerCallback = DmpHelper.transportCallbacks.remove(requestId);
        if (playerCallback == null) {
            return;
        }
        errorType = DmpHelper.toErrorType(error);
        event = new StatusEvent(DmpHelper.class.getClass(), requestId, errorType);
        playerCallback.onStatus(event);
    }
    
    /**
     * The state, status and speed strings go through unchanged in a MediaEvent to onMedia.
     */
    private static void playerGetTransportInfoResponseHandler(
        final int requestId, 
        final int error, 
        final String state,
        final String status,
        final String speed
    ) {
        MediaEvent transportInfoEvent;
        NetworkErrorType errorType;
        MediaListener playerCallback;
        
        playerCallback = DmpHelper.transportCallbacks.remove(requestId);
        if (playerCallback == null) {
            return;
        }
        errorType = DmpHelper.toErrorType(error);
        transportInfoEvent = new MediaEvent(DmpHelper.class.getClass(), requestId, errorType, state, status, speed);
        playerCallback.onMedia(transportInfoEvent);
    }

    
    /**
     * actionFlags goes unchanged in a SearchEvent to onSearch.
     */
    private static synchronized void playerGetCurrentTransportActionsResponseHandler(
        int requestId, 
        int errorValue, 
        int actionFlags
    ) {
        NetworkErrorType errorType;
        MediaListener playerCallback;
        SearchEvent event;
        
        playerCallback = DmpHelper.transportCallbacks.remove(requestId);
        if (playerCallback == null) {
            return;
        }
        errorType = DmpHelper.toErrorType(errorValue);
        event = new SearchEvent(DmpHelper.class.getClass(), requestId, errorType, actionFlags);
        playerCallback.onSearch(event);
    }
    
    /**
     * Calls onState with a StateEvent holding only the id and the mapped error.
     */
    private static void playerPlaybackActionResponseHandler(final int requestId, final int error) {
        StateEvent event;
        NetworkErrorType errorType;
        MediaListener playerCallback;
        
        playerCallback = DmpHelper.transportCallbacks.remove(requestId);
        if (playerCallback == null) {
            return;
        }
        errorType = DmpHelper.toErrorType(error);
        event = new StateEvent(DmpHelper.class.getClass(), requestId, errorType);
        playerCallback.onState(event);
    }
    
    /**
     * Of the response fields, only the metadata mime type, track duration, track URI and relative
     * count go into the MetadataEvent passed to onMetadata.
     */
    private static synchronized void playerGetPositionInfoResponseHandler(
            final int requestId,
            final int error,
            final int track,
            final String trackDuration,
            final String trackUri,
            final String relCount,
            final String trackMetaDataMimeType,
            final String trackMetaDataWire,
            final int absCount,
            final int absPercent
    ) {
        MetadataEvent metadataEvent;
        NetworkErrorType errorType;
        MediaListener playerCallback;
        
        playerCallback = DmpHelper.transportCallbacks.remove(requestId);
        if (playerCallback == null) {
            return;
        }
        errorType = DmpHelper.toErrorType(error);
        metadataEvent =
                new MetadataEvent(
                        DmpHelper.class.getClass(), requestId, errorType, trackMetaDataMimeType, trackDuration,
                        trackUri, relCount
                );
        playerCallback.onMetadata(metadataEvent);
    }
    
    /**
     * Example: 4 maps to CANCELED, while 7 or -1 fall through to default and map to NONE, the same
     * as 0.
     */
    private static NetworkErrorType toErrorType(final int error) {
        switch (error) {
            case DmpHelper.ERROR_TYPE_SOCKET:
                return NetworkErrorType.SOCKET;
            case DmpHelper.ERROR_TYPE_SOAP:
                return NetworkErrorType.SOAP;
            case DmpHelper.ERROR_TYPE_HTTP:
                return NetworkErrorType.HTTP;
            case DmpHelper.ERROR_TYPE_CANCELED:
                return NetworkErrorType.CANCELED;
            case DmpHelper.ERROR_TYPE_OTHER:
                return NetworkErrorType.OTHER;
            case DmpHelper.ERROR_TYPE_INVALID_ACTION:
                return NetworkErrorType.INVALID_ACTION;
            case DmpHelper.ERROR_TYPE_NONE:
            default:
                return NetworkErrorType.NONE;
        }
    }

    /**
     * upload reports UPLOADER_STATUS_UPLOADING (1) itself; codes above 4 or below 0 map to
     * UNKNOWN.
     */
    private static UploaderStatusListener.UploaderStatus toUploaderStatus(final int status) {
        switch (status) {
            case DmpHelper.UPLOADER_STATUS_UPLOADING:
                return UploaderStatusListener.UploaderStatus.UPLOADING;
            case DmpHelper.UPLOADER_STATUS_COMPLETED:
                return UploaderStatusListener.UploaderStatus.COMPLETED;
            case DmpHelper.UPLOADER_STATUS_CANCELED:
                return UploaderStatusListener.UploaderStatus.CANCELED;
            case DmpHelper.UPLOADER_STATUS_ERRORED:
                return UploaderStatusListener.UploaderStatus.ERRORED;
            case DmpHelper.UPLOADER_STATUS_UNKNOWN:
            default:
                return UploaderStatusListener.UploaderStatus.UNKNOWN;
        }
    }

    private static synchronized void getProtocolInfoResponseHandler(
        int requestId, 
        int errorType, 
        String errorMessage, 
        String source, 
        String sink
    ) {
        // Unlike most handlers here, this one reads the entry with get and removes it only after
        // onSubscribe returns, all inside the map lock; if the listener throws, the entry stays.
        synchronized (DmpHelper.protocolInfoCallbacks) {
            SubscribeListener listener = DmpHelper.protocolInfoCallbacks.get(requestId);
            if (listener == null) {
                return;
            }
            listener.onSubscribe(new SubscribeEvent(
                    DmpHelper.class.getClass(),
                    toErrorType(errorType),
                    errorMessage,
                    source,
                    sink
            ));
            DmpHelper.protocolInfoCallbacks.remove(requestId);
        }
    }

    private static synchronized void getDlnaUploadProfilesResponseHandler(
        int requestId, 
        int errorType, 
        String errorMessage, 
        String mimeType
    ) {
        synchronized(DmpHelper.dlnaUploadProfileCallbacks) {
            // As with protocol info, the entry is removed only after onAlert returns
            // normally.
            AlertListener listener = DmpHelper.dlnaUploadProfileCallbacks.get(requestId);
            if (listener == null) {
                return;
            }
            
            // The mime type string from the response goes on in the AlertEvent, next to the mapped
            // error and the message.
            listener.onAlert(new AlertEvent(
                    DmpHelper.class.getClass(),
                    toErrorType(errorType),
                    errorMessage,
                    mimeType
            ));
            
            DmpHelper.dlnaUploadProfileCallbacks.remove(requestId);
        }
    }
    
    /**
     * Removes the entry and calls onBrowse inside the map lock, so the listener runs while both
     * the class monitor and the destroyObjectCallbacks monitor are held.
     */
    private static synchronized void destroyObjectResponseHandler(
        int requestId, 
        int errorType
    ) {
        BrowseEvent browseEvent = null;
        NetworkErrorType error = DmpHelper.toErrorType(errorType);
        synchronized (DmpHelper.destroyObjectCallbacks) {
            DestroyObjectCallback listener = DmpHelper.destroyObjectCallbacks.remove(requestId);
            if (listener == null) {
                return;
            }

            browseEvent = new BrowseEvent(DmpHelper.class.getClass(), requestId, error);
            listener.getListener().onBrowse(browseEvent);
        }  
    }

    /**
     * Called once by the static initializer; a return of 0 fails class loading.
     */
    private static native int nativeClassInit();
    
    /**
     * Drops the response when no Regza lookup is waiting. The numeric error is parsed from
     * errorMessage only when errorType is non-null, and is 0 otherwise. Delivery runs under the
     * holder's monitor, and the listener then takes its own monitor to store the XML and wake
     * getChapterXmlForRegza.
     */
    protected static synchronized void regzaChapterResponseHandler(
            String deviceId,
            String transportUri, 
            String errorType, 
            String errorMessage, 
            String results
            ) {
        if (regzaChapterListener == null) {
            return;
        }
        int error = (errorType != null ? ErrorCodes.parseIntSafe(errorMessage) : 0);
        synchronized(regzaChapterListener) {
            // The holder may wrap a null listener, and in that case nothing is delivered.
            if (regzaChapterListener.getListener() != null){
                regzaChapterListener.getListener().onChanged(
                    new DeviceEvent(
                            DmpHelper.class.getClass(),
                            deviceId,
                            transportUri,
                            errorType, 
                            error,
                            results
                    )
                );
            }
        }
    }

    /**
     * Works like regzaChapterResponseHandler, but builds a ChapterResult for the Dixim holder, so
     * getChapterXmlForDiximServer wakes instead.
     */
    protected static synchronized void diximChapterResponseHandler(
            String deviceId,
            String transportUri, 
            String errorType, 
            String errorMessage, 
            String results
            ) {
        if (diximChapterListener == null) {
            return;
        }
        int error = (errorType != null ? ErrorCodes.parseIntSafe(errorMessage) : 0);
        synchronized(diximChapterListener) {
            if (DmpHelper.diximChapterListener.getListener() != null) {
                DmpHelper.diximChapterListener.getListener().onChapterResult(
                        new ChapterResult(
                                DmpHelper.class.getClass(),
                                deviceId,
                                transportUri,
                                errorType,
                                error,
                                results
                        )
                );
            }
        }
    }

    /**
     * Parses the DIDL with a native parser and summarizes it against the given handle and the
     * local capability handle. release runs in finally, so the parser is freed whether getSummary
     * returns or throws. Only DidlParseException is caught: it is printed and null is returned,
     * while other exceptions propagate.
     */
    private static Map<String, String> parseDidl(final String didl, final int total, final long handle) {
        try {
            final DavDidlParser parser = DavDidlParser.create(didl);
            try {
                return parser.getSummary(total, handle, getLocalCapabilityHandle());
            } finally {
                parser.release();
            }
        } catch (final DavDidlParser.DidlParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Map<String, String> parseDidlForDmr(final String didl, final int total) {
        return parseDidl(didl, total, getDmrCapabilityHandle());
    }

    public static Map<String, String> parseDidlForLocal(final String didl, final int total) {
        return parseDidl(didl, total, getLocalCapabilityHandle());
    }

    /**
     * Picks the DMR handle when getDmrCapabilityHandle returns nonzero and the local handle
     * otherwise; parseDidlForDmr fetches the DMR handle again.
     */
    public static Map<String, String> parseDidlMetadata(final String didl, final int total) {
        if (DmpHelper.getDmrCapabilityHandle() != 0) {
            return DmpHelper.parseDidlForDmr(didl, total);
        }
        return DmpHelper.parseDidlForLocal(didl, total);
    }
    
    /**
     * Builds a new MediaItem with every field copied from item except two. The device info map
     * becomes updatedDeviceInfo, which is null when parsing failed. The device-info flag is
     * recomputed by hasDeviceInfo from the native device info for the item's udn, not from
     * updatedDeviceInfo.
     */
    private static MediaItem copyWithDeviceInfo(
        final MediaItem item,
        final Map<String, String> updatedDeviceInfo
    ) {
        final String deviceId = item.getDeviceUdn();
        final boolean deviceInfoFlag = hasDeviceInfo(deviceId); 
        
        return new MediaItem(
            deviceId,
            item.getDidlXml(),
            item.getIndexInXml(),
            item.getIndex(),
            updatedDeviceInfo,
            deviceInfoFlag,
            item.isRemoteDeviceConnected(),
            item.isVdms()
        );
    }
    
    /**
     * getIndexInXml's int value is passed as parseDidl's total, so getIndexInXml must not return
     * null or intValue throws NullPointerException.
     */
    public static MediaItem withDmrDetails(final MediaItem item) {
        return copyWithDeviceInfo(item, parseDidlForDmr(item.getDidlXml(), item.getIndexInXml().intValue()));
    }
    
    /**
     * Works like withDmrDetails, but summarizes against the local capability handle alone.
     */
    public static MediaItem withLocalDetails(final MediaItem item) {
        return copyWithDeviceInfo(item, parseDidlForLocal(item.getDidlXml(), item.getIndexInXml().intValue()));
    }
}
