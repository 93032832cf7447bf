/*
 * Turns DIDL-Lite `res` elements into parcelable resource records and derives extra VGA and HD
 * variant records from vendor attributes. It also classifies each record by profile, bit rate,
 * speed and size, and can write variant records back into a DIDL item. The parse entry points read
 * the XML through DidlXmlParser and pick one item element. The collectors then build one record
 * per `res` with the attribute constructor, append variants and drop whatever DlnaItemFilter
 * returns. The copy constructor is the base that createVariants overrides field by field. The
 * write and read order of the Parcel methods must stay identical.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.belrobex.dixim.android.util.customize.DlnaItemFilter;

/**
 * Holds one `res` entry. protocolInfo is split into four fields, numeric attributes are parsed to
 * null when absent or malformed, and the boolean capability flags are computed once at
 * construction.
 */
public class DlnaResource implements Parcelable {

	private String duration;
	/**
	 * kbpsToBytes produces this unit for variants, and getMbps and getEstimatedSize both assume
	 * it.
	 */
	private Integer bitrate; //Bytes per seconde
	private Integer bitsPerSample;
	private Long cleartextSize;
	private Integer colorDepth;
	private String contentFormat;

	private String ifoFileUri;
	private String network;
	private String protocol;
	/**
	 * matchesVariant compares this string verbatim, so "640x360" and "640X360" do not match.
	 */
	private String resolution;//640x360

	private String mimeType;
	private Integer sampleFrequency;
	private Long size;
	private Integer audioChannels;
	private Boolean playable;
	private Boolean recordable;
	private Boolean multiplex;
	private Boolean streamable;
	private Boolean seekable;
	private Boolean transcodable;
	private String sourceUrl;
	private String uri;
	/**
	 * Filled from either of two prefixed scanMethod attributes; getInterlaced reads it.
	 */
	private String scanMethod;
	private String chapterList;	
	/**
	 * Fourth protocolInfo field; getProfileInfo exposes it, and every profile check looks header
	 * values up in it.
	 */
	private String additionalInfo;
	
	private Integer easyTransfer;
	private String vgaCopyCount;
	private Integer vgaBitrate;
	private String vgaProtocolInfo;
	private String vgaDuration;
	private Long vgaCleartextSize;
	private String vgaUri;

	private Integer hdResCount;
	private Integer hdVideoBitrate;
	private String hdProtocolInfo;
	private String hdUri;
	
	private String allowedUse;
	
	/**
	 * Ascending thresholds in Mbps; getSpeedLevel maps a rate onto them as 1 to 6.
	 */
	private static final float[] SPEED_LEVELS = {1.0f, 2.0f, 3.0f, 6.0f, 12.0f};
	
    public static final Parcelable.Creator<DlnaResource> CREATOR
    = new Parcelable.Creator<DlnaResource>() {
        public DlnaResource createFromParcel(Parcel in) {
            return new DlnaResource(in);
        }
 
        public DlnaResource[] newArray(int size) {
            return new DlnaResource[size];
        }
    };   

	public int describeContents() { return 0; }

	/**
	 * The order here must match the Parcel constructor field for field. Integers and Longs go
	 * through writeValue so that null survives the round trip. Each Boolean is unboxed into a
	 * one-element array, so the flags must be non-null when the record is written.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(additionalInfo);
		dest.writeValue(bitrate);
		dest.writeValue(bitsPerSample);
		dest.writeValue(cleartextSize);
		dest.writeValue(colorDepth);
		dest.writeString(contentFormat);
		dest.writeString(ifoFileUri);
		dest.writeString(duration);
		dest.writeString(network);
		dest.writeValue(audioChannels);
		dest.writeString(protocol);
		dest.writeString(resolution);
		dest.writeString(uri);
		dest.writeString(mimeType);
		dest.writeValue(sampleFrequency);
		dest.writeValue(size);
		dest.writeBooleanArray(new boolean[] { playable });
		dest.writeBooleanArray(new boolean[] { recordable });
		dest.writeBooleanArray(new boolean[] { multiplex });
		dest.writeBooleanArray(new boolean[] { streamable });
		dest.writeBooleanArray(new boolean[] { seekable });
		dest.writeBooleanArray(new boolean[] { transcodable });		
		dest.writeString(sourceUrl);
		dest.writeString(chapterList);
		
		dest.writeValue(easyTransfer);
		dest.writeString(vgaCopyCount);
		dest.writeValue(vgaBitrate);
		dest.writeString(vgaProtocolInfo);
		dest.writeString(vgaDuration);
		dest.writeValue(vgaCleartextSize);
		dest.writeString(vgaUri);
		dest.writeValue(hdResCount);
		dest.writeValue(hdVideoBitrate);
		dest.writeString(hdProtocolInfo);
		dest.writeString(hdUri);
		dest.writeString(scanMethod);
		dest.writeString(allowedUse);
	}
	
	/**
	 * Reads in exactly the order writeToParcel wrote.
	 */
	public DlnaResource(Parcel in) {
		additionalInfo = in.readString();
		bitrate = (Integer) in.readValue(Integer.class.getClassLoader());
		bitsPerSample = (Integer) in.readValue(Integer.class.getClassLoader());
		cleartextSize = (Long) in.readValue(Long.class.getClassLoader());
		colorDepth = (Integer) in.readValue(Integer.class.getClassLoader());
		contentFormat = in.readString();
		ifoFileUri = in.readString();
		duration = in.readString();
		network = in.readString();
		audioChannels = (Integer) in.readValue(Integer.class.getClassLoader());
		protocol = in.readString();
		resolution = in.readString();
		uri = in.readString();
		mimeType = in.readString();		
		sampleFrequency = (Integer) in.readValue(Integer.class.getClassLoader());		
		size = (Long) in.readValue(Long.class.getClassLoader());
		// readBooleanArray needs an array of the written length, which is one; arr is reset before
		// each read so the flags never share a value.
		boolean[] arr = { false };
		in.readBooleanArray(arr);
		playable = arr[0];
		arr[0] = false;
		in.readBooleanArray(arr);
		recordable = arr[0];
		arr[0] = false;
		in.readBooleanArray(arr);
		multiplex = arr[0];
		arr[0] = false;
		in.readBooleanArray(arr);
		streamable = arr[0];
		arr[0] = false;
		in.readBooleanArray(arr);
		seekable = arr[0];
		arr[0] = false;
		in.readBooleanArray(arr);
		transcodable = arr[0];
		sourceUrl = in.readString();
		chapterList = in.readString();
		
		easyTransfer = (Integer) in.readValue(Integer.class.getClassLoader());
		vgaCopyCount = in.readString();
		vgaBitrate = (Integer) in.readValue(Integer.class.getClassLoader());
		vgaProtocolInfo = in.readString();
		vgaDuration = in.readString();
		vgaCleartextSize = (Long) in.readValue(Long.class.getClassLoader());
		vgaUri = in.readString();
		hdResCount = (Integer) in.readValue(Integer.class.getClassLoader());
		hdVideoBitrate = (Integer) in.readValue(Integer.class.getClassLoader());
		hdProtocolInfo = in.readString();
		hdUri = in.readString();
		scanMethod = in.readString();
		allowedUse = in.readString();		
	}
	
	/**
	 * protocolInfo must exist and have at least four colon-separated fields; otherwise split or
	 * indexing throws, which the parse entry points catch. For example,
	 * "http-get:*:video/mpeg:DLNA.ORG_PN=X" gives protocol "http-get", network "*", contentFormat
	 * "video/mpeg" and additionalInfo "DLNA.ORG_PN=X". A colon inside the fourth field cuts it
	 * short.
	 */
	public DlnaResource(NamedNodeMap attributes, String value, String sourceUrl) {
        String protocolInfo = DlnaResource.getAttributeValue(attributes, "protocolInfo");

        String[] protocolInfos = protocolInfo.split(":");
		
		this.protocol = protocolInfos[0];
		this.network = protocolInfos[1];
		
		// Html.fromHtml turns entities such as &amp; back into plain characters before the fields
		// are stored.
		this.contentFormat = Html.fromHtml(protocolInfos[2]).toString();
		this.mimeType = DlnaUtils.stripParams(this.contentFormat);
		
		this.additionalInfo = Html.fromHtml(protocolInfos[3]).toString();
		
		// additionalInfo must be assigned before this line, because the default bitrate and
		// default resolution both read it.
		this.bitrate = defaultBitrate(parseInteger(DlnaResource.getAttributeValue(attributes, "bitrate")), this.additionalInfo);
		this.cleartextSize = parseLong(DlnaResource.getAttributeValue(attributes, "dlna:cleartextSize"));
		
		this.colorDepth = parseInteger(DlnaResource.getAttributeValue(attributes, "colorDepth"));
		this.duration = DlnaResource.getAttributeValue(attributes, "duration");
		this.audioChannels = parseInteger(DlnaResource.getAttributeValue(attributes, "nrAudioChannels"));
		this.resolution = defaultResolution(DlnaResource.getAttributeValue(attributes, "resolution"), this.additionalInfo);
		this.size = parseLong(DlnaResource.getAttributeValue(attributes, "size"));

		this.sampleFrequency = parseInteger(DlnaResource.getAttributeValue(attributes, "sampleFrequency"));
		this.bitsPerSample = parseInteger(DlnaResource.getAttributeValue(attributes, "bitsPerSample"));		
		this.ifoFileUri = DlnaResource.getAttributeValue(attributes, "dlna:ifoFileURI");

		// The flags come from the profile info; streamable and seekable also depend on the source
		// URL.
		this.playable = DlnaUtils.isPlayableProfile(this.additionalInfo);
		this.recordable = DlnaUtils.isRecordableProfile(this.additionalInfo);
		this.multiplex = DlnaUtils.isMultiplexProfile(this.additionalInfo);
		this.streamable = DlnaUtils.isStreamable(sourceUrl, additionalInfo);
		this.seekable = DlnaUtils.isSeekable(sourceUrl, additionalInfo);
		this.transcodable = DlnaUtils.isTranscodable(this.additionalInfo);
		
		this.uri = value;
		this.sourceUrl = sourceUrl;
		
		this.chapterList = DlnaResource.getAttributeValue(attributes, "pxn:ChapterList");
		
		this.easyTransfer = parseInteger(DlnaResource.getAttributeValue(attributes, "pxn:EasyTransfer"));
		this.vgaCopyCount = DlnaResource.getAttributeValue(attributes, "pxn:CopyCount");
		this.vgaBitrate = parseInteger(DlnaResource.getAttributeValue(attributes, "pxn:VgaContentVideoBitrate"));
		this.vgaProtocolInfo = DlnaResource.getAttributeValue(attributes, "pxn:VgaContentProtocolInfo");
		this.vgaDuration = DlnaResource.getAttributeValue(attributes, "pxn:VgaContentDuration");
		this.vgaCleartextSize = parseLong(DlnaResource.getAttributeValue(attributes, "pxn:VgaContentCleartextSize"));
		this.vgaUri = DlnaResource.getAttributeValue(attributes, "pxn:VgaContentUri");
		
		this.hdResCount = parseInteger(DlnaResource.getAttributeValue(attributes, "pxn:HDResCount"));
		this.hdVideoBitrate = parseInteger(DlnaResource.getAttributeValue(attributes, "pxn:HDContentVideoBitrate"));
		this.hdProtocolInfo = DlnaResource.getAttributeValue(attributes, "pxn:HDContentProtocolInfo");
		this.hdUri = DlnaResource.getAttributeValue(attributes, "pxn:HDContentUri");
		
		// The first prefix wins, and the second is used only when the first attribute is absent.
		String value1 = DlnaResource.getAttributeValue(attributes, "dlpa:scanMethod");
		this.scanMethod = value1 != null ? value1 : DlnaResource.getAttributeValue(attributes, "dixim:scanMethod");		

		this.allowedUse = DlnaResource.getAttributeValue(attributes, "allowedUse");
	}
	
	/**
	 * Field-by-field copy; the strings and boxed values are immutable, so sharing them is
	 * harmless.
	 */
	public DlnaResource(DlnaResource res) {
		this.additionalInfo = res.getProfileInfo();
		this.bitrate = res.getBitrate();
		this.bitsPerSample = res.getBitsPerSample();
		this.cleartextSize = res.getCleartextSize();
		this.colorDepth = res.getColorDepth();
		this.contentFormat = res.getContentFormatValue();
		this.ifoFileUri = res.getIfoFileUri();
		this.duration = res.getDuration();
		this.network = res.getNetwork();
		this.audioChannels = res.getAudioChannels();
		this.protocol = res.getProtocol();
		this.resolution = res.getResolution();
		this.uri = res.getUri();
		this.mimeType = res.getMimeType();		
		this.sampleFrequency = res.getSampleFrequency();		
		this.size = res.getSize();
		this.playable = res.getPlayable();
		this.recordable = res.getRecordable();
		this.multiplex = res.getMultiplex();
		this.streamable = res.getStreamable();
		this.seekable = res.getSeekable();
		this.transcodable = res.getTranscodable();		
		this.sourceUrl = res.getSourceUrl();
		this.chapterList = res.getChapterList();
		
		this.easyTransfer = res.getEasyTransfer();
		this.vgaCopyCount = res.getVgaCopyCount();
		this.vgaBitrate = res.getVgaBitrate();
		this.vgaProtocolInfo = res.getVgaProtocolInfo();
		this.vgaDuration = res.getVgaDuration();
		this.vgaCleartextSize = res.getVgaCleartextSize();
		this.vgaUri = res.getVgaUri();
		this.hdResCount = res.getHdResCount();
		this.hdVideoBitrate = res.getHdVideoBitrate();
		this.hdProtocolInfo = res.getHdProtocolInfo();
		this.hdUri = res.getHdUri();
		this.scanMethod = res.getScanMethod();
		this.allowedUse = res.getAllowedUse();
	}
	
	/**
	 * Rebuilds protocolInfo in the same four-field order the attribute constructor splits.
	 * Optional attributes are written only when non-null. The vendor VGA and HD attributes are not
	 * written back.
	 */
	private static void fillResourceElement(Element element, DlnaResource resource) {
		element.setNodeValue(resource.getUri());
		element.setAttribute("protocolInfo", resource.getProtocol() + ":" + resource.getNetwork() + ":" + resource.getContentFormatValue() + ":" + resource.getProfileInfo());

		if(resource.getBitrate() != null)
			element.setAttribute("bitrate", resource.getBitrate().toString());
		
		if(resource.getCleartextSize() != null)
			element.setAttribute("dlna:cleartextSize", resource.getCleartextSize().toString());

		if(resource.getColorDepth() != null)
			element.setAttribute("colorDepth", resource.getColorDepth().toString());

		if(resource.getDuration() != null)
			element.setAttribute("duration", resource.getDuration());

		if(resource.getAudioChannels() != null)
			element.setAttribute("nrAudioChannels", resource.getAudioChannels().toString());

		if(resource.getResolution() != null)
			element.setAttribute("resolution", resource.getResolution());

		if(resource.getSize() != null)
			element.setAttribute("size", resource.getSize().toString());

		if(resource.getSampleFrequency() != null)
			element.setAttribute("sampleFrequency", resource.getSampleFrequency().toString());

		if(resource.getBitsPerSample() != null)
			element.setAttribute("bitsPerSample", resource.getBitsPerSample().toString());

		if(resource.getIfoFileUri() != null)
			element.setAttribute("dlna:ifoFileURI", resource.getIfoFileUri().toString());

		if(resource.getIfoFileUri() != null)
			element.setAttribute("dlna:ifoFileURI", resource.getIfoFileUri().toString());
		
		if(resource.getChapterList() != null)
			element.setAttribute("pxn:ChapterList", resource.getChapterList().toString());		
	}
	
	/**
	 * Returns null for an absent attribute, which is what lets the parse helpers turn a missing
	 * attribute into a null field.
	 */
	private static String getAttributeValue(NamedNodeMap attributes, String name) {
		Node attribute = attributes.getNamedItem(name);
		return attribute != null ? attribute.getNodeValue() : null;
	}
	
	/**
	 * Returns null for null, empty, non-numeric or out-of-int-range text, since Integer.valueOf
	 * throws NumberFormatException in each case and the exception is caught.
	 */
	private Integer parseInteger(String value) {
		try { return Integer.valueOf(value); } catch (Exception e) {}
		return null;
	}

	private Long parseLong(String value) {
		try { return Long.valueOf(value); } catch (Exception e) {}
		return null;
	}

	/*
	 * Resources of these profiles may lack a bitrate attribute; they get a fixed one.
	 */
	private Integer defaultBitrate(Integer bitrate, String profileInfo) {
		if (bitrate != null) {
			return bitrate;
		}
		// The profile name is read from the profile info under a vendor key. Only the two listed
		// profiles get the fixed value; any other profile, or a missing key, leaves bitrate null.
		String profile = DlnaUtils.getHeaderValue(profileInfo, "SONY.COM_PN");
		if (profile != null) {
			Integer fixedBitrate = 393216;
			if (profile.equals("DTCP_AVC_TS_SD_30_JP_AAC_T") || profile.equals("DTCP_AVC_TS_BP_720p_30_AAC_T")) {
				return fixedBitrate;
			}
		}
		return null;
	}

	private String defaultResolution(String resolution, String profileInfo) {
		if (resolution != null) {
			return resolution;
		}
		// Same lookup as defaultBitrate: the SD profile maps to 720x480, the 720p profile to
		// 1280x720, and anything else to null.
		String profile = DlnaUtils.getHeaderValue(profileInfo, "SONY.COM_PN");
		if (profile != null) {
			if (profile.equals("DTCP_AVC_TS_SD_30_JP_AAC_T")) {
				return "720x480";
			}
			if (profile.equals("DTCP_AVC_TS_BP_720p_30_AAC_T")) {
				return "1280x720";
			}
		}
		return null;
	}

	/**
	 * Repeats the constructor's split but keeps only the third field, entity-decoded and stripped
	 * of parameters. It throws when protocolInfo is absent or has fewer than three fields.
	 */
	private static String getContentFormat(NamedNodeMap attributes) {
		String protocolInfo = DlnaResource.getAttributeValue(attributes, "protocolInfo");
        String[] protocolInfos = protocolInfo.split(":");
		return DlnaUtils.stripParams(Html.fromHtml(protocolInfos[2]).toString());
	}	
	
	/**
	 * The whole string is URL-decoded first and then split into key=value pairs on '?' and '&',
	 * so a URI's query is read: "http://h/p?resolution=360&x=1" gives 360. It returns 0 for a
	 * null or empty query, a missing key or a non-integer value.
	 */
	private int getResolutionParam(String query) {
		if (query == null || query.equals("")) {
			return 0;
		}
		String decoded = query;
		try {
			decoded = URLDecoder.decode(query, "UTF-8");
		} catch(UnsupportedEncodingException e) {
		}

		String[] params = decoded.split("[?&]");
		for(String param : params) {
			// A parameter without '=' yields a one-element array, which is why the length check
			// below is needed before reading the value.
			String[] keyValue = param.split("=");
			if (keyValue[0].equals("resolution")) {
				if (keyValue.length < 2 || keyValue[1].equals("")) {
					return 0;
				}
				try {
					return Integer.parseInt(keyValue[1]);
				} catch (Exception e) {
					return 0;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Looks for resources whose own uri equals their VGA or HD uri, which is exactly how
	 * createVariants marks its copies. A resource matching both URIs is added twice. With no
	 * match, the item text is returned untouched.
	 */
	public static String insertResources(String item, int sourceId, List<DlnaResource> resources) {
		List<DlnaResource> filteredResources = new ArrayList<DlnaResource>();
		// VGA / HDリソースだけＤＩＤＬに追加する。
		for(int i = 0; i < resources.size(); i++) {
			
			String vga = resources.get(i).getVgaUri();
			if (vga != null && vga.equals(resources.get(i).getUri())) {
				filteredResources.add(resources.get(i));
			}
			
			String hd = resources.get(i).getHdUri();
			if (hd != null && hd.equals(resources.get(i).getUri())) {
				filteredResources.add(resources.get(i));
			}
		}
		if (filteredResources.size() == 0) {
			return item;
		}
		return replaceItemResources(item, sourceId, filteredResources);
	}
	
	/**
	 * sourceId indexes only the root's element children, so whitespace text nodes are not counted.
	 * The item is cloned, new `res` children are appended after the existing ones, and the clone
	 * replaces the original before the whole document is serialized as UTF-8 XML. Any failure,
	 * including an out-of-range sourceId, returns null.
	 */
	public static String replaceItemResources(String item, int sourceId, List<DlnaResource> resources) {
		StringWriter output = new StringWriter();
		
		try {
			
			Document document = DidlXmlParser.parseDocument(item);
		    Node didl = document.getDocumentElement();
		    NodeList items = didl.getChildNodes();
		    List<Element> itemElements = new ArrayList<Element>();
		    for (int i = 0; i < items.getLength(); i++) {
		    	Node node = items.item(i);
		    	if (node instanceof Element) {
		    		itemElements.add((Element) node);
		    	}
		    }
		    
			Node n = itemElements.get(sourceId);
			Node cloneNode = n.cloneNode(true);

			for(int i = 0; i < resources.size(); i++ ) {
				Element el = document.createElement("res");
		    	fillResourceElement(el, resources.get(i));		    	
				// The URI becomes the `res` text through this child node, which is where
				// collectResources later reads it with getFirstChild.
				el.appendChild(document.createTextNode(resources.get(i).getUri()));
				cloneNode.appendChild(el);
			}

		    didl.replaceChild(cloneNode, n);		    
		    
	        TransformerFactory tfactory = TransformerFactory.newInstance();
	        Transformer transformer = tfactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	        transformer.transform(new DOMSource(document), new StreamResult(output));
	        
		} catch (Exception e) {
			return null;
		}
		
		return output.toString();
	}
	
	/**
	 * Builds extra resources from the pxn:VgaContent* and pxn:HDContent* attributes.
	 * 
	 * @return the VGA and HD variants of this resource, if announced
	 */
	public List<DlnaResource> createVariants() {
		// Each variant starts as a copy of this record, so it keeps the VGA and HD fields and its
		// own uri equals vgaUri or hdUri. The matching protocolInfo attribute must have four
		// colon-separated fields, or split and indexing throw.
		List<DlnaResource> list = new ArrayList<DlnaResource>();

		if(vgaUri != null && !vgaUri.equals("")) {
			DlnaResource res = new DlnaResource(this);
			
			// Converts kbps to bytes per second; for example, 2000 kbps becomes 2000*1000/8 =
			// 250000.
			res.bitrate = kbpsToBytes(getVgaBitrate());
			// The VGA duration is used when it is non-empty; otherwise the variant inherits this
			// record's duration.
			res.duration = (getVgaDuration() != null && !getVgaDuration().equals("")) ? getVgaDuration() : getDuration();
			res.cleartextSize = getVgaCleartextSize();
			res.size = null;
			res.uri = getVgaUri();
			res.resolution = new String("640x360");
			String protocolInfo = getVgaProtocolInfo();

	        String[] protocolInfos = protocolInfo.split(":");		
			res.protocol = protocolInfos[0];
			res.network = protocolInfos[1];
			res.contentFormat = Html.fromHtml(protocolInfos[2]).toString();		
			res.mimeType = DlnaUtils.stripParams(res.contentFormat);
			res.additionalInfo = Html.fromHtml(protocolInfos[3]).toString();		
			res.chapterList = getChapterList();
			
			list.add(res);
		}
		
		if(hdUri != null && !hdUri.equals("")) {
			DlnaResource res = new DlnaResource(this);

			res.bitrate = kbpsToBytes(getHdVideoBitrate());
			res.cleartextSize = null;
			res.size = null;
			res.uri = getHdUri();
			String resolution;
			// the HD URI may carry a "resolution" query parameter
			if (getResolutionParam(res.uri) == 360) {
				resolution = "640x360";
			} else {
				resolution = "1280x720";				
			}
			res.resolution = new String(resolution);

			String protocolInfo = getHdProtocolInfo();

	        String[] protocolInfos = protocolInfo.split(":");		
			res.protocol = protocolInfos[0];
			res.network = protocolInfos[1];
			res.contentFormat = Html.fromHtml(protocolInfos[2]).toString();		
			res.mimeType = DlnaUtils.stripParams(res.contentFormat);
			res.additionalInfo = Html.fromHtml(protocolInfos[3]).toString();		
			res.chapterList = getChapterList();
			
			list.add(res);			
		}

		return list;
	}	
	
	/**
	 * Case-insensitive equality with "interlace"; a null scan method counts as not interlaced.
	 */
	public Boolean getInterlaced() {
		if(scanMethod == null)
			return false;
		if(scanMethod.compareToIgnoreCase("interlace") == 0)
			return true;
		return false;
	}
	
    public Boolean getRecordable() {
		return recordable;
	}
        
    public Integer getBitsPerSample() {
		return bitsPerSample;
	}
    
    public String getIfoFileUri() {
		return ifoFileUri;
	}
    
    public String getAllowedUse() {
		return allowedUse;
	}
    
    public Boolean getMultiplex() {
		return multiplex;
	}    
    
    public Boolean getPlayable() {
		return playable;
	}
    
    public Boolean getStreamable() {
		return streamable;
	}

    
    public Boolean getTranscodable() {
		return transcodable;
	}    
    
    public Boolean getSeekable() {
		return seekable;
	}    
    
    
    public  String getDuration() {
		return duration;
	}
    
    public void setDuration(String duration) {
		this.duration = duration;
	}

    public  Integer getBitrate() {
		return bitrate;
	}
    
    public String getNetwork() {
		return network;
	}
    
    
    
    
    public String getProtocol() {
		return protocol;
	}

    
    
    public String getResolution() {
		return resolution;
		
	}

    
    
	public String getMimeType() {
		return mimeType;
	}
	
    public String getUri() {
		return uri;
	}
    
    public Integer getSampleFrequency() {
		return sampleFrequency;
	}
    
    public String getScanMethod() {
		return scanMethod;
	}


	public Long getSize() {
		return size;
	}
	
    public Long getCleartextSize() {
		return cleartextSize;
	}    
    
    public String getSourceUrl() {
		return sourceUrl;
	}

	
	/**
	 * Plain int arithmetic, so value*1000 wraps around for inputs above about 2147483 kbps.
	 */
	private Integer kbpsToBytes(Integer value) {
		if (value == null) {
			return null;
		}
		return value.intValue() * 1000 / 8;
	}
	
	/**
	 * Uses a 1024-based megabyte: 262144 bytes is 0.25 MB, times 8 gives 2.0.
	 */
	private float bytesToMbps(long bytes) {
		long kb = 1024;
		long mb = kb * kb;
		
		float megs = (float)bytes / mb;
		return megs * 8;
	}
	
	/**
	 * Tries the bitrate first. Failing that, it uses size, or else cleartextSize, divided by the
	 * duration in seconds; for example, 10485760 bytes over 10 s gives 10*8/10 = 8.0. It returns
	 * -1 when neither path yields a positive rate or when duration parsing throws.
	 */
	public float getMbps() {
		try {
			float bitrateVal = 0;
			
			if(bitrate != null) {
				bitrateVal = bytesToMbps(bitrate.longValue());
				if(bitrateVal > 0)
					return bitrateVal;
			}
			// Integer division truncates to whole seconds, so a duration under one second skips
			// the size path.
			int duration = TimeUtil.parseDurationMillis(this.duration) / 1000;
			
			if(duration > 0) {
				float sizeVal = 0;
				if(size != null) {
					sizeVal = bytesToMbps(size.longValue()); //in bytes
					sizeVal /= duration;			
				} else if(cleartextSize != null) {
					sizeVal = bytesToMbps(cleartextSize.longValue());
					sizeVal /= duration;
				}
				if(sizeVal > 0) {
					return sizeVal;
				}
			}			
		} catch(Exception e) {
		}
		
		return -1;
	}
	
	/*
	 * 0 when the rate is unknown, otherwise the 1-based index of the first level that covers the rate.
	 */
	public int getSpeedLevel() {
		// 0 means unknown. Otherwise the result is the first threshold at or above the rate plus
		// one; for example, 2.5 Mbps reaches 3.0 at index 2 and gives 3. Rates above 12.0 leave i
		// at 5 and give 6.
		float mbps = getMbps();
		if(mbps < 0)
			return 0;
		int i = 0;
		for(i = 0; i < SPEED_LEVELS.length; i++) {
			if(SPEED_LEVELS[i] >= getMbps()) {
				return i + 1;
			}
		}
		return i+1;
	}
	
	/**
	 * A null MIME type is treated as unprotected.
	 */
	public boolean isDtcpProtected() {
		if(mimeType == null)
			return false;
		return mimeType.startsWith("application/x-dtcp1") || mimeType.startsWith("application/x-dixim-encrypted-dl-data");
	}
	
	public void setBitrate(Integer bitrate) {
		this.bitrate = bitrate;
	}
	
	/**
	 * mimeType must be non-null here. Only the encrypted download type is rewritten, with
	 * DlnaUtils replacing the host in both contentFormat and uri.
	 */
	public void decodeProtectedFields() {
		if(!mimeType.startsWith("application/x-dixim-encrypted-dl-data"))
			return;
		this.contentFormat = DlnaUtils.replaceDtcpHost(contentFormat);
		this.uri = DlnaUtils.replaceUrlHost(uri);
	}

	public boolean hasVariants() {
		if(vgaUri != null && !vgaUri.equals(""))
			return true;
		else if(hdUri != null && !hdUri.equals(""))
			return true;
		return false;
	}
	
	/**
	 * Reads the port from contentFormat, not from the profile info; it is valid only when it
	 * parses as an integer from 0 to 65535.
	 */
	public boolean isDtcpRaportValid() {
		String raportString = DlnaUtils.getHeaderValue(contentFormat, "DTCP1RAPORT");
		if(raportString == null)
			return false;
		Integer raport = parseInteger(raportString);
		if(raport == null || raport < 0 || raport > 65535)
			return false;
		return true;
	}
	
	/**
	 * Levels 4 to 6 are rates above 3.0 Mbps; an unknown rate (level 0) is neither fast nor slow.
	 */
	public boolean isFastSpeed() {
		int level = getSpeedLevel();
		return level == 4 || level == 5 || level == 6;
	}
	
	public boolean isSlowSpeed() {
		int level = getSpeedLevel();
		return level == 1 || level == 2 || level == 3;
	}
	
	public boolean isSpeedKnown() {
		int level = getSpeedLevel();
		return level > 0;
	}
	
	/**
	 * This and the next two checks require an exact match of the profile name under the same
	 * vendor key; a missing key gives false.
	 */
	public boolean isDtcpAvcTsRa() {
		final String PROFILE_NAME_AVC_TS_RA = "DTCP_AVC_TS_RA_AAC_T";
		final String HEADER_KEY_PN = "DIXIM.NET_PN";	
		String headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_PN);
		if (headerValue != null && headerValue.equals(PROFILE_NAME_AVC_TS_RA)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAvcTsMpRaAac() {
		final String PROFILE_NAME_AVC_TS_RA = "DTCP_AVC_TS_MP_RA_AAC_T";
		final String HEADER_KEY_PN = "DIXIM.NET_PN";	
		String headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_PN);
		if (headerValue != null && headerValue.equals(PROFILE_NAME_AVC_TS_RA)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isAvcTsRa() {
		final String PROFILE_NAME_AVC_TS_RA = "AVC_TS_RA_AAC_T";
		final String HEADER_KEY_PN = "DIXIM.NET_PN";	
		String headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_PN);
		if (headerValue != null && headerValue.equals(PROFILE_NAME_AVC_TS_RA)) {
			return true;
		} else {
			return false;
		}
	}	
	
	public boolean isDlpaJp() {
		final String HEADER_KEY_JD_PN = "DLPA.JP_PN";

		return DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_JD_PN) != null;
	}
	
	public boolean isDiximNet() {
		final String HEADER_KEY_JD_PN = "DIXIM.NET_PN";

		return DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_JD_PN) != null;
	}
	
	public boolean matchesDlpaProfile(String profile) {
		final String HEADER_KEY_JD_PN = "DLPA.JP_PN";
		String headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_JD_PN);
		if (headerValue != null && headerValue.equals(profile)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Under DLNA.ORG_PN, three profile names match. The second key is then tried, and there only
	 * the HD 60 AC3 name matches.
	 */
	public boolean isAvcTsProfile() {
		final String DLNA_PN_DTCP_IP_AVC_TS_MP_BASE = "DTCP_AVC_TS_JP_AAC";
		final String DLNA_PN_DTCP_IP_AVC_TS_MP_ENCRY = "DTCP_AVC_TS_JP_AAC_T";

		final String DLNA_PN_DTCP_IP_AVC_TS_HD_60_AC3_ENCRY = "DTCP_AVC_TS_HD_60_AC3_T";
		final String HEADER_KEY_PN = "DLNA.ORG_PN";

		String headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_PN);

		if (headerValue != null) {

			if (headerValue.equals(DLNA_PN_DTCP_IP_AVC_TS_MP_BASE)
					|| headerValue.equals(DLNA_PN_DTCP_IP_AVC_TS_MP_ENCRY)) {
				return true;
			}


			if (headerValue.equals(DLNA_PN_DTCP_IP_AVC_TS_HD_60_AC3_ENCRY)) {
				return true;
			}
		}
		
		final String HEADER_KEY_JD_PN = "SONY.COM_PN";
		
		headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_JD_PN);
		if (headerValue != null) {
			if (headerValue.equals(DLNA_PN_DTCP_IP_AVC_TS_HD_60_AC3_ENCRY)) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * An AVC TS high profile (AVC_TS_HP_..., with or without the DTCP_ prefix) under DLNA.ORG_PN or
	 * DLPA.JP_PN.
	 */
	public boolean isAvcTsProfileHigh() {
		final String[] HEADER_KEYS = {"DLNA.ORG_PN", "DLPA.JP_PN"};
		for (String key : HEADER_KEYS) {
			String headerValue = DlnaUtils.getHeaderValue(additionalInfo, key);
			if (headerValue != null && (headerValue.startsWith("AVC_TS_HP_") || headerValue.startsWith("DTCP_AVC_TS_HP_"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marked as converted content (DLNA.ORG_CI=1).
	 */
	public boolean isMarked() {
		return DlnaUtils.isCiFlagSet(additionalInfo);
	}
	
	/**
	 * When DLNA.ORG_PN is present, its value alone decides, and the second key is never consulted.
	 */
	public boolean isMpegTsProfile() {		
		final String HEADER_KEY_PN = "DLNA.ORG_PN";
		String headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_PN);
		if (headerValue != null) {
			return headerValue.equals("DTCP_MPEG_TS_JP_T") || headerValue.equals("DTCP_MPEG_TS_SD_JP_MPEG1_L2_T");
		}
		final String HEADER_KEY_JD_PN = "ARIB.OR.JP_PN";
		
		headerValue = DlnaUtils.getHeaderValue(additionalInfo, HEADER_KEY_JD_PN);
		if (headerValue != null) {
			return headerValue.equals("MPEG_TTS_CP") ? true : false;
		}
		return false;
	}	
	
	/**
	 * Only file URIs can qualify; then either a WMV-prefixed DLNA profile or the WMV MIME type is
	 * enough.
	 */
	public boolean isWindowsMedia() {
		if (!isLocalFile()) {
			return false;
		}
		String profileInfo = getProfileInfo();
		if (profileInfo != null) {
			String value = DlnaUtils.getHeaderValue(profileInfo, "DLNA.ORG_PN");
			if (value != null && value.startsWith("WMV")) {
				return true;
			}
		}

		if (getMimeType() != null && getMimeType().equals("video/x-ms-wmv")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when the uri parses as a URL whose scheme starts with "file"; null or malformed
	 * URIs give false, and a malformed one is also logged.
	 */
	public boolean isLocalFile() {
		String c = getUri();
		
		if (c == null) {
			return false;
		}

		URL url = null;
		try {
			url = new URL(c);
		} catch (MalformedURLException e) {
			Log.i(DlnaResource.class.getSimpleName(),
					"isLocalContentsRes:MalformedURLException");
			return false;
		}
		
		if (url.getProtocol() != null && url.getProtocol().startsWith("file")) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * One decimal place, for example 8.0 gives "8.0Mbps"; String.format uses the default locale,
	 * so the separator can be a comma.
	 */
	public String formatMbps() {
		float mbps = getMbps();
		if(mbps > 0)
			return String.format("%.1fMbps", mbps);
		
		return null;
	}
	
	/**
	 * Prefers size, then cleartextSize, and otherwise estimates duration seconds times bytes per
	 * second; for example, 60 s at 250000 gives 15000000. It returns null when none of these is
	 * known.
	 */
	public Long getEstimatedSize() {
		Long sizeVal = null;
		if(size != null) {
			sizeVal = size;
		} else if(cleartextSize != null) {
			sizeVal = cleartextSize;
		}
		if(sizeVal != null)
			return sizeVal;
		
		try {
			int duration = TimeUtil.parseDurationMillis(this.duration) / 1000;
			if (duration <= 0 || bitrate == null) {
				return null;
			}

			long bytesSize = 0;

			if (bitrate != null) {
				bytesSize = duration * bitrate.longValue();
			}
			
			return bytesSize;		
		} catch(Exception e) {
			/* Catch any NULL and other */
		}
		
		return null;
	}

	/**
	 * Formats the estimated size with a 1024-based unit.
	 * 
	 * @return the formatted size, or null if unknown
	 */
	public String formatSize() {
		String str[] = { "Byte", "KB", "MB", "GB" };

		Long sizeVal = getEstimatedSize();
		if (sizeVal != null) {
			int i;
			double retval = 0;
			try {
				// Picks the first unit whose upper bound exceeds the size; for example, 1536 stops
				// at i=1 and formats as "1.5KB". At 1024^4 bytes or more, i ends at 4 and indexing
				// the unit array throws, which the catch turns into null.
				for (i = 0; i < 4; i++) {
					if (sizeVal < Math.pow(1024, i + 1)) {
						retval = sizeVal / (Math.pow(1024, i));
						break;
					}
				}

				return String.format("%.1f" + str[i], retval);
			} catch (Exception e) {
				/* Catch any NULL and other */
			}
		}

		return null;
	}

	public String getProfileInfo() {
		return additionalInfo;
	}

	public String getVgaCopyCount() {
		return vgaCopyCount;
	}

	public Integer getVgaBitrate() {
		return vgaBitrate;
	}

	public String getVgaProtocolInfo() {
		return vgaProtocolInfo;
	}

	public String getVgaDuration() {
		return vgaDuration;
	}

	public Integer getEasyTransfer() {
		return easyTransfer;
	}

	public String getChapterList() {
		return chapterList;
	}

	public String getContentFormatValue() {
		return contentFormat;
	}

	public Long getVgaCleartextSize() {
		return vgaCleartextSize;
	}

	public String getVgaUri() {
		return vgaUri;
	}

	public Integer getHdResCount() {
		return hdResCount;
	}

	public Integer getHdVideoBitrate() {
		return hdVideoBitrate;
	}

	public String getHdProtocolInfo() {
		return hdProtocolInfo;
	}

	public String getHdUri() {
		return hdUri;
	}

	public Integer getColorDepth() {
		return colorDepth;
	}

	public Integer getAudioChannels() {
		return audioChannels;
	}
	
	/**
	 * Needs both resolution and bitrate on both records; they must match exactly, and any null
	 * gives false.
	 */
	public boolean matchesVariant(DlnaResource variant) {
		if(variant == null || variant.resolution == null || variant.bitrate == null)
			return false;
		if(resolution == null || bitrate == null)
			return false;
		
		if(resolution.equals(variant.resolution) && bitrate.equals(variant.bitrate))
			return true;
		
		return false;
	}
	
	/**
	 * targetPosition is resolved by DidlXmlParser.getChildElement. Any parse or build exception
	 * yields an empty list rather than null.
	 */
	public static List<DlnaResource> parseResourcesAt(String itemDocument, int targetPosition, String sourceUrl, boolean rejectLowQuality, boolean diximOnly) {
		try {
			Document document = DidlXmlParser.parseDocument(itemDocument);
			Element didlLiteElement = document.getDocumentElement();
			Element firstItem = DidlXmlParser.getChildElement(didlLiteElement, targetPosition);
			if (firstItem != null)
				return collectResources(firstItem, sourceUrl, rejectLowQuality, diximOnly);
		} catch(Exception e) {}
		return new ArrayList<DlnaResource>();
	}
	
	/**
	 * getElementsByTagName finds `res` elements at any depth under the item. Elements without
	 * attributes or a first child are skipped.
	 */
	public static List<DlnaResource> collectResources(Element targetItem, String sourceUrl, boolean rejectLowQuality, boolean diximOnly) {
		List<DlnaResource> resources = new ArrayList<DlnaResource>();
		
		NodeList resourceChildren = targetItem.getElementsByTagName("res");
		
		List<DlnaResource> variants = null;
		
		for (int i = 0; i < resourceChildren.getLength(); i++) {
			Element resEl = (Element) resourceChildren.item(i);
			NamedNodeMap attributes = resEl.getAttributes();
			Node valueNode = resEl.getFirstChild();
			if (attributes == null || valueNode == null)
				continue;
			String value = valueNode.getNodeValue();
			
			DlnaResource resource = new DlnaResource(attributes, value, sourceUrl);
			
			resources.add(resource);
			
			// variants is reassigned on each resource that announces them, so only the last such
			// resource contributes.
			if (resource.hasVariants()) {
				variants = resource.createVariants();
			}
		}
		
		/*
		 * Add only the variants whose URI is not already listed
		 */
		if(variants != null && variants.size() > 0) {
			// A variant whose URI already appears among the parsed resources is dropped. The break
			// right after the removal stops the inner for-each from advancing over the modified
			// list.
			for(DlnaResource resource : resources) {
				for(DlnaResource variant : variants) {
					if(resource.getUri().equals(variant.getUri())) {
						variants.remove(variant);
						break;
					}
				}
			}
			if(variants.size() > 0)
				resources.addAll(variants);
		}
		
		// The filter returns the records to drop. removeAll matches them by equals, which this
		// class does not override, so it matches by identity.
		List<DlnaResource> filtered = DlnaItemFilter.filterItems(resources, rejectLowQuality, diximOnly);
		if(filtered != null && filtered.size() > 0) {
			resources.removeAll(filtered);
		}
		
		return resources;
	}
	
	/**
	 * Always uses the root's first child element, and on any failure returns an empty list.
	 */
	public static List<DlnaResource> parseDocumentResources(String itemDocument, String sourceUrl, String dtcpIpUrl) {
		try {
			Document document = DidlXmlParser.parseDocument(itemDocument);
			Element didlLiteElement = document.getDocumentElement();
			Element firstItem = DidlXmlParser.getChildElement(didlLiteElement, 0);
			if (firstItem != null)
				return collectResourcesFromElement(firstItem, sourceUrl, dtcpIpUrl);
		} catch(Exception e) {}
		return new ArrayList<DlnaResource>();
	}
	
	/**
	 * No variants are created here, and the filter runs with both flags false.
	 */
	public static List<DlnaResource> collectResourcesFromElement(Element targetItem, String sourceUrl, String dtcpUrl) {
		List<DlnaResource> resources = new ArrayList<DlnaResource>();
		
		NodeList resourceChildren = targetItem.getElementsByTagName("res");
		
		for (int i = 0; i < resourceChildren.getLength(); i++) {
			Element resEl = (Element) resourceChildren.item(i);
			NamedNodeMap attributes = resEl.getAttributes();
			if (attributes == null)
				continue;

			String value = null;
			
			String protocolInfo = getContentFormat(attributes);
			// Compares the parameter-stripped MIME type. For the encrypted download type, the URI
			// comes from dtcpUrl instead of the element text.
			if(protocolInfo.equals("application/x-dixim-encrypted-dl-data")) {
				value = dtcpUrl;
			} else {
				Node valueNode = resEl.getFirstChild();				
				// Here a `res` without a text child throws; parseDocumentResources catches that
				// and returns an empty list.
				value = valueNode.getNodeValue();				
			}
			
			DlnaResource resource = new DlnaResource(attributes, value, sourceUrl);
						
			resources.add(resource);
		}
		
		List<DlnaResource> filtered = DlnaItemFilter.filterItems(resources, false, false);
		if(filtered != null && filtered.size() > 0) {
			resources.removeAll(filtered);
		}
		
		return resources;
	}
}
