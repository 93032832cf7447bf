/*
 * Turns XML device lists into value objects with a pull parser, and maps allowed devices to
 * setting keys. Both parse methods walk the event stream once. They keep the text of known child
 * tags in local variables and emit an object when the enclosing element closes with its required
 * fields present. They return the list at the closing root tag or at end of document, and null
 * when the parser cannot be built, fed or fails mid-stream. toDeviceSettings sits on top of
 * parseAllowedDevices and keeps only media-server and NAS-settings entries.
 */
package com.belrobex.dixim.android.diragplus;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceXmlParser {
	/** Allowed device's tag names of XML structure. */
	public static final String allowedDeviceTag = "AllowedDevice";

	/** Allowed devices' tag names of XML structure. */
	public static final String allowedDevicesTag = "AllowedDevices";

	/** Allowed device type's tag names of XML structure. */
	public static final String deviceTypeTag = "DeviceType";

	/** Urn address for NASSettings device. */
	public static final String nasSettingsUrn = "urn:schemas-belrobex"
			+ "-com:device:NASSettings";

	/** Allowed friendly name's tag names of XML structure. */
	public static final String friendlyNameTag = "FriendlyName";

	/** Urn address for media-server device. */
	public static final String mediaServerUrn = "urn:schemas"
			+ "-upnp-org:device:MediaServer";
	/** Registered device tag names of XML structure. */
	public static final String deviceTag = "Device";
	/**
	 * Child tag names read inside each Device element by parseRegisteredDevices; matching is exact
	 * and case-sensitive against the local name.
	 */
	public static final String nameTag ="Name";
	public static final String idTag = "ID";
	public static final String macTag = "MAC";
	public static final String dtlaIdHashTag = "DTLAIDHash";
	public static final String expireDateTag = "ExpireDate";
	public static final String devicesTag = "Devices";

	/** Allowed uuid's tag names of XML structure. */
	public static final String uuidTag = "UUID";

	/**
	 * Holder for one AllowedDevice entry; when built by parseAllowedDevices every field is
	 * non-null, because only complete entries are added.
	 */
	public static class AllowedDevice {
		private String uuid;
		private String deviceType;
		private String friendlyName;

		public AllowedDevice(final String uuid, final String deviceType,
				final String friendlyName) {
			this.uuid = uuid;
			this.deviceType = deviceType;
			this.friendlyName = friendlyName;
		}

		public String getFriendlyName() {
			return friendlyName;
		}

		public String getDeviceType() {
			return deviceType;
		}

		/**
		 * Builds the UDN form by prefixing "uuid:", so a uuid of abc-1 yields uuid:abc-1; null or
		 * empty values come back unchanged rather than as a bare prefix.
		 */
		public String getUdn() {
			if (uuid == null || uuid.isEmpty()) {
				return uuid;
			} else {
				return "uuid:" + uuid;
			}
		}

		public String getUuid() {
			return uuid;
		}

	}
	/**
	 * Holder for one Device entry; name, id and mac are non-null when built by
	 * parseRegisteredDevices, while dtlaIdHash and expireDate may be null when their tags were
	 * absent or empty.
	 */
	public static class RegisteredDevice {
		private String name;
		private String id ;
		private String mac;
		private String dtlaIdHash;
		private String expireDate;

		public RegisteredDevice(final String name, final String id,
				final String mac, final String dtlaIdHash,final String expireDate) {
			this.name = name;
			this.id = id;
			this.mac = mac;
			this.dtlaIdHash = dtlaIdHash;
			this.expireDate = expireDate;
		}

		public String getDtlaIdHash() {
			return dtlaIdHash;
		}
		public String getExpireDate() {
			return expireDate;
		}

		public String getId() {
			return id;
		}

		public String getMac() {
			return mac;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * Returns the complete AllowedDevice entries in document order, an empty list when none are
	 * complete, or null on any parser error. Because the parser is namespace-aware, tag names are
	 * compared by local name, so a prefixed element still matches.
	 */
	private static List<AllowedDevice> parseAllowedDevices(final String xml) {
		final List<AllowedDevice> devices = new ArrayList<AllowedDevice>();
		XmlPullParserFactory factory;
		XmlPullParser parser = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (final XmlPullParserException e) {
			Log.e(DeviceXmlParser.class.getSimpleName(),
					"XmlPullParserException." + "1");
			return null;
		}
		try {
			parser.setInput(new StringReader(xml));
		} catch (final XmlPullParserException e) {
			Log.e(DeviceXmlParser.class.getSimpleName(),
					"XmlPullParserException." + "2");
			return null;
		}
		try {
			// The three fields are cleared only at the AllowedDevice end tag, not at its start
			// tag, so values read since the previous entry closed also count; a repeated child tag
			// overwrites the earlier value.
			boolean isStarted = false;
			String deviceType = null;
			String uuid = null;
			String friendlyName = null;

			int eventType;
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				if (eventType == XmlPullParser.START_TAG) {
					name = parser.getName();
					// If element is null.
					if (name == null) {
						// Set next event.
						eventType = parser.next();
						// If element is "AllowedDevices".
					} else if (name.equals(allowedDevicesTag)) {
						// Set next event.
						eventType = parser.next();
						// If element is not "AllowedDevices".
					} else {
						// If element is "AllowedDevice".
						if (name.equals(allowedDeviceTag)) {
							isStarted = true;
							// Set next event.
							eventType = parser.next();
							// If element is "UUID".
						} else if (name.equals(uuidTag)) {
							// Text is taken only when it is the very next event, so an empty
							// element such as <UUID/> leaves the field null and the entry is later
							// dropped; the second next() steps onto the closing tag, which the
							// END_TAG branch then skips.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								uuid = parser.getText();
							}
							eventType = parser.next();
							// If element is "DeviceType".
						} else if (name.equals(deviceTypeTag)) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								deviceType = parser.getText();
							}
							eventType = parser.next();
							// If element is "FriendlyName".
						} else if (name.equals(friendlyNameTag)) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								friendlyName = parser.getText();
							}
							eventType = parser.next();
						} else {
							// Unknown start tags are stepped over one event at a time; their text
							// and children produce events that fall through to the other branches
							// without changing state.
							eventType = parser.next();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					name = parser.getName();
					// If element is null.
					if (name == null) {
						// Set next event.
						eventType = parser.next();
						// If element is "AllowedDevices".
					} else if (name.equals(allowedDevicesTag)) {
						// Closing the root ends parsing at once, so anything after
						// </AllowedDevices> is ignored.
						return devices;
						// If element is not "AllowedDevices".
					} else {
						// If element is "AllowedDevice".
						if (name.equals(allowedDeviceTag)) {
							// An entry is kept only if its start tag was seen and all three fields
							// were read; otherwise it is dropped silently.
							if (isStarted && uuid != null
									&& deviceType != null
									&& friendlyName != null) {
								devices.add(new AllowedDevice(uuid, deviceType,
										friendlyName));
							}
							// Reset after every AllowedDevice end, kept or not, so one entry's
							// values cannot leak into the next.
							isStarted = false;
							uuid = null;
							deviceType = null;
							friendlyName = null;
							// Set next event.
							eventType = parser.next();
							// If element is not "AllowedDevice".
						} else {
							eventType = parser.next();
						}
					}
				} else {
					// Text, whitespace between tags and other events carry nothing needed here.
					eventType = parser.next();
				}
			}
			// Reached when the document ends without a closing AllowedDevices tag, for example
			// when the root has another name; entries closed so far are still returned.
			return devices;
		} catch (final Exception e) {
			e.printStackTrace();
			Log.e(DeviceXmlParser.class.getSimpleName(),
					"XmlPullParser Exception.");
			return null;
		}
	}
	
	/**
	 * Same event walk as parseAllowedDevices, for Devices/Device documents. Returns null on any
	 * parser failure and stops at the closing Devices tag.
	 */
	public static List<RegisteredDevice> parseRegisteredDevices(final String xml) {
		final List<RegisteredDevice> devices = new ArrayList<RegisteredDevice>();
		XmlPullParserFactory factory;
		XmlPullParser parser = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (final XmlPullParserException e) {
			Log.e(DeviceXmlParser.class.getSimpleName(),
					"XmlPullParserException." + "1");
			return null;
		}
		try {
			parser.setInput(new StringReader(xml));
		} catch (final XmlPullParserException e) {
			Log.e(DeviceXmlParser.class.getSimpleName(),
					"XmlPullParserException." + "2");
			return null;
		}
		try {
			boolean isStarted = false;
			String name = null;
			String id = null;
			String mac = null;
			String dtlaIdHash = null;
			String expireDate = null;

			int eventType;
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String current_tag_name;
				if (eventType == XmlPullParser.START_TAG) {
					current_tag_name = parser.getName();
					// If element is null.
					if (current_tag_name == null) {
						// Set next event.
						eventType = parser.next();
						// If element is "Devices".
					} else if (current_tag_name.equals(devicesTag)) {
						// Set next event.
						eventType = parser.next();
						// If element is not "Devices".
					} else {
						// If element is "Device".
						if (current_tag_name.equals(deviceTag)) {
							isStarted = true;
							// Set next event.
							eventType = parser.next();
							// If element is "Name".
						} else if (current_tag_name.equals(nameTag)) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								name = parser.getText();
							}
							eventType = parser.next();
							// If element is "ID".
						} else if (current_tag_name.equals(idTag)) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								id = parser.getText();
							}
							eventType = parser.next();
							// If element is "MAC".
						} else if (current_tag_name.equals(macTag)) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								mac = parser.getText();
							}
							eventType = parser.next();
							
						} else if (current_tag_name.equals(dtlaIdHashTag)) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								dtlaIdHash = parser.getText();
							}
							eventType = parser.next();
						
						} else if (current_tag_name.equals(expireDateTag)) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								expireDate = parser.getText();
							}
							eventType = parser.next();
							
						} else {
							eventType = parser.next();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					current_tag_name = parser.getName();
					// If element is null.
					if (current_tag_name == null) {
						// Set next event.
						eventType = parser.next();
						// If element is "Devices".
					} else if (current_tag_name.equals(devicesTag)) {
						return devices;
						// If element is not "Devices".
					} else {
						// If element is "Device".
						if (current_tag_name.equals(deviceTag)) {
							// Only name, id and mac are required; the two optional fields go into
							// the object as read, possibly null.
							if (isStarted && name != null
									&& id != null
									&& mac != null) {
								devices.add(new RegisteredDevice(name, id, mac
										,dtlaIdHash,expireDate));
							}
							// All five fields are cleared at every Device end, so values from one
							// entry never carry into the next.
							isStarted = false;
							name = null;
							id   = null;
							mac  = null;
							dtlaIdHash  = null;
							expireDate  = null;
							// Set next event.
							eventType = parser.next();
							// If element is not "Device".
						} else {
							eventType = parser.next();
						}
					}
				} else {
					eventType = parser.next();
				}
			} 
			return devices;
		} catch (final Exception e) {
			e.printStackTrace();
			Log.e(DeviceXmlParser.class.getSimpleName(),
					"XmlPullParser Exception.");
			return null;
		}
	}	

	/* Maps the allowed media-server and NAS settings devices to setting keys. */
	public static Map<String, String> toDeviceSettings(final String xml) {
		// A null from parsing and an empty list both yield an empty map, so callers cannot tell a
		// parse failure from no devices.
		final List<AllowedDevice> devices = parseAllowedDevices(xml);
		final Map<String, String> settings = new HashMap<String, String>();
		if (devices == null || devices.size() == 0) {
			return settings;
		}
		for (final AllowedDevice device : devices) {
			if (device == null || device.getDeviceType() == null) {
				continue;
			}
			// Prefix matching accepts versioned types, e.g.
			// urn:schemas-upnp-org:device:MediaServer:1 lands under the vdms keys. When several
			// entries match the same prefix, the last one in document order overwrites the earlier
			// values.
			if (device.getDeviceType().startsWith(mediaServerUrn)) {
				settings.put("vdms_udn", device.getUdn());
				settings.put("vdms_friendly_name", device.getFriendlyName());
			} else if (device.getDeviceType().startsWith(nasSettingsUrn)) {
				settings.put("nas_setting_udn", device.getUdn());
				settings.put("nas_setting_friendly_name",
						device.getFriendlyName());
			}
		}

		return settings;
	}
}
