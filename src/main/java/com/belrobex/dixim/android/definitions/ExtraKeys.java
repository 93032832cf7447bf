/*
 * Flat table of string keys for storing and reading named item, resource, playback and device
 * values. Values mix camelCase, snake_case and namespaced forms such as "arib:objectType", so no
 * key can be derived from its field name, and every reader and writer must use the same constant.
 */
package com.belrobex.dixim.android.definitions;

public class ExtraKeys {
    public static final String network = "network";
    public static final String protocol = "protocol";
    public static final String resourceUrl = "resourceUrl";
    public static final String resourceMimetype = "resourceMimetype";
    public static final String index = "index";
    public static final String total = "total";
    public static final String title = "title";
    /**
     * thumbnailUrl, thumbnailMimetype, additionalInfo and bufferingSize use snake_case values,
     * unlike their camelCase field names.
     */
    public static final String thumbnailUrl = "thumbnail_url";
    public static final String seekToMSec = "seekToMSec";
    public static final String bitrate = "bitrate";
    public static final String nrAudioChannels = "nrAudioChannels";
    public static final String sampleFrequency= "sampleFrequency";
    public static final String size = "size";
    public static final String resolution = "resolution";
    public static final String parentId = "parentId";
    public static final String objectId = "objectId";
    public static final String thumbnailMimetype = "thumbnail_mimetype";
    public static final String sortCriteria = "sortCriteria";
    public static final String autoPlay = "autoPlay";
    public static final String playlistInfo = "palylistInfo";
    public static final String recordingPlaybackHistory = "recordingPlaybackHistory";
    public static final String isSupportedTransferModeStreaming = "isSupportedTransferModeStreaming";
    public static final String isSupportedTransferModeInteractive = "isSupportedTransferModeInteractive";
    public static final String isSupportedTransferModeBackground = "isSupportedTransferModeBackground";
    /**
     * The value spells DLNA in upper case, and keys match case-sensitively, so "isIgnoreDlnaMode"
     * would not find it.
     */
    public static final String isIgnoreDlnaMode = "isIgnoreDLNAMode";
    public static final String rating = "rating";
    /**
     * The namespaced keys here (this one, av:chapterInfo, shp:chapterList, av:COGCount,
     * regza:copycount, shp:ccnum, pxn:CopyCount, pxn:ippltvEnable and upnp:writeStatus) equal the
     * DIDL property names in DidlFilter, without the res@ prefix where DidlFilter has one.
     */
    public static final String aribObjectType = "arib:objectType";
    public static final String isRemoteDeviceConnected = "isRemoteDeviceConnected";
    public static final String additionalInfo = "additional_info";
    public static final String isVdms = "isVdms";
    public static final String album = "album";
    public static final String bufferingSize = "buffering_size";
    public static final String artist = "artist";
    public static final String isAutoSelectedRes = "isAutoSelectedRes";
    public static final String sptvTunerVersion = "sptvTunerVersion";
    public static final String channelName = "channelName";
    public static final String avChapterInfo = "av:chapterInfo";
    public static final String channelNr = "channelNr";
    public static final String shpChapterList = "shp:chapterList";
    public static final String scheduledStartTime = "scheduledStartTime";
    public static final String avCogCount = "av:COGCount";
    public static final String scheduledEndTime = "scheduledEndTime";
    public static final String regzaCopycount = "regza:copycount";
    public static final String objectClass = "class";
    public static final String shpCcnum = "shp:ccnum";
    public static final String cleartextSize = "cleartextSize";
    public static final String pxnCopyCount = "pxn:CopyCount";
    public static final String colorDepth = "colorDepth";
    public static final String pxnIppltvEnable = "pxn:ippltvEnable";
    public static final String contentFormat = "contentFormat";
    public static final String childCount = "childCount";
    public static final String creator = "creator";
    public static final String refId = "refID";
    public static final String date = "date";
    public static final String restricted = "restricted";
    /**
     * description and responseDescription share the value "description", so both cannot be held at
     * once in one keyed container: the second write replaces the first.
     */
    public static final String description = "description";
    public static final String isSupportedDestroyObject = "isSupportedDestroyObject";
    /**
     * Has the same value as ActivationConstants.extraDeviceKey, so either constant reads the same
     * entry.
     */
    public static final String deviceKey = "deviceKey";
    public static final String upnpWriteStatus = "upnp:writeStatus";
    public static final String deviceUdn = "deviceUdn";
    public static final String requestedId = "requesetedId";
    public static final String didlXml = "didlXml";
    public static final String devices = "devices";
    public static final String duration = "duration";
    /**
     * responseType, responseStatus and responseCode use the short values "type", "status" and
     * "code"; no other key here reuses those values, so description is the only shared one.
     */
    public static final String responseType = "type";
    public static final String genre = "genre";
    public static final String responseStatus = "status";
    public static final String indexInXml = "indexInXml";
    public static final String responseCode = "code";
    public static final String responseDescription = "description";
    public static final String isAvailableConnectionStalling = "isAvailableConnectionStalling";
    public static final String isSupportedByteSeek = "isSupportedByteSeek";
    public static final String isSupportedTimeSeek = "isSupportedTimeSeek";
    public static final String isLiveMode = "isLiveMode";
}
