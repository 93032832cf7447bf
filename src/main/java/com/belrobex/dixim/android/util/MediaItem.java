/*
 * Holds one DLNA content-directory entry as flat fields, built from a map of parsed browse values,
 * from a DIDL-Lite string, from an Android Bundle, or from a Parcel. The map, DIDL and Bundle
 * paths fill the descriptive fields, build a list of DlnaResource objects, and may then copy the
 * properties of the list's first resource over the item's own technical fields, so after an apply
 * those fields describe whichever resource sits at index zero. sortResources, refreshResources and
 * copyFromResource change that list or those fields later. writeToParcel and the Parcel
 * constructor share one fixed field order, and the remaining methods derive media type, rating and
 * copy count from the stored fields.
 */
package com.belrobex.dixim.android.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * This class represents a single DLNA media item.
 */
public final class MediaItem implements Parcelable, Cloneable {

    /**
     * Keys looked up in the values map of the browse constructor; the DIDL constructor also passes
     * several of them to DidlXmlParser.findItemValue. The Bundle constructor uses its own literal
     * key strings, which match only some of these.
     */
    public static final String ADDITIONAL_INFO = "additional_info";
    public static final String ALBUM = "upnp:album";
    public static final String ARTIST = "upnp:artist";
    public static final String BITRATE = "bitrate";
    public static final String UPNP_CLASS = "upnp:class";
    public static final String CHANNEL_NAME = "upnp:channelName";
    public static final String CHANNEL_NUMBER = "upnp:channelNr";
    public static final String SCHEDULED_START_TIME = "upnp:scheduledStartTime";
    public static final String SCHEDULED_END_TIME = "upnp:scheduledEndTime";
    public static final String CLEARTEXT_SIZE = "cleartextSize";
    public static final String COLOR_DEPTH = "colorDepth";
    public static final String CONTENT_FORMAT = "content_format";
    public static final String DC_CREATOR = "dc:creator";
    public static final String DATE = "dc:date";
    public static final String DESCRIPTION = "dc:description";
    public static final String LONG_DESCRIPTION = "upnp:longDescription";
    public static final String DURATION = "duration";
    public static final String GENRE = "upnp:genre";
    public static final String IS_AVAILABLE_CONNECTION_STALLING = "isAvailableConnectionStalling";
    public static final String IS_SUPPORTED_BYTE_SEEK = "isSupportedByteSeek";
    public static final String IS_SUPPORTED_TIME_SEEK = "isSupportedTimeSeek";
    public static final String NETWORK = "network";
    public static final String NR_AUDIO_CHANNELS = "nrAudioChannels";
    public static final String ID = "id";
    public static final String REF_ID = "refID";
    public static final String RESOLUTION = "resolution";
    public static final String PROTOCOL = "protocol";
    public static final String RES = "res";
    public static final String PARENT_ID = "parentID";
    public static final String SAMPLE_FREQUENCY = "sampleFrequency";
    public static final String SIZE = "size";
    public static final String THUMBNAIL_MIMETYPE = "thumbnail_mimetype";
    public static final String THUMBNAIL_URL = "thumbnail_url";
    public static final String DC_TITLE = "dc:title";
    public static final String IS_SUPPORTED_TRANSFER_MODE_STREAMING = "isSupportedTransferModeStreaming";
    public static final String IS_SUPPORTED_TRANSFER_MODE_INTERACTIVE = "isSupportedTransferModeInteractive";
    public static final String IS_SUPPORTED_TRANSFER_MODE_BACKGROUND = "isSupportedTransferModeBackground";
    public static final String UPNP_RATING = "upnp:rating";
    public static final String OBJECT_TYPE = "arib:objectType";
    public static final String CHAPTER_INFO = "av:chapterInfo";
    public static final String CHAPTER_LIST = "shp:chapterList";
    public static final String COG_COUNT = "av:COGCount";
    public static final String REGZA_COPY_COUNT = "regza:copycount";
    public static final String CCNUM = "shp:ccnum";
    public static final String PXN_COPY_COUNT = "pxn:CopyCount";
    public static final String PXN_IPPLTV_ENABLE = "pxn:ippltvEnable";
    public static final String CHILD_COUNT = "childCount";
    public static final String RESTRICTED = "restricted";
    public static final String IS_SUPPORTED_DESTROY_OBJECT = "isSupportedDestroyObject";
    public static final String WRITE_STATUS = "upnp:writeStatus";

	/**
	 * Passed on to DlnaResource.parseResourcesAt by the browse and Bundle constructors, and
	 * written to and read from Parcels so a restored item keeps the value.
	 */
	private boolean vdms;
	/**
	 * Plays the same role as vdms: handed to the resource parser and carried through Bundle and
	 * Parcel round trips. The DIDL constructor fixes it to false.
	 */
	private boolean remoteDeviceConnected;
    /**
     * Resource list whose element at index zero is the one applyFirstResource copies into this
     * item's fields, so reordering it changes getResourceUrl, getSize and the other technical
     * getters after the next apply. It stays null for items made by create.
     */
    private List<DlnaResource> resources;
    /**
     * The URL of the actual content.
     */
    private String resourceUrl;
    /**
     * UDN of the device this item came from.
     */
    private String deviceUdn;
    /**
     * ObjectID of the parent item.
     */
    private String parentId;
    /**
     * Various status flags. See {@link DlnaUtils}
     */
    private String additionalInfo;
    /**
     * Album name.
     */
    private String album;
    /**
     * Artist name.
     */
    private String artist;
    /**
     * Bitrate.
     */
    private Integer bitrate;
    /**
     * DIDL-Lite upnp:class
     */
    private String upnpClass;
    /**
     * DIDL-Lite upnp:channelName
     */
    private String channelName;
    /**
     * DIDL-Lite upnp:channelNr
     */
    private String channelNr;
    /**
     * DIDL-Lite upnp:scheduledStartTime
     */
    private String scheduledStartTime;
    /**
     * DIDL-Lite upnp:scheduledEndTime
     */
    private String scheduledEndTime;
    /**
     * Size of clear text content.
     */
    private Long cleartextSize;
    /**
     * Color depth.
     */
    private Integer colorDepth;
    /**
     * Content format.
     */
    private String contentFormat;
    /**
     * Creator name.
     */
    private String creator;
    /**
     * Value of the date tag.
     */
    private String date;
    /**
     * Description of the media item. Provided by DIDL-Lite dc:description tag.
     */
    private String description;
    /**
     * DIDL-Lite upnp:longDescription
     */
    private String longDescription;
    /**
     * Duration of the content.
     */
    private String duration;
    /**
     * Genre name.
     */
    private String genre;
    /**
     * Index of this media.
     */
    private Integer index;
    /**
     * The index (counted from zero) of the element in the didlXml document.
     */
    private Integer indexInXml;
    /**
     * UpnpAV isAvailableConnectionStalling
     */
    private boolean availableConnectionStalling;
    /**
     * UpnpAV isSupportedByteSeek
     */
    private boolean supportedByteSeek;
    /**
     * UpnpAV isSupportedTimeSeek
     */
    private boolean supportedTimeSeek;
    /**
     * Name of the receiving network.
     */
    private String network;
    /**
     * Number of audio channels.
     */
    private Integer nrAudioChannels;
    /**
     * UpnpAV:id
     */
    private String objectId;
   /**
     * Name of the receiving protocol.
     */
    private String protocol;
    /**
     * MIME type of the resource.
     */
    private String resourceMimetype;
    /**
     * Resolution of the content.
     */
    private String resolution;
    /**
     * Sample frequency
     */
    private Integer sampleFrequency;
    /**
     * Size of the content.
     */
    private Long size;
    /**
     * MIME type of the thumbnail.
     */
    private String thumbnailMimetype;
    /**
     * Thumbnail URL.
     */
    private String thumbnailUrl;
    /**
     * The name of the media item.
     */
    private String title;
    /**
     * UpnpAV isSupportedTransferModeStreaming
     */
    private boolean transferModeStreaming;
    /**
     * UpnpAV isSupportedTransferModeInteractive
     */
    private boolean transferModeInteractive;
    /**
     * UpnpAV isSupportedTransferModeBackground
     */
    private boolean transferModeBackground;
    /**
     * Rating.
     */
    private Integer rating;
    /**
     * ARIB object type.
     */
    private String objectType;
    /**
     * Chapter info.
     */
    private String chapterInfo;
    /**
     * Chapter list.
     */
    private String chapterList;
    /**
     * String representation of the COG count.
     */
    private String avCogCount;
    /**
     * regza:copycount value.
     */
    private String regzaCopyCount;
    /**
     * shp:ccnum copy count. Hex number.
     */
    private String shpCcnum;
    /**
     * pxn:CopyCount value.
     */
    private String pxnCopyCount;
    /**
     * IPPLTV enabled.
     */
    private boolean pxnIppltvEnable;
    /**
     * childCount. Number of child items.
     */
    private String childCount;
	/**
	 * UpnpAV:refID
	 */
	private String refId;
    /**
     * restricted
     */
    private boolean restricted;
    
    /**
     * True when the isSupportedDestroyObject value equals "true" in any letter case; Bundle and
     * Parcel carry it as a plain boolean.
     */
    private boolean destroyObjectSupported;
    /**
     * UpnpAV:writeStatus
     */
    private String writeStatus;

    /**
     * DIDL-Lite string this item is attached to.
     */
    private String didlXml;

    /**
     * Parcelable creator.
     */
    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        // Hands the parcel to the protected constructor, which must read exactly what
        // writeToParcel wrote, in the same order.
        @Override
        public MediaItem createFromParcel(Parcel parcel) {
            return new MediaItem(parcel);
        }
        
        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * ContentDirectory#Browse result constructor. Creates a MediaItem instance from parsed values.
     * @param deviceUdn      Sender device UDN
     * @param didlXml        DIDL-Lite chunk attached to the item. Only the element at {@code indexInXml} is parsed.
     * @param indexInXml     (Zero based) index of the item element in the didlXml document
     * @param index          Index of the item.
     * @param values         Parsed property values
     * @param withRating     Whether to parse the rating regardless of the object type.
     * @param remoteDeviceConnected Whether the remote device is connected.
     * @param vdms			 Whether the item is provided by a VDMS server.
     */
    public MediaItem(String deviceUdn, String didlXml, int indexInXml, int index, Map<String, String> values, boolean withRating, boolean remoteDeviceConnected, boolean vdms) {
		// These four fields are stored first because parseResourcesAt at the end of this
		// constructor reads didlXml and indexInXml back from them.
		this.deviceUdn = deviceUdn;
		this.didlXml = didlXml;
		this.indexInXml = indexInXml;
		this.index = index;
		
        additionalInfo = values.get (ADDITIONAL_INFO);
        
        album = values.get (ALBUM);
        
        artist = values.get (ARTIST);
        
        // Missing or non-decimal values become null instead of throwing: "128" gives 128, while
        // "128k", "" or a value above Integer.MAX_VALUE gives null.
        bitrate = parseIntegerOrNull (values.get (BITRATE));
        
        upnpClass = values.get (UPNP_CLASS);
        
        channelName = values.get (CHANNEL_NAME);
        
        channelNr = values.get (CHANNEL_NUMBER);
        
        scheduledStartTime = values.get (SCHEDULED_START_TIME);
        
        scheduledEndTime = values.get (SCHEDULED_END_TIME);
        
        cleartextSize = parseLongOrNull (values.get (CLEARTEXT_SIZE));
        
        colorDepth = parseIntegerOrNull (values.get (COLOR_DEPTH));
        
        contentFormat = values.get (CONTENT_FORMAT);
        
        creator = values.get (DC_CREATOR);
        
        date = values.get (DATE);
        
        description = values.get (DESCRIPTION);
        
        longDescription = values.get (LONG_DESCRIPTION);
        
        duration = values.get (DURATION);
        
        genre = values.get (GENRE);
        
        // These flags are true only for the exact string "true"; "TRUE", "1" or a missing key all
        // give false.
        availableConnectionStalling = "true".equals (values
                .get (IS_AVAILABLE_CONNECTION_STALLING));
        
        supportedByteSeek = "true".equals (values.get (IS_SUPPORTED_BYTE_SEEK));
        
        supportedTimeSeek = "true".equals (values.get (IS_SUPPORTED_TIME_SEEK));
        
        network = values.get (NETWORK);
        
        nrAudioChannels = parseIntegerOrNull (values.get (NR_AUDIO_CHANNELS));
        
        objectId = values.get (ID);
        
        parentId = values.get (PARENT_ID);
        
        // May be replaced below: if applyFirstResource runs, the first resource's URI overwrites
        // this value, together with mime type, size, bitrate and the other technical fields.
        resourceUrl = values.get (RES);
        
        // Set mime type for the resource URL.
        resourceMimetype = DlnaUtils.stripParams(values.get(CONTENT_FORMAT));
        
        resolution = values.get (RESOLUTION);
        
        protocol = values.get (PROTOCOL);
        
        sampleFrequency = parseIntegerOrNull (values.get (SAMPLE_FREQUENCY));
        
        size = parseLongOrNull (values.get (SIZE));
        
        thumbnailMimetype = values.get (THUMBNAIL_MIMETYPE);
        thumbnailUrl = values.get (THUMBNAIL_URL);
        
        title = values.get (DC_TITLE);
        
        transferModeStreaming = "true".equals (values
                .get (IS_SUPPORTED_TRANSFER_MODE_STREAMING));
        
        transferModeInteractive = "true".equals (values
                .get (IS_SUPPORTED_TRANSFER_MODE_INTERACTIVE));
        
        transferModeBackground = "true".equals (values
                .get (IS_SUPPORTED_TRANSFER_MODE_BACKGROUND));
        
        // objectType must be set before the rating test below, because hasCatvType and
        // hasSptvCsType read this field.
        objectType = values.get (OBJECT_TYPE);
        
        // Parse rating for CATV or SPTV-CS items.
        if (withRating || hasCatvType() || hasSptvCsType()) {
            // The rating is read as hexadecimal: "0A" and "0x0A" both give 10, while an empty or
            // non-hex value leaves it null. When none of the three conditions hold, rating keeps
            // its default null.
            rating = parseHexIntegerOrNull (values.get (UPNP_RATING));
        }
        
        chapterInfo = values.get (CHAPTER_INFO);
        
        chapterList = values.get (CHAPTER_LIST);
        
        avCogCount = values.get (COG_COUNT);
        
        regzaCopyCount = values.get (REGZA_COPY_COUNT);
        
        shpCcnum = values.get (CCNUM);
        
        pxnCopyCount = values.get (PXN_COPY_COUNT);
        
        // Unlike the "true"-based flags, this one is enabled only by the exact string "1".
        pxnIppltvEnable = "1".equals (values.get (PXN_IPPLTV_ENABLE));
        
        childCount = values.get (CHILD_COUNT);
        refId = values.get (REF_ID);

        // Accepts "1" or "true" after trimming, so " true " also counts; parseBooleanFlag expects
        // the key to be present in the map.
        restricted = parseBooleanFlag(values, RESTRICTED);
        
        // equalsIgnoreCase means "TRUE" is accepted here, unlike the seek and transfer-mode flags
        // above.
        destroyObjectSupported = "true".equalsIgnoreCase (values
                .get (IS_SUPPORTED_DESTROY_OBJECT));
        
        writeStatus = values.get (WRITE_STATUS);

        // Stored so writeToParcel can carry them; both are also passed as arguments to the
        // resource parse below.
        this.remoteDeviceConnected = remoteDeviceConnected;
        this.vdms = vdms;
        
		// Set resources.
		resources = DlnaResource.parseResourcesAt(this.didlXml, this.indexInXml, this.upnpClass, remoteDeviceConnected, vdms);
		
		// Depending on the list size and whether any resource is a local file, this may overwrite
		// the map-derived technical fields with those of the first resource; see
		// sortAndApplyResources.
		sortAndApplyResources();
	}

    /**
     * Creates a MediaItem from a DIDL-Lite document.
     * @param didlXml        DIDL-Lite document of the item.
     * @param resourceUrl    URL of the resource.
     * @param deviceUdn      Sender device UDN
     * @param index          Index of the item.
     * @param sortResources  Whether to sort the resources before applying the first one.
     */
    public MediaItem(String didlXml, String resourceUrl, String deviceUdn, int index, boolean sortResources) {
        // The string is parsed once and the same Document serves every lookup below.
        Document document = DidlXmlParser.parseDocument(didlXml);
        this.didlXml = didlXml;
        this.resourceUrl = resourceUrl;
        this.deviceUdn = deviceUdn;
        // parentID and id are requested through the third argument of findItemValue, while element
        // values such as dc:title go through the second.
        parentId = DidlXmlParser.findItemValue(document, null, PARENT_ID);
        album = DidlXmlParser.findItemValue(document, ALBUM, null);
        artist = DidlXmlParser.findItemValue(document, ARTIST, null);
        channelName = DidlXmlParser.findItemValue(document, CHANNEL_NAME, null);
        channelNr = DidlXmlParser.findItemValue(document, CHANNEL_NUMBER, null);
        creator = DidlXmlParser.findItemValue(document, DC_CREATOR, null);
        date = DidlXmlParser.findItemValue(document, DATE, null);
        description = DidlXmlParser.findItemValue(document, DESCRIPTION, null);
        longDescription = DidlXmlParser.findItemValue(document, LONG_DESCRIPTION, null);
        genre = DidlXmlParser.findItemValue(document, GENRE, null);
        objectId = DidlXmlParser.findItemValue(document, null, ID);
        this.index = index;
        // Fixed at zero, so resources are gathered from the first child element of the document
        // root at the end of this constructor.
        indexInXml = 0;
        thumbnailMimetype = null;
        thumbnailUrl = null;
        title = DidlXmlParser.findItemValue(document, DC_TITLE, null);
        objectType = DidlXmlParser.findItemValue(document, OBJECT_TYPE, null);
        // There is no withRating override on this path, so a rating is kept only for CATV and
        // SPTV-CS object types.
        if (hasCatvType() || hasSptvCsType()) {
            rating = parseHexIntegerOrNull(DidlXmlParser.findItemValue(document, UPNP_RATING, null));
        }
        chapterInfo = DidlXmlParser.findItemValue(document, CHAPTER_INFO, null);
        chapterList = DidlXmlParser.findItemValue(document, CHAPTER_LIST, null);
        upnpClass = DidlXmlParser.findItemValue(document, UPNP_CLASS, null);
        // Values this path does not read are set to false here; applyFirstResource may still
        // overwrite the transfer and seek flags from the first resource.
        remoteDeviceConnected = false;
        availableConnectionStalling = false;
        supportedByteSeek = false;
        supportedTimeSeek = false;
        transferModeStreaming = false;
        transferModeInteractive = false;
        transferModeBackground = false;
        // The resourceUrl passed in is handed to collectResourcesFromElement as well as stored.
        resources = DlnaResource.collectResourcesFromElement(DidlXmlParser.getChildElement(document.getDocumentElement(), indexInXml), upnpClass, this.resourceUrl);
        // With sorting, the first resource is applied only if the list has fewer than two entries
        // or contains a local file; without sorting it is applied directly.
        if (sortResources) {
            sortAndApplyResources();
            return;
        }
        applyFirstResource();
    }
    
    /**
     * Apply the first resource to our fields directly.
     * After the resources have been sorted, the first resource has the highest priority.
     */
    private void applyFirstResource() {
        // Nothing is applied when the list is null or empty, or while resourceUrl is null, so an
        // item whose resourceUrl was never set keeps its own technical fields.
        if (resources == null || resources.size() == 0 || this.resourceUrl == null) {
            return;
        }
        
        // The loop ends after its first pass, so only the resource at index zero is read.
        for (final DlnaResource resource : resources) {
            resourceUrl = resource.getUri();
            resourceMimetype = resource.getMimeType();
            resolution = resource.getResolution();
            contentFormat = resource.getContentFormatValue();
            size = resource.getSize();
            duration = resource.getDuration();
            bitrate = resource.getBitrate();
            sampleFrequency = resource.getSampleFrequency();
            nrAudioChannels = resource.getAudioChannels();
            protocol = resource.getProtocol();
            network = resource.getNetwork();
            cleartextSize = resource.getCleartextSize();
				
            // The resource's profile info becomes additionalInfo, which isOwnerProtected later
            // inspects.
            additionalInfo = resource.getProfileInfo();
            
            // The six flags are filled from the resource getters in this exact pairing, which
            // copyFromResource repeats; changing one mapping means changing both.
            availableConnectionStalling = resource.getPlayable();
            supportedByteSeek = resource.getRecordable();
            supportedTimeSeek = resource.getMultiplex();
            transferModeStreaming = resource.getStreamable();
            transferModeInteractive = resource.getSeekable();
            transferModeBackground = resource.getTranscodable();
            
            colorDepth = resource.getColorDepth();
            
            break;
        }
    }
	
	/**
	 * Sort the resource list if it contains flagged resources and apply the first resource.
	 */
	private void sortAndApplyResources() {
	    // With zero or one resource there is nothing to reorder, so the head is applied at once.
	    if (resources == null || resources.size() < 2) {
	        applyFirstResource();
	        return;
	    }
	    // If no resource is a local file, neither the list order nor the item's fields are
	    // touched.
	    if (!hasFlaggedResource()) {
	       return;
	    }
	    
	    // Collections.sort is stable, so local-file resources move to the front keeping their
	    // relative order, and likewise among the rest. Example: [remote A, local B, remote C]
	    // becomes [local B, remote A, remote C], and B is applied.
	    Collections.sort(resources, new FlaggedFirstComparator());
	    applyFirstResource();
	}
	
    /**
     * Orders local-file resources before others and null entries after everything; equal objects
     * and pairs with the same local state compare as equal, which leaves their order to the stable
     * sort.
     */
    private class FlaggedFirstComparator implements Comparator<DlnaResource>
    {
        private static final int GREATER = 1;
        private static final int LESS = -1;

        private static final int EQUAL = 0;

        @Override
        public int compare(DlnaResource r1, DlnaResource r2)
        {
            if (r1 == null && r2 == null) return EQUAL;
            if (r1 == null)         return GREATER;
            if (r2 == null)         return LESS;
            if (r1.equals(r2))      return EQUAL;
            
            final boolean local1 = r1.isLocalFile();
            final boolean local2 = r2.isLocalFile();
            if (local1 == local2) return EQUAL;
            return (local1 ? LESS : GREATER);
        }
    }

    /**
     * Orders resources with an encrypted mime type after the rest and nulls last; download-data
     * resources count as not encrypted here.
     */
    private class EncryptedLastComparator implements Comparator<DlnaResource>
    {
        private static final int GREATER = 1;
        private static final int LESS = -1;

        private static final int EQUAL = 0;

        @Override
        public int compare(DlnaResource r1, DlnaResource r2)
        {
            if (r1 == null && r2 == null) return EQUAL;
            if (r1 == null)         return GREATER;
            if (r2 == null)         return LESS;
            if (r1.equals(r2))      return EQUAL;
            
            final boolean enc1 = isEncryptedMime(r1.getMimeType());
            final boolean enc2 = isEncryptedMime(r2.getMimeType());
            if (enc1 == enc2) return EQUAL;
            return (enc1 ? GREATER : LESS);
        }
    }
    
    /**
     * Orders resources whose mime type is exactly the download-data type ahead of the rest, with
     * nulls last.
     */
    private class DownloadDataFirstComparator implements Comparator<DlnaResource>
    {
        private static final int GREATER = 1;
        private static final int LESS = -1;

        private static final int EQUAL = 0;

        @Override
        public int compare(DlnaResource r1, DlnaResource r2)
        {
            if (r1 == null && r2 == null) return EQUAL;
            if (r1 == null)         return GREATER;
            if (r2 == null)         return LESS;
            if (r1.equals(r2))      return EQUAL;
            
            final boolean dl1 = isDownloadDataMime(r1.getMimeType());
            final boolean dl2 = isDownloadDataMime(r2.getMimeType());
            if (dl1 == dl2) return EQUAL;
            return (dl1 ? LESS : GREATER);
        }
    }

    /**
     * True as soon as one resource reports isLocalFile; a null or empty list gives false.
     */
    private boolean hasFlaggedResource() {
        if (resources == null || resources.size() <= 0) {
            return false;
        }
        
        for (final DlnaResource r : resources) {
            if (r.isLocalFile()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Decimal parse with optional sign; null, empty, non-numeric or out-of-range input gives null.
     * Example: "-5" gives -5 and "3000000000" gives null.
     */
    private static Integer parseIntegerOrNull(String integer) {
        if (integer == null)
            return null;
        try {
            return Integer.parseInt(integer);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Same rules as parseIntegerOrNull but with the long range, so "3000000000" parses while
     * "12.5" gives null.
     */
    private static Long parseLongOrNull(String integer) {
        if (integer == null)
            return null;
        try {
            return Long.parseLong(integer);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Reads a hexadecimal integer with or without a 0x or 0X prefix; null, empty or unparseable
     * input returns null.
     */
    private static Integer parseHexIntegerOrNull(String integer) {
        Integer res = null;
        
        try {
            if (integer == null) {
                return res;
            }
            
            if (integer.equals("")) {
                return res;
            }
            
            // Prefixed values go through Integer.decode, which understands the prefix: "0x1F"
            // gives 31.
            if (integer.startsWith("0X") || integer.startsWith("0x")) {
                res = Integer.decode(integer);
            } else {
                // Unprefixed values are parsed in radix 16: "1F" gives 31, "-1F" gives -31, and
                // "FFFFFFFF" exceeds the int range, throws, and ends up null.
                res = Integer.parseInt(integer, 16);
            }
            
        } catch (NumberFormatException e) {
            res = null;
        }
        
        return res;
    }
    
    /** Trims value of the given key, and returns true if it is either "1" or "true" */
    private static boolean parseBooleanFlag(Map<String, String> values, String key) {
        // The key must be present in the map, since trim() is called directly on the looked-up
        // value. Only "1" and lowercase "true" count, so "TRUE" gives false.
        final String raw = values.get(key).trim();
        return raw.equals("1") || raw.equals("true");
    }
    
    /**
     * Checks whether the given mimeType is an encrypted type other than download data.
     * @return true it is encrypted.
     */
    private boolean isEncryptedMime(String mimeType)
    {
        // A substring match, so the encrypted marker is found even inside a longer type string
        // with parameters; the download-data type is excluded by exact comparison and handled by
        // isDownloadDataMime instead.
        if (mimeType == null) return false;
        return mimeType.contains("application/x-dixim-encrypted")
            && !mimeType.equals("application/x-dixim-encrypted-dl-data");
    }
    
    private boolean isDownloadDataMime(String mimeType)
    {
        // Exact comparison, so a download-data type followed by extra parameters is not recognised
        // here.
        if (mimeType == null) return false;
        return (mimeType.equals("application/x-dixim-encrypted-dl-data")
            );
    }
    
    /**
     * Create bundle based media item. Mainly used to transfer data through intent.
     * @param bundle    Bundle container.
     */
    public MediaItem(Bundle bundle) {
        // Keys are fixed literals and several differ from the constants above, for example
        // "class", "title" and "objectId", so a Bundle built for this constructor must use these
        // exact names.
        resourceUrl = bundle.getString("resourceUrl");
        deviceUdn = bundle.getString("deviceUdn");
        parentId = bundle.getString("parentId");
        additionalInfo = bundle.getString("additional_info");
        album = bundle.getString("album");
        artist = bundle.getString("artist");
        // getInt with -1 as default turns a missing entry into -1 rather than null, so bitrate,
        // nrAudioChannels, sampleFrequency, index, indexInXml and rating are never null on this
        // path.
        bitrate = bundle.getInt("bitrate", -1);
        upnpClass = bundle.getString("class");
        channelName = bundle.getString("channelName");
        channelNr = bundle.getString("channelNr");
        scheduledStartTime = bundle.getString("scheduledStartTime");
        scheduledEndTime = bundle.getString("scheduledEndTime");
        // These calls have no explicit default, so a missing entry gives 0.
        cleartextSize = bundle.getLong("cleartextSize");
        colorDepth = bundle.getInt("colorDepth");
        contentFormat = bundle.getString("contentFormat");
        creator = bundle.getString("creator");
        date = bundle.getString("date");
        description = bundle.getString("description");
        didlXml = bundle.getString("didlXml");
        duration = bundle.getString("duration");
        genre = bundle.getString("genre");
        index = bundle.getInt("index", -1);
        indexInXml = bundle.getInt("indexInXml", -1);
        availableConnectionStalling = bundle.getBoolean("isAvailableConnectionStalling", false);
        supportedByteSeek = bundle.getBoolean("isSupportedByteSeek", false);
        supportedTimeSeek = bundle.getBoolean("isSupportedTimeSeek", false);
        network = bundle.getString("network");
        nrAudioChannels = bundle.getInt("nrAudioChannels", -1);
        objectId = bundle.getString("objectId");
        resourceMimetype = bundle.getString("resourceMimetype");        
        resolution = bundle.getString("resolution");
        protocol = bundle.getString("protocol");
        sampleFrequency = bundle.getInt("sampleFrequency", -1);
        size = bundle.getLong("size");
        thumbnailMimetype = bundle.getString("thumbnail_mimetype");
        thumbnailUrl = bundle.getString("thumbnail_url");
        title = bundle.getString("title");
        transferModeStreaming = bundle.getBoolean("isSupportedTransferModeStreaming", false);
        transferModeInteractive = bundle.getBoolean("isSupportedTransferModeInteractive", false);
        transferModeBackground = bundle.getBoolean("isSupportedTransferModeBackground", false);
        // Although -1 is stored when the entry is absent, getRating still returns null unless
        // objectType is a CATV or SPTV-CS type.
        rating = bundle.getInt("rating", -1);
        objectType = bundle.getString("arib:objectType");
        chapterInfo = bundle.getString("av:chapterInfo");
        chapterList = bundle.getString("shp:chapterList");
        avCogCount = bundle.getString("av:COGCount");
        regzaCopyCount = bundle.getString("regza:copycount");
        shpCcnum = bundle.getString("shp:ccnum");
        pxnCopyCount = bundle.getString("pxn:CopyCount");
        pxnIppltvEnable = bundle.getBoolean("pxn:ippltvEnable");
        childCount = bundle.getString("childCount");
        refId = bundle.getString("refID");
        restricted = bundle.getBoolean("restricted", false);
        destroyObjectSupported = bundle.getBoolean("isSupportedDestroyObject", false);
        writeStatus = bundle.getString("upnp:writeStatus");
        remoteDeviceConnected = bundle.getBoolean("isRemoteDeviceConnected", false);
        // Both flags are read before the resource parse below, which takes them as arguments in
        // normal mode.
        vdms = bundle.getBoolean("isVdms", false);

        // Parse resources.
        if ("MoveContentsFileUDN".equals(deviceUdn)) {
        	// Item of the move contents file.
			resources = DlnaResource.parseDocumentResources(didlXml, upnpClass, resourceUrl);
        } else {
        	// Normal mode.
        	resources = DlnaResource.parseResourcesAt(didlXml, indexInXml, upnpClass, remoteDeviceConnected, vdms);
        }
        
        // As in the browse constructor, this may overwrite the technical fields just read from the
        // Bundle with those of the first resource.
        sortAndApplyResources();
    }

    /**
     * Creates and returns a copy of this object.
     * @return Cloned object
     */
    @Override
    public MediaItem clone () {
        // super.clone copies every field by reference; only the resource list is replaced below.
        MediaItem copy;
        try {
            copy = (MediaItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // should never happen
        }
        
        // Create a copy of the resource list.
        copy.resources = this.resources == null ? null : new ArrayList<DlnaResource>(this.resources);
        
        // The copied list holds the same DlnaResource objects, so sorting the copy leaves this
        // item's order alone, but refreshResources on either item calls decodeProtectedFields on
        // objects both share.
        return copy;
    }
    
    public void copyFromResource(DlnaResource res) {
        // Copies the given resource's properties into the item's technical fields with the same
        // pairing as applyFirstResource, but leaves the resource list and its order unchanged; res
        // must not be null.
        resourceUrl = res.getUri();
        resourceMimetype = res.getMimeType();
        resolution = res.getResolution();
        contentFormat = res.getContentFormatValue();
        size = res.getSize();
        duration = res.getDuration();
        bitrate = res.getBitrate();
        sampleFrequency = res.getSampleFrequency();
        nrAudioChannels = res.getAudioChannels();
        protocol = res.getProtocol();
        network = res.getNetwork();
        cleartextSize = res.getCleartextSize();
            
        additionalInfo = res.getProfileInfo();
        
        availableConnectionStalling = res.getPlayable();
        supportedByteSeek = res.getRecordable();
        supportedTimeSeek = res.getMultiplex();
        transferModeStreaming = res.getStreamable();
        transferModeInteractive = res.getSeekable();
        transferModeBackground = res.getTranscodable();
        
        colorDepth = res.getColorDepth();
    }
    
    /****************************** Static API ************************************/

    public static boolean isCatvType(String objectType) {
        // Case-sensitive exact match against four codes; null and any other string give false.
        if (objectType == null) return false;
        
        if (objectType.equals("CATV_JC")) return true;
        if (objectType.equals("CATV_JA")) return true;
        if (objectType.equals("CATV_JB")) return true;
        if (objectType.equals("CATV_CB")) return true;
        
        return false;
    }
    
    public static boolean isSptvCsType(String objectType) {
        if (objectType == null) return false;
        
        // Only the exact string "SPTV_CS" matches.
        if (objectType.equals("SPTV_CS")) return true;
        
        return false;
    }
    
    public static MediaItem create(String upnpClass, Long cleartextSize, String objectId, String title) {
        // Builds a minimal item with four fields; everything else keeps its default and resources
        // stays null, so containsResource and hasMarkedResource return false for it.
        return new MediaItem(upnpClass, cleartextSize, objectId, title);
    }
    
    /****************************** Instance API ************************************/
    
    private MediaItem(String upnpClass, Long cleartextSize, String objectId, String title) {
        this.upnpClass = upnpClass;
        this.cleartextSize = cleartextSize;
        this.objectId = objectId;
        this.title = title;
    }
    
    /**
     * Moves encrypted resources to the end of the list. If no resource has an encrypted mime-type, the list
     * won't be sorted.
     */
    private boolean sortEncryptedLast() {
        // Requires a non-null list. Scans for the first encrypted resource, skipping null entries
        // and null mime types, then sorts the whole list once and returns true; with no encrypted
        // resource the order is left as is and false is returned.
        for (final DlnaResource r : resources) {
            if (r == null) continue;
            if (r.getMimeType() == null) continue;
            if (isEncryptedMime(r.getMimeType())) {
                // Example: [encrypted E, plain P1, plain P2] becomes [P1, P2, E].
                Collections.sort(resources, new EncryptedLastComparator());
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Put download data resources to top.
     */
    private boolean sortDownloadDataFirst() {
        // Same scan-then-sort pattern as sortEncryptedLast, triggered by the first download-data
        // resource.
        for (final DlnaResource r : resources) {
            if (r == null) continue;
            if (r.getMimeType() == null) continue;
            if (isDownloadDataMime(r.getMimeType())) {
                Collections.sort(resources, new DownloadDataFirstComparator());
                return true;
            }
        }
        
        return false;
    }

    /**
     * Sorts the resources and applies the first one. Download data and encrypted resources take precedence over
     * the given comparator.
     */
    public void sortResources(Comparator<DlnaResource> comparator) {
        // With fewer than two resources no comparator is consulted and the head is applied
        // directly.
        if (resources == null || resources.size() < 2) {
            applyFirstResource();
            return;
        }
        // Short-circuit order matters: if a download-data resource exists only that sort runs;
        // else if an encrypted resource exists only the encrypted-last sort runs; the caller's
        // comparator is used only when neither kind is present. Example: [encrypted E, plain P]
        // ends as [P, E] whatever the comparator says.
        if (!sortDownloadDataFirst() && !sortEncryptedLast()) {
            Collections.sort(resources, comparator);
        }
        // Re-applies the head so the item's fields follow the new order.
        applyFirstResource();
    }

    /**
     * Refreshes every resource and applies the first one again.
     */
    public void refreshResources() {
        // Requires a non-null list. Each resource is decoded in place and the same objects go back
        // in the same order, so the list object callers got from getResources stays the one in
        // use.
        List<DlnaResource> list = new ArrayList<>();
        for (DlnaResource resource : resources) {
            resource.decodeProtectedFields();
            list.add(resource);
        }
        resources.clear();
        resources.addAll(list);
        // Re-applying makes the item's fields show the decoded values of the first resource.
        applyFirstResource();
    }

    /**
     * Returns whether a resource with the same URI is already in the list.
     */
    public boolean containsResource(DlnaResource resource) {
        // Matching is by URI string only, so two different resource objects with the same URI
        // count as the same; null input or a null URI gives false.
        if (resources == null || resources.size() <= 0 || resource == null || resource.getUri() == null) {
            return false;
        }
        for (DlnaResource r : resources) {
            if (resource.getUri().equals(r.getUri())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through getResources, so a null list gives false; the first marked resource ends the
     * scan.
     */
    public boolean hasMarkedResource() {
        if (getResources() == null) return false;
        for (DlnaResource resource : getResources()) {
            if (resource.isMarked()) {
                return true;
            }
        }
        return false;
    }
    
    /****************************** Instance Getters/Setters ************************************/

    /**
     * Return the resources associated with this MediaItem.
     * @return {@link DlnaResource} data.
     */
    public List<DlnaResource> getResources() {
        // The list itself, not a copy: changes made through it affect what applyFirstResource
        // reads and what writeToParcel writes.
        return resources;
    }

    /**
     * Get DIDL string of the item.
     * @return String in DIDL format.
     */
    public String getDidlXml() {
        return didlXml;
    }

    /**
     * Items are destroyable.
     * @return true if supported.
     */
    public boolean isDestroyObjectSupported() {
        return destroyObjectSupported;
    }

    /**
     * Returns if this item is an image item.
     * @return true if it is.
     */
    public boolean isImageItem() {
        // A prefix test on upnp:class, so subclasses such as "object.item.imageItem.photo" also
        // count; a null class gives false.
        if (getUpnpClass() == null) return false;
        return getUpnpClass().startsWith("object.item.imageItem");
    }
    
    /**
     * Returns if this item is an audio item.
     * @return true if it is.
     */
    public boolean isAudioItem() {
        if (getUpnpClass() == null) return false;
        return getUpnpClass().startsWith("object.item.audioItem");
    }

    /**
     * Returns if this item shows a video.
     * @return if item represents a video file.
     */
    public boolean isVideoItem() {
        if (getUpnpClass() == null) return false;
        return getUpnpClass().startsWith("object.item.videoItem");
    }
    
    /**
     * Return if this item represents a broadcasting
     * @return true if it is.
     */
    public boolean isBroadcastVideo() {
        if (getUpnpClass() == null) return false;
        // Narrower than isVideoItem: every broadcast video also satisfies isVideoItem, but not the
        // other way round.
        return getUpnpClass().startsWith("object.item.videoItem.videoBroadcast");
    }
    
    /**
     * Return if item is a container.
     * @return true of it is.
     */
    public boolean isContainer() {
        if (getUpnpClass() == null) return false;
        // A prefix test, so every class starting with "object.container" counts, including its
        // subclasses.
        return getUpnpClass().startsWith("object.container");
    }

    /**
     * Return if the ARIB object type is a CATV type.
     * @return true if it is.
     */
    public boolean hasCatvType() {
        return isCatvType(objectType);
    }
    
    public boolean hasSptvCsType() {
        return isSptvCsType(objectType);
    }
    
    /**
     * Get the CATV/SPTV-CS rating of the media item.
     * @return rating if valid, null otherwise.
     */
    public Integer getRating() {
        // Ignore rating if the objectType is not defined.
        if (objectType == null) return null;
        
        // Ignore rating if the objectType is neither SPTV-CS nor CATV.
        if (!hasSptvCsType() && !hasCatvType()) return null;
        
        // Example: with objectType "SPTV_CS" and rating 10 this returns 10; with an objectType
        // outside the CATV and SPTV-CS codes it returns null even after setRating(5).
        return rating;
    }

    /**
     * Stores the value unfiltered; getRating applies the object-type check on each read.
     */
    public void setRating(Integer rating) {
        this.rating = rating;
    }
    
    /**
     * Get the title of the media item.
     * @return  Title of the media item.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Returns whether the remote device is connected.
     */
    public boolean isRemoteDeviceConnected() {
    	// Set at construction, from a Bundle or from a Parcel; the DIDL constructor sets it to
    	// false.
    	return remoteDeviceConnected;
    }

    public boolean isVdms() {
        return vdms;
    }

    /**
     * Returns the SHP chapter list.
     * @return The chapter list.
     */
    public String getChapterList() {
        return chapterList;
    }

    /**
     * Returns the chapter info.
     * @return The chapter info.
     */
    public String getChapterInfo() {
        return chapterInfo;
    }

    /**
     * Returns the duration of the media item.
     * @return  String representation of the item's duration.
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Returns the parsed duration, 0 if no duration is set.
     */
    public int getParsedDuration() {
        String duration = this.duration;
        // No duration gives 0. Otherwise TimeUtil decides how the string is converted.
        if (duration == null) {
            return 0;
        }
        return TimeUtil.parseDurationMillis(duration);
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Zero for items built from a DIDL string, -1 from a Bundle lacking the entry, and null for
     * items made by create.
     */
    public Integer getIndexInXml() {
        return indexInXml;
    }

    /**
     * -1 when a Bundle lacks the entry and null for items made by create.
     */
    public Integer getIndex() {
        return index;
    }

    public boolean isAvailableConnectionStalling() {
        return availableConnectionStalling;
    }

    public boolean isSupportedByteSeek() {
        return supportedByteSeek;
    }

    public boolean isSupportedTimeSeek() {
        return supportedTimeSeek;
    }

    /**
     * isOwnerProtected reads this value; the next applyFirstResource replaces it with the first
     * resource's profile info.
     */
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setCleartextSize(Long cleartextSize) {
        this.cleartextSize = cleartextSize;
    }

    public boolean isTransferModeBackground() {
        return transferModeBackground;
    }

    /**
     * Like the other technical setters, this value may be overwritten when a later sortResources,
     * refreshResources or copyFromResource applies a resource.
     */
    public void setTransferModeBackground(boolean transferModeBackground) {
        this.transferModeBackground = transferModeBackground;
    }

    public boolean isTransferModeInteractive() {
        return transferModeInteractive;
    }

    public void setTransferModeInteractive(boolean transferModeInteractive) {
        this.transferModeInteractive = transferModeInteractive;
    }

    public boolean isTransferModeStreaming() {
        return transferModeStreaming;
    }

    public void setTransferModeStreaming(boolean transferModeStreaming) {
        this.transferModeStreaming = transferModeStreaming;
    }

    /**
     * Returns the content format without its parameters.
     */
    public String getContentFormatMimeType() {
        // contentFormat may come from the browse map or from the applied resource; removing the
        // parameters is left to DlnaUtils.stripParams.
        return DlnaUtils.stripParams(getContentFormat());
    }

    public String getNetwork() {
        return network;
    }

    public void setResourceMimetype(String resourceMimetype) {
        this.resourceMimetype = resourceMimetype;
    }

    public Integer getNrAudioChannels() {
        return nrAudioChannels;
    }

    /**
     * applyFirstResource does nothing while resourceUrl is null, so setting this also decides
     * whether later sortResources or refreshResources calls copy a resource into the item.
     */
    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPxnCopyCount() {
        return pxnCopyCount;
    }

    public String getRefId() {
        return refId;
    }

    public String getRegzaCopyCount() {
        return regzaCopyCount;
    }

    public String getResolution() {
        return resolution;
    }

    public String getResourceMimetype() {
        return resourceMimetype;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public Integer getSampleFrequency() {
        return sampleFrequency;
    }

    public String getScheduledEndTime() {
        return scheduledEndTime;
    }

    public String getScheduledStartTime() {
        return scheduledStartTime;
    }

    /**
     * Raw text of a copy count written in hexadecimal; getCopyCountFor converts it with
     * parseHexIntegerOrNull, so "0A" means 10.
     */
    public String getCcNum() {
        return shpCcnum;
    }

    public Long getSize() {
        return size;
    }

    public String getThumbnailMimetype() {
        return thumbnailMimetype;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAlbum() {
        return album;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * In the Bundle constructor the value "MoveContentsFileUDN" switches resource parsing to
     * parseDocumentResources.
     */
    public String getDeviceUdn() {
        return deviceUdn;
    }

    public String getArtist() {
        return artist;
    }

    public String getUpnpClass() {
        return upnpClass;
    }

    public String getAvCogCount() {
        return avCogCount;
    }

    public String getWriteStatus() {
        return writeStatus;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelNr() {
        return channelNr;
    }

    /**
     * Kept as text exactly as received; nothing here converts it to a number.
     */
    public String getChildCount() {
        return childCount;
    }

    public Long getCleartextSize() {
        return cleartextSize;
    }

    public Integer getColorDepth() {
        return colorDepth;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Holds the browse map value or, after an apply, the first resource's content format value.
     */
    public String getContentFormat() {
        return contentFormat;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public String getCreator() {
        return creator;
    }
    
    /**
     * Return the copy count for the given resource URL.
     * @return copy count, -1 if copying is unlimited, -2 if nothing found.
     */
    public int getCopyCountFor(String sourceResourceUrl) {
        // Walks the resources in list order and decides on the first whose profile info is
        // copy-free (-1) or copy-controlled; resources matching neither are skipped, and if none
        // matches the result is -2. The list must be non-null.
        for (final DlnaResource resource : getResources()) {
            if (DlnaUtils.isCopyFreeProfile(resource.getProfileInfo())) {
                return -1;
            } else if (DlnaUtils.isCopyControlledProfile(resource.getProfileInfo())) {
                try {
                    // For a copy-controlled resource the item-level values are tried in a fixed
                    // order, avCogCount, pxnCopyCount, regzaCopyCount, each as a decimal, and the
                    // first non-null one decides. Example: avCogCount null and pxnCopyCount "3"
                    // gives 3.
                    final String avCogCount = this.getAvCogCount();
                    if (avCogCount != null) {
                        return Integer.parseInt(avCogCount);
                    }
                    final String pxnCopyCount = this.getPxnCopyCount();
                    if (pxnCopyCount != null) {
                        // The literal "CF" is treated as unlimited copying and returns -1 before
                        // any number parse.
                        if (pxnCopyCount.equals("CF")) {
                            // allow copy
                            return -1;
                        }
                        return Integer.parseInt(pxnCopyCount);
                    }
                    final String regzaCopyCount = this.getRegzaCopyCount();
                    if (regzaCopyCount != null) {
                        return Integer.parseInt(regzaCopyCount);
                    }
                } catch (final NumberFormatException e) {
                    // A non-decimal value in whichever field decided returns -1, the same as
                    // unlimited, and later fields are not tried. Example: avCogCount "abc" gives
                    // -1 even if regzaCopyCount is "2".
                    return -1;
                }
                
                // Reached only when all three decimal fields are null. shpCcnum is hexadecimal, so
                // "0A" gives 10, and an unparseable value gives -1.
                final String ccnumString = this.getCcNum();
                if (ccnumString != null) {
                    final Integer ccnumInt = parseHexIntegerOrNull(ccnumString);
                    if (ccnumInt == null) {
                        return -1;
                    }
                    return ccnumInt;
                }
                
                // If no vendor specific data available, check if resource has a copy count found in allowedUse.
                for (final DlnaResource res : getResources()) {
                    // Only resources whose URI equals sourceResourceUrl are examined, so that
                    // argument must be non-null once this loop is reached; resources without
                    // allowedUse are skipped.
                    if (sourceResourceUrl.equals(res.getUri())) {
                        String allowedUse = res.getAllowedUse();
                        if (allowedUse == null) continue;
                        
                        // Example: allowedUse "COPY:3,MOVE:1" finds "COPY:" at 0, skips its five
                        // characters to "3,MOVE:1", cuts at the comma and returns 3. An
                        // unparseable count such as "COPY:x" falls through to the MOVE check.
                        int pos = allowedUse.indexOf("COPY:");
                        if (pos >= 0) {
                            pos += 5;
                            String countStr = allowedUse.substring(pos);
                            int comma = countStr.indexOf(",");
                            final Integer copyCount = parseIntegerOrNull(comma >= 0 ? countStr.substring(0, comma) : countStr);
                            if (copyCount != null) {
                                return copyCount;
                            }
                        }
                        // indexOf gives -1 when "MOVE:" is absent, which becomes 4 after adding
                        // five and fails the test below. Example: "MOVE:2" gives position 5, the
                        // text "2", and a result of 2.
                        pos = allowedUse.indexOf("MOVE:") + 5;
                        if (pos >= 5 && pos < allowedUse.length()) {
                            // Only when MOVE: is present and not on the end
                            String countStr = allowedUse.substring(pos);
                            int comma = countStr.indexOf(",");
                            final Integer moveCount = parseIntegerOrNull(comma >= 0 ? countStr.substring(0, comma) : countStr);
                            if (moveCount != null) {
                                return moveCount;
                            }
                        }
                    }
                }
                
                // No count was found for the copy-controlled resource, so -2 is returned without
                // looking at later resources.
                return -2;
            }
        }
        // Also -2 when the list is empty or no resource has a copy-free or copy-controlled
        // profile.
        return -2;
    }
    
    /**
     * Returns true if content is protected via DTCP-IP 1.
     * @return true if resource is protected via DTCP-IP 1.
     */
    public boolean isDtcp1Protected() {
        // Requires the ";" right after the type, so a bare "application/x-dtcp1" with no
        // parameters returns false.
        return contentFormat != null && contentFormat.startsWith("application/x-dtcp1;");
    }
    
    /**
     * Returns if the referenced resource is owner protected.
     * @return true if protected.
     */
    public boolean isOwnerProtected() {
        // The null check means DlnaUtils.isOwnerProtected is never called with null.
        if (additionalInfo == null) {
            return false; 
        }
        
        return DlnaUtils.isOwnerProtected(additionalInfo);
    }

    /**
     * Returns if resource is IPPLTV enabled.
     * @return true if it is.
     */
    public boolean isIppltvEnabled() {
        return pxnIppltvEnable;
    }
    
    /****************************** Parcelable implementation ************************************/
    
    /**
     * Parcel based constructor.
     * @param parcel Parcel written by {@link #writeToParcel(Parcel, int)}.
     */
    protected MediaItem(Parcel parcel) {
        // Reads every value in exactly the order writeToParcel writes them; a field added to one
        // method must be added at the same position in the other, or every later value shifts.
        resourceUrl = parcel.readString();
        deviceUdn = parcel.readString();
        parentId = parcel.readString();
        additionalInfo = parcel.readString();
        album = parcel.readString();
        artist = parcel.readString();
        // readValue returns null where writeValue wrote null, so boxed numbers keep their absent
        // state across the parcel.
        bitrate = (Integer) parcel.readValue(Integer.class.getClassLoader());
        upnpClass = parcel.readString();
        channelName = parcel.readString();
        channelNr = parcel.readString();
        scheduledStartTime = parcel.readString();
        scheduledEndTime = parcel.readString();
        cleartextSize = (Long) parcel.readValue(Integer.class.getClassLoader());
        colorDepth = (Integer) parcel.readValue(Integer.class.getClassLoader());
        contentFormat = parcel.readString();
        creator = parcel.readString();
        date = parcel.readString();
        description = parcel.readString();
        longDescription = parcel.readString();
        didlXml = parcel.readString();
        duration = parcel.readString();
        genre = parcel.readString();
        index = (Integer) parcel.readValue(Integer.class.getClassLoader());
        indexInXml = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // Each boolean travels as a one-element array, so the array given to readBooleanArray has
        // length one to match what writeToParcel writes.
        boolean[] tmpBoolArr = {false};
        parcel.readBooleanArray(tmpBoolArr);
        availableConnectionStalling = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        supportedByteSeek = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        supportedTimeSeek = tmpBoolArr[0];
        network = parcel.readString();
        nrAudioChannels = (Integer) parcel.readValue(Integer.class.getClassLoader());
        objectId = parcel.readString();
        refId = parcel.readString();
        resourceMimetype = parcel.readString();
        resolution = parcel.readString();
        protocol = parcel.readString();
        sampleFrequency = (Integer) parcel.readValue(Integer.class.getClassLoader());
        size = (Long) parcel.readValue(Integer.class.getClassLoader());
        thumbnailMimetype = parcel.readString();
        thumbnailUrl = parcel.readString();
        title = parcel.readString();
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        transferModeStreaming = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        transferModeInteractive = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        transferModeBackground = tmpBoolArr[0];
        rating = (Integer) parcel.readValue(Integer.class.getClassLoader());
        objectType = parcel.readString();
        chapterInfo = parcel.readString();
        chapterList = parcel.readString();
        avCogCount = parcel.readString();
        regzaCopyCount = parcel.readString();
        shpCcnum = parcel.readString();
        pxnCopyCount = parcel.readString();
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        remoteDeviceConnected = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        vdms = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        restricted = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        destroyObjectSupported = tmpBoolArr[0];
        tmpBoolArr[0] = false;
        parcel.readBooleanArray(tmpBoolArr);
        pxnIppltvEnable = tmpBoolArr[0];
        writeStatus = parcel.readString();
        childCount = parcel.readString();
        // Resources are restored from the parcel itself rather than re-parsed from didlXml, and no
        // apply step runs, so the technical fields stay exactly as written.
        resources = new ArrayList<DlnaResource>();
		parcel.readTypedList(resources, DlnaResource.CREATOR);
    }    

    @Override
    public int describeContents() {
        // No file descriptors are written, so zero is returned.
        return 0;
    }
    
    /**
     * Pack members in a parcel as required.
     * @param dest  Target object.
     * @param flags Additional flags (ignored)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the layout the Parcel constructor reads back.
        dest.writeString(resourceUrl);
        dest.writeString(deviceUdn);
        dest.writeString(parentId);
        dest.writeString(additionalInfo);
        dest.writeString(album);
        dest.writeString(artist);
        // writeValue is used for the boxed numbers so that null survives; a primitive write could
        // not represent a null value.
        dest.writeValue(bitrate);
        dest.writeString(upnpClass);
        dest.writeString(channelName);
        dest.writeString(channelNr);
        dest.writeString(scheduledStartTime);
        dest.writeString(scheduledEndTime);
        dest.writeValue(cleartextSize);
        dest.writeValue(colorDepth);
        dest.writeString(contentFormat);
        dest.writeString(creator);
        dest.writeString(date);
        dest.writeString(description);
        dest.writeString(longDescription);
        dest.writeString(didlXml);
        dest.writeString(duration);
        dest.writeString(genre);
        dest.writeValue(index);
        dest.writeValue(indexInXml);
        // One array is reused for every boolean; its single slot is overwritten before each write.
        boolean[] tmpBoolArr = new boolean[1];
        tmpBoolArr[0] = availableConnectionStalling;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = supportedByteSeek;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = supportedTimeSeek;
        dest.writeBooleanArray(tmpBoolArr);
        dest.writeString(network);
        dest.writeValue(nrAudioChannels);
        dest.writeString(objectId);
        dest.writeString(refId);
        dest.writeString(resourceMimetype);
        dest.writeString(resolution);
        dest.writeString(protocol);
        dest.writeValue(sampleFrequency);
        dest.writeValue(size);
        dest.writeString(thumbnailMimetype);
        dest.writeString(thumbnailUrl);
        dest.writeString(title);
        tmpBoolArr[0] = transferModeStreaming;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = transferModeInteractive;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = transferModeBackground;
        dest.writeBooleanArray(tmpBoolArr);
        dest.writeValue(rating);
        dest.writeString(objectType);
        dest.writeString(chapterInfo);
        dest.writeString(chapterList);
        dest.writeString(avCogCount);
        dest.writeString(regzaCopyCount);
        dest.writeString(shpCcnum);
        dest.writeString(pxnCopyCount);
        tmpBoolArr[0] = remoteDeviceConnected;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = vdms;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = restricted;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = destroyObjectSupported;
        dest.writeBooleanArray(tmpBoolArr);
        tmpBoolArr[0] = pxnIppltvEnable;
        dest.writeBooleanArray(tmpBoolArr);
        dest.writeString(writeStatus);
        dest.writeString(childCount);
        // Written last and read back by the Parcel constructor with DlnaResource.CREATOR.
        dest.writeTypedList(resources);
    }
}
