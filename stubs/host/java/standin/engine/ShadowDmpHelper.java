/*
 * Robolectric shadow of DmpHelper's native methods: stands in for the maker's native DLNA engine
 * (libdixim_dmp_helper_jni with its iconv and exif libraries). Listed in robolectric.properties
 * (shadows=), so it is there for every test and for the app's start. Discovery, the device getters
 * and chapter XML do the engine's work in EngineStandIn; renderer control over AVTransport and
 * RenderingControl, and AVTransport events, in EngineRenderer. The calls that nothing in the project
 * reaches (CDS requests, upload, capability handles, and the renderer's _seekTrackNR and _unsetMedia)
 * answer "not issued": 0, false or null. Test class path only.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

/**
 * Native setup needs nothing here: nativeClassInit, init and preInitDevices ignore their arguments
 * and return 1, setAndroidLogHandler returns true, and setLogLevel and setResolution do nothing.
 * Start, stop, free, search, refresh, removal and the device getters pass straight to
 * EngineStandIn, and the renderer selection, event subscription, volume, mute and transport calls
 * pass to EngineRenderer. The two chapter-XML getters give EngineStandIn.chapter a handler name
 * with the device and URI and return null themselves, so the XML cannot come back as their return
 * value. getDeviceIconUrl drops depth, and _setMedia drops id.
 */
@Implements(className = "com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper", isInAndroidSdk = false)
public class ShadowDmpHelper {
    @Implementation
    protected static int nativeClassInit() {
        return 1;
    }

    @Implementation
    protected static boolean setAndroidLogHandler() {
        return true;
    }

    @Implementation
    protected static void setLogLevel(int logLevel) {
    }

    @Implementation
    protected static int init(short controlPointType, String version, int eventsPort, int multicastPort,
            int multicastTimeoutSeconds, int singleDeviceDetailsTimeoutSeconds, int deviceDetailsTimeoutSeconds,
            String networkInterfaceName, boolean isReverseProxyEnabled) {
        return 1;
    }

    @Implementation
    protected static int preInitDevices(int childCount, int layout, int listView, int textView) {
        return 1;
    }

    @Implementation
    protected static void setResolution(int width, int height) {
    }

    @Implementation
    protected static int start() {
        return EngineStandIn.start();
    }

    @Implementation
    protected static void stop() {
        EngineStandIn.stop();
    }

    @Implementation
    protected static void free() {
        EngineStandIn.free();
    }

    @Implementation
    protected static int _ssdpSearch() {
        return EngineStandIn.searchNow();
    }

    @Implementation
    protected static void refreshDevices() {
        EngineStandIn.refresh();
    }

    @Implementation
    protected static int _removeDevice(String deviceId) {
        return EngineStandIn.remove(deviceId);
    }

    @Implementation
    protected static String getFriendlyName(String deviceId) {
        return EngineStandIn.friendlyName(deviceId);
    }

    @Implementation
    protected static String getLocation(String deviceId) {
        return EngineStandIn.location(deviceId);
    }

    @Implementation
    protected static String getDeviceConrtolUrl(String deviceId) {
        return EngineStandIn.controlUrl(deviceId);
    }

    @Implementation
    protected static String getDeviceDescription(String deviceId) {
        return EngineStandIn.description(deviceId);
    }

    @Implementation
    protected static String getDeviceIconUrl(String deviceId, String mimetype, int depth, int reqWidth) {
        return EngineStandIn.iconUrl(deviceId, mimetype, reqWidth);
    }

    @Implementation
    protected static ArrayList<String> _getDeviceInfo(String deviceId) {
        return EngineStandIn.deviceInfo(deviceId);
    }

    @Implementation
    protected static long _getMacAddress(String deviceId) {
        return EngineStandIn.macAddressValue(deviceId);
    }

    @Implementation
    protected static String _getChapterXmlForDiximServer(String deviceId, String transportUri) {
        EngineStandIn.chapter("diximChapterResponseHandler", deviceId, transportUri);
        return null;
    }

    @Implementation
    protected static String _getChapterXmlForRegza(String deviceId, String transportUri) {
        EngineStandIn.chapter("regzaChapterResponseHandler", deviceId, transportUri);
        return null;
    }

    @Implementation
    protected static String getDmr() {
        return EngineRenderer.dmr();
    }

    @Implementation
    protected static int _setDmr(String deviceId) {
        return EngineRenderer.setDmr(deviceId);
    }

    @Implementation
    protected static int unsetDmr() {
        return EngineRenderer.unsetDmr();
    }

    @Implementation
    protected static int _subscribeAvtEvent() {
        return EngineRenderer.subscribe();
    }

    @Implementation
    protected static void unsubscribeAvtEvent() {
        EngineRenderer.unsubscribe();
    }

    @Implementation
    protected static void removeAvtEventSubscribed() {
        EngineRenderer.forget();
    }

    @Implementation
    protected static int _getMute() {
        return EngineRenderer.getMute();
    }

    @Implementation
    protected static int _getVolume() {
        return EngineRenderer.getVolume();
    }

    @Implementation
    protected static int _setMute(boolean mute) {
        return EngineRenderer.setMute(mute);
    }

    @Implementation
    protected static int _setVolume(int volume) {
        return EngineRenderer.setVolume(volume);
    }

    @Implementation
    protected static int _getTransportInfo() {
        return EngineRenderer.transportInfo();
    }

    @Implementation
    protected static int _getPositionInfo() {
        return EngineRenderer.positionInfo();
    }

    @Implementation
    protected static int _getCurrentTransportActions() {
        return EngineRenderer.currentTransportActions();
    }

    @Implementation
    protected static int _setMedia(String meta, int id) {
        return EngineRenderer.setMedia(meta);
    }

    @Implementation
    protected static int _play() {
        return EngineRenderer.play();
    }

    @Implementation
    protected static int _pause() {
        return EngineRenderer.pause();
    }

    @Implementation
    protected static int _stop() {
        return EngineRenderer.stop();
    }

    @Implementation
    protected static int _seek(boolean isAbsTimeSeek, String seekPos) {
        return EngineRenderer.seek(isAbsTimeSeek, seekPos);
    }

    // Not issued: nothing in the project reaches these.

    @Implementation
    protected static int _isDms(String deviceId) {
        return 0;
    }

    @Implementation
    protected static int _isDmr(String deviceId) {
        return 0;
    }

    @Implementation
    protected static boolean _hasDlnaCap(String deviceId, String cap) {
        return false;
    }

    @Implementation
    protected static int _isSupported(String deviceId, String mimeType, int kind) {
        return 0;
    }

    @Implementation
    protected static String _getSupportedMimetype(String deviceId) {
        return null;
    }

    @Implementation
    protected static String _getScpdUrlCds1(String deviceId) {
        return null;
    }

    @Implementation
    protected static ArrayList<String> _getActionList(String deviceId) {
        return null;
    }

    @Implementation
    protected static void _cancelGetActionList() {
    }

    @Implementation
    protected static boolean getDisDtcpMoveFlag(String deviceId) {
        return false;
    }

    @Implementation
    protected static boolean isEqualINodeOfPath(String lhs, String rhs) {
        return false;
    }

    @Implementation
    protected static int parseDmsDescription(String dmsId, String dmsName, String manufacturer, String uuid,
            String modelName) {
        return 0;
    }

    @Implementation
    protected static long getDmrCapabilityHandle() {
        return 0;
    }

    @Implementation
    protected static long getLocalCapabilityHandle() {
        return 0;
    }

    @Implementation
    protected static int browseDirectChildren(String objectId, String filter, String sortCapability, int startIndex,
            int numberRequested, String disName, ArrayList<String> uploadMediaInfo) {
        return 0;
    }

    @Implementation
    protected static int _browseMeatadata(String objectId, String filter, String sortCapability,
            ArrayList<String> uploadMediaInfo) {
        return 0;
    }

    @Implementation
    protected static int search(String deviceId, String containerId, String searchCriteria, String filter,
            int startIndex, int requestedCount, String sortCriteria, ArrayList<String> uploadMediaInfo) {
        return 0;
    }

    @Implementation
    protected static void cancel(int requestId) {
    }

    @Implementation
    protected static int getSearchCapabilities(String deviceId) {
        return 0;
    }

    @Implementation
    protected static int getSortCapabilities(String deviceId) {
        return 0;
    }

    @Implementation
    protected static int _destroyObject(String deviceId, String id) {
        return 0;
    }

    @Implementation
    protected static int subscribeCds(String cdsId) {
        return 0;
    }

    @Implementation
    protected static int unsubscribeCds(String deviceId) {
        return 0;
    }

    @Implementation
    protected static int _getProtocolInfo(String deviceId) {
        return 0;
    }

    @Implementation
    protected static int _getDlnaUploadProfiles(String deviceId, String mimeType) {
        return 0;
    }

    @Implementation
    protected static int setDmsOnUploader(String deviceId) {
        return 0;
    }

    @Implementation
    protected static int _upload(String deviceId, String mimetype) {
        return 0;
    }

    @Implementation
    protected static int _cancelUpload() {
        return 0;
    }

    // Reached by AvTransportController (release; seek on a "compatible" renderer) but not issued:
    // AVTransport:1 has no action that unsets the media, and what the track-number seek's flag
    // puts on the wire is not known.

    @Implementation
    protected static int _unsetMedia() {
        return 0;
    }

    @Implementation
    protected static int _seekTrackNR(boolean isNextTrack, String trackNR) {
        return 0;
    }
}
