/*
 * An Intent that carries one MediaItem's metadata as extras for a given action. Both constructors
 * reject a null item and set the data URI and MIME type when the item has a resource URL. They
 * then copy the same fields through putItemExtras. They differ only in where parentId comes from:
 * the item itself, or an explicit argument.
 */
package com.belrobex.dixim.android.util;

import android.content.Intent;
import android.net.Uri;

public class DidlObjectIntent extends Intent {
    /**
     * parentId is taken from the item itself.
     */
    public DidlObjectIntent(final String action, final String deviceUdn, final int total,
            final String sortCriteria, final MediaItem didlObjectInfo) {
        super(action);

        if (didlObjectInfo == null) {
            throw new IllegalArgumentException("DidlObjectInfo is null");
        }

        // Without a resource URL, the intent carries no data URI or type, only extras.
        if (didlObjectInfo.getResourceUrl() != null) {
          setDataAndType(Uri.parse(didlObjectInfo.getResourceUrl()), didlObjectInfo.getResourceMimetype());
        }

        putItemExtras(deviceUdn, didlObjectInfo.getParentId(), total, sortCriteria, didlObjectInfo);
    }

    /**
     * The given parentId is used in place of the item's own parent id.
     */
    public DidlObjectIntent(final String action, final String deviceUdn, final String parentId,
            final int total, final String sortCriteria, final MediaItem didlObjectInfo) {
        super(action);

        if (didlObjectInfo == null) {
            throw new IllegalArgumentException("DidlObjectInfo is null");
        }

        if (didlObjectInfo.getResourceUrl() != null) {
          setDataAndType(Uri.parse(didlObjectInfo.getResourceUrl()), didlObjectInfo.getResourceMimetype());
        }

        putItemExtras(deviceUdn, parentId, total, sortCriteria, didlObjectInfo);
    }

    /**
     * Every value is stored under a fixed string key. A receiver must use the same key and the
     * same type to read it back, because Intent extras are typed.
     */
    private void putItemExtras(final String deviceUdn, final String parentId, final int total,
            final String sortCriteria, final MediaItem didlObjectInfo) {
        // deviceUdn comes from the constructor argument, not from the item.
        putExtra("deviceUdn", deviceUdn);
        putExtra("objectId", didlObjectInfo.getObjectId());
        putExtra("parentId", parentId);
        putExtra("index", didlObjectInfo.getIndex());
        putExtra("total", total);
        putExtra("class", didlObjectInfo.getUpnpClass());
        putExtra("title", didlObjectInfo.getTitle());
        putExtra("album", didlObjectInfo.getAlbum());
        putExtra("date", didlObjectInfo.getDate());
        putExtra("genre", didlObjectInfo.getGenre());
        putExtra("artist", didlObjectInfo.getArtist());
        putExtra("creator", didlObjectInfo.getCreator());
        putExtra("description", didlObjectInfo.getDescription());
        putExtra("thumbnail_url", didlObjectInfo.getThumbnailUrl());
        putExtra("thumbnail_mimetype", didlObjectInfo.getThumbnailMimetype());
        putExtra("resolution", didlObjectInfo.getResolution());
        putExtra("bitrate", didlObjectInfo.getBitrate());
        putExtra("duration", didlObjectInfo.getDuration());
        putExtra("nrAudioChannels", didlObjectInfo.getNrAudioChannels());
        putExtra("sampleFrequency", didlObjectInfo.getSampleFrequency());
        putExtra("size", didlObjectInfo.getSize());
        putExtra("cleartextSize", didlObjectInfo.getCleartextSize());
        putExtra("protocol", didlObjectInfo.getProtocol());
        putExtra("network", didlObjectInfo.getNetwork());
        putExtra("contentFormat", didlObjectInfo.getContentFormat());
        putExtra("additional_info", didlObjectInfo.getAdditionalInfo());
        putExtra("colorDepth", didlObjectInfo.getColorDepth());
        putExtra("isSupportedByteSeek",
                didlObjectInfo.isSupportedByteSeek());
        putExtra("isSupportedTimeSeek",
                didlObjectInfo.isSupportedTimeSeek());
        putExtra("isAvailableConnectionStalling",
                didlObjectInfo.isAvailableConnectionStalling());
        // The whole DIDL XML string travels in the extras, so its length counts toward the Binder
        // transaction size when the intent crosses processes.
        putExtra("didlXml", didlObjectInfo.getDidlXml());
        putExtra("indexInXml", didlObjectInfo.getIndexInXml());
        putExtra("resourceUrl", didlObjectInfo.getResourceUrl());
        putExtra("resourceMimetype", didlObjectInfo.getResourceMimetype());
        // sortCriteria is the only extra besides deviceUdn, parentId and total that is taken from
        // the arguments rather than the item.
        putExtra("sortCriteria", sortCriteria);
        putExtra("isSupportedTransferModeStreaming",
                didlObjectInfo.isTransferModeStreaming());
        putExtra("isSupportedTransferModeInteractive",
                didlObjectInfo.isTransferModeInteractive());
        putExtra("isSupportedTransferModeBackground",
                didlObjectInfo.isTransferModeBackground());
        putExtra("rating", didlObjectInfo.getRating());
        // Keys such as "arib:objectType" are plain strings; the colon has no meaning to Intent.
        putExtra("arib:objectType", didlObjectInfo.getObjectType());
        putExtra("channelName", didlObjectInfo.getChannelName());
        putExtra("av:chapterInfo", didlObjectInfo.getChapterInfo());
        putExtra("shp:chapterList", didlObjectInfo.getChapterList());
        putExtra("channelNr", didlObjectInfo.getChannelNr());
        putExtra("scheduledStartTime",
                didlObjectInfo.getScheduledStartTime());
        putExtra("scheduledEndTime", didlObjectInfo.getScheduledEndTime());
        putExtra("av:COGCount", didlObjectInfo.getAvCogCount());
        putExtra("regza:copycount", didlObjectInfo.getRegzaCopyCount());
        putExtra("shp:ccnum", didlObjectInfo.getCcNum());
        putExtra("pxn:CopyCount", didlObjectInfo.getPxnCopyCount());
        putExtra("refID", didlObjectInfo.getRefId());
        putExtra("isRemoteDeviceConnected", didlObjectInfo.isRemoteDeviceConnected());
        putExtra("isVdms", didlObjectInfo.isVdms());
    }
}
