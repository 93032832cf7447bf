/*
 * Holds one discovered or manually entered UPnP device: fixed identity strings, a string property
 * map, an optional parsed description and three flags. Most capability queries read the property
 * map, either directly by key or through DeviceInfoUtil, so anything merged with addProperties or
 * written through getProperties changes their answers. Only connected and valid change after
 * construction, through markConnected and markInvalid. writeToParcel and the private Parcel
 * constructor must write and read the fields in the same order, or a device rebuilt in another
 * process gets shifted values.
 */
package com.belrobex.dixim.android.dmp;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrobex.dixim.android.util.DeveloperOptions;
import com.belrobex.dixim.android.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Store all extracted DMP device info.
 */
public class DmpDevice implements Parcelable
{
	/**
	 * Decoded form of the integer string stored under SC_STATE_KEY; getScState maps the codes 0 to
	 * 3 onto these constants and any other value to UNKNOWN.
	 */
	public enum ScState
	{
		UNKNOWN, NOT_FOUND, VALID_FOUND, INVALID_FOUND
	}

	/**
	 * Rebuilds devices through the private Parcel constructor, which expects exactly the layout
	 * produced by writeToParcel.
	 */
	public static final Parcelable.Creator<DmpDevice> CREATOR = new Parcelable.Creator<DmpDevice>()
	{
		@Override
		public DmpDevice createFromParcel(Parcel in)
		{
			return new DmpDevice(in);
		}

		@Override
		public DmpDevice[] newArray(int size)
		{
			return new DmpDevice[size];
		}
	};

	public static final String NAS_SETTING_UDN_KEY = "nas_setting_udn";
	public static final String NAS_SETTING_FRIENDLY_NAME_KEY = "nas_setting_friendly_name";

	/**
	 * These are prefixes ending in a colon, so the type checks use startsWith and any version
	 * suffix matches, e.g. both "...MediaServer:1" and "...MediaServer:2" count as media servers.
	 */
	private static final String MEDIA_SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:";
	private static final String MEDIA_RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";
	private static final String DRAGD_TYPE = "urn:schemas-belrobex-com:device:DragD:";
	private static final String NAS_SETTINGS_TYPE = "urn:schemas-belrobex-com:device:NASSettings:";
	/**
	 * Integer codes kept as strings under SC_STATE_KEY and translated one to one into ScState by
	 * getScState.
	 */
	private static final int SC_STATE_UNKNOWN = 0;
	private static final int SC_STATE_NOT_FOUND = 1;
	private static final int SC_STATE_VALID_FOUND = 2;
	private static final int SC_STATE_INVALID_FOUND = 3;
	/**
	 * DEFAULT_PRODUCT_ID is what getProductId returns for a missing or unparseable value;
	 * VALID_PRODUCT_ID is the only ID isScValid accepts.
	 */
	private static final int DEFAULT_PRODUCT_ID = 0;
	private static final int VALID_PRODUCT_ID = 2;

	public static final String SC_STATE_KEY = "scState";
	public static final String SC_PRODUCT_ID_KEY = "scProductId";
	public static final String DLPA_DTCP_PLUS_KEY = "dlpa:dtcp-plus";
	public static final String DIXIM_DTCP_PLUS_KEY = "dixim:dtcp-plus";
	public static final String DIXIM_TSHR_KEY = "dixim:tshr";
	public static final String DLPA_HAS_TUNER_KEY = "dlpa:has-tuner";
	public static final String DIXIM_V_DMS_KEY = "dixim:v-dms";
	public static final String DIXIM_CAP_KEY = "dixim:CAP";
	public static final String DLPA_CAP_KEY = "dlpa:CAP";
	public static final String DRAGD_UDN_KEY = "dixim_dragd_udn";
	public static final String DRAGD_FRIENDLY_NAME_KEY = "dixim_dragd_friendly_name";
	public static final String VDMS_UDN_KEY = "vdms_udn";
	public static final String VDMS_FRIENDLY_NAME_KEY = "vdms_friendly_name";

	private final String udn;
	private final String deviceType;
	private final String location;
	private final String ipAddress;
	private final String friendlyName;
	private final String hostAddress;
	private final String iconUrl;
	/**
	 * Never null after construction and handed out by reference, so changes made by callers of
	 * getProperties are seen by every property-based query.
	 */
	private final Map<String, String> properties;
	private final DeviceInfo parsedDescription;
	private final boolean compatible;
	/**
	 * connected and valid are the only mutable state; both are carried across parcels along with
	 * compatible.
	 */
	private boolean connected;
	private boolean valid;

	/**
	 * @param properties
	 *            Maybe null.
	 */
	public DmpDevice(String udn, String deviceType, String location, String ipAddress, String friendlyName, String hostAddress, String iconUrl,
	        Map<String, String> properties, DeviceInfo parsedDescription, boolean compatible, boolean isValid)
	{
		this.udn = udn;
		this.deviceType = deviceType;
		this.location = location;
		this.ipAddress = ipAddress;
		this.friendlyName = friendlyName;
		this.hostAddress = hostAddress;
		this.iconUrl = iconUrl;
		// A null map is replaced by an empty HashMap so getters can call get without null checks;
		// a non-null map is stored as given, so the caller and this device share it.
		this.properties = properties != null ? properties : new HashMap<String, String>();
		this.parsedDescription = parsedDescription;
		this.compatible = compatible;
		this.valid = isValid;
		this.connected = false;
	}

	private DmpDevice(Parcel in)
	{
		this.udn = in.readString();
		this.deviceType = in.readString();
		this.location = in.readString();
		this.ipAddress = in.readString();
		this.friendlyName = in.readString();
		this.hostAddress = in.readString();
		this.iconUrl = in.readString();

		// Properties travel as two parallel string lists, keys first and values second, in the
		// order writeToParcel iterated the map; pairs are rebuilt by position.
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		in.readStringList(keys);
		in.readStringList(values);
		this.properties = new HashMap<String, String>();
		Iterator<String> keyItr = keys.iterator();
		Iterator<String> valueItr = values.iterator();
		// Driven by the key list only; the value list written alongside has the same length, so
		// each value next() pairs with exactly one key.
		while(keyItr.hasNext())
		{
			String key = keyItr.next();
			String value = valueItr.next();
			this.properties.put(key, value);
		}
		// Uses this class's loader so the DeviceInfo Parcelable class can be found; a null
		// description written by writeToParcel comes back as null.
		this.parsedDescription = in.readParcelable(getClass().getClassLoader());
		// Array length must stay 3 and the order compatible, connected, valid must match the array
		// written in writeToParcel.
		boolean[] boolFlags = new boolean[3];
		in.readBooleanArray(boolFlags);
		this.compatible = boolFlags[0];
		this.connected = boolFlags[1];
		this.valid = boolFlags[2];
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getDiximCap()
	{
		return getProperty(DIXIM_CAP_KEY);
	}

	/**
	 * @return Product ID of the device. {@value #DEFAULT_PRODUCT_ID} if not set or not a number.
	 */
	public int getProductId()
	{
		// Example: "2" gives 2, "abc" is logged and gives 0, and an absent key gives 0 without
		// logging.
		String str = this.properties.get(SC_PRODUCT_ID_KEY);
		if(str == null)
		{
			return DEFAULT_PRODUCT_ID;
		}
		try
		{
			return Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			DeveloperOptions.logException(e);
			return DEFAULT_PRODUCT_ID;
		}
	}

	/**
	 * @return SC state stored in the properties. {@link ScState#UNKNOWN} if missing or unrecognized.
	 */
	public ScState getScState()
	{
		String str = this.properties.get(SC_STATE_KEY);
		if(str == null)
		{
			return ScState.UNKNOWN;
		}
		try
		{
			// Example: "2" returns VALID_FOUND, "7" falls to the default and returns UNKNOWN, "x"
			// throws and is logged before returning UNKNOWN.
			switch(Integer.parseInt(str))
			{
				case SC_STATE_UNKNOWN:
				{
					return ScState.UNKNOWN;
				}
				case SC_STATE_NOT_FOUND:
				{
					return ScState.NOT_FOUND;
				}
				case SC_STATE_VALID_FOUND:
				{
					return ScState.VALID_FOUND;
				}
				case SC_STATE_INVALID_FOUND:
				{
					return ScState.INVALID_FOUND;
				}
				default:
				{
					return ScState.UNKNOWN;
				}
			}
		}
		catch(NumberFormatException e)
		{
			DeveloperOptions.logException(e);
			return ScState.UNKNOWN;
		}
	}

	public String getDlpaCap()
	{
		return getProperty(DLPA_CAP_KEY);
	}

	public String getIconUrl()
	{
		return this.iconUrl;
	}

	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public String getProperty(String key)
	{
		return this.properties.get(key);
	}

	/**
	 * 
	 * @return Any changes on this <b>will</b> be reflected on the map in the device itself.
	 */
	public Map<String, String> getProperties()
	{
		return this.properties;
	}

	public String getHostAddress()
	{
		return this.hostAddress;
	}

	public String getLocation()
	{
		return this.location;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}

	public String getFriendlyName()
	{
		return this.friendlyName;
	}

	public String getNasSettingFriendlyName()
	{
		return this.properties.get(NAS_SETTING_FRIENDLY_NAME_KEY);
	}

	public String getNasSettingUdn()
	{
		return this.properties.get(NAS_SETTING_UDN_KEY);
	}

	public String getSptvCap()
	{
		return DeviceInfoUtil.getSptvCap(this.properties);
	}

	public String getDeviceType()
	{
		return this.deviceType;
	}

	public String getUdn()
	{
		return this.udn;
	}

	public boolean isSptvCapable()
	{
		return DeviceInfoUtil.hasSptvCap(this.properties);
	}

	/**
	 * 
	 * @return The valid flag given on creation; cleared by {@link #markInvalid()}.
	 */
	public boolean isValid()
	{
		return this.valid;
	}

	/**
	 * @return {@code true} if the product ID equals {@value #VALID_PRODUCT_ID}.
	 */
	public boolean isScValid()
	{
		// Depends only on the product ID, not on getScState; a device with scState "3" and
		// scProductId "2" still returns true.
		int productId = getProductId();
		return productId == VALID_PRODUCT_ID;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.udn);
		dest.writeString(this.deviceType);
		dest.writeString(this.location);
		dest.writeString(this.ipAddress);
		dest.writeString(this.friendlyName);
		dest.writeString(this.hostAddress);
		dest.writeString(this.iconUrl);

		// Splits the map into two lists in one pass so keys and values keep matching positions for
		// the reading constructor.
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for(Map.Entry<String, String> entry : this.properties.entrySet())
		{
			keys.add(entry.getKey());
			values.add(entry.getValue());
		}
		dest.writeStringList(keys);
		dest.writeStringList(values);
		dest.writeParcelable(this.parsedDescription, flags);
		// Order here is the contract read back by the Parcel constructor.
		dest.writeBooleanArray(new boolean[] { this.compatible, this.connected, this.valid });
	}

	public boolean isMediaServer()
	{
		// Throws NullPointerException if deviceType is null, since the constructor stores it
		// unchecked; the same holds for isMediaRenderer, isDragDevice and isNasSettings.
		return this.deviceType.startsWith(MEDIA_SERVER_TYPE);
	}

	public boolean isMediaRenderer()
	{
		return this.deviceType.startsWith(MEDIA_RENDERER_TYPE);
	}

	/**
	 * 
	 * @return <tt>true</tt> if the device has a VDMS. <tt>false</tt> otherwise.
	 * @see #DIXIM_V_DMS_KEY
	 */
	public boolean hasVdms()
	{
		// Only key presence counts: any stored value, including an empty string, makes this return
		// true.
		String vdms = this.properties.get(DIXIM_V_DMS_KEY);

		if(vdms != null)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public DeviceInfo getParsedDescription()
	{
		return this.parsedDescription;
	}

	public String getVdmsUdn()
	{
		return this.properties.get(VDMS_UDN_KEY);
	}

	public String getVdmsFriendlyName()
	{
		return this.properties.get(VDMS_FRIENDLY_NAME_KEY);
	}

	public String getDragdUdn()
	{
		return this.properties.get(DRAGD_UDN_KEY);
	}

	/**
	 * @return Returns {@code true} if and only if device type starts with {@value #DRAGD_TYPE}.
	 */
	public boolean isDragDevice()
	{
		return this.deviceType.startsWith(DRAGD_TYPE);
	}

	public void markConnected()
	{
		this.connected = true;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	/**
	 * @return Returns {@code true} if and only if device type starts with {@value #NAS_SETTINGS_TYPE}.
	 */
	public boolean isNasSettings()
	{
		return this.deviceType.startsWith(NAS_SETTINGS_TYPE);
	}

	/**
	 * @return {@code true} if this device is nasne. {@code false} otherwise.
	 */
	public boolean isNasne()
	{
		// Delegates to the modelName property, matched case-insensitively, so a device without
		// that property is never nasne.
		return DeviceInfoUtil.isNasne(this.properties);
	}

	/**
	 * 
	 * @return Value of {@link #compatible}.
	 */
	public boolean isCompatible()
	{
		return this.compatible;
	}

	/**
	 * @return {@code true} if this device is c01 as model. {@code false} otherwise.
	 */
	public boolean isC01AsModel()
	{
		return DeviceInfoUtil.isC01AsModel(this.properties);
	}

	public void addProperties(Map<String, String> properties)
	{
		// putAll overwrites existing keys with the new values, and a null map argument throws
		// NullPointerException.
		this.properties.putAll(properties);
	}

	public void markInvalid()
	{
		// One-way within this object: no method sets valid back to true.
		this.valid = false;
	}
}
