/*
 * Reads the IPPLTV capability block from device XML and carries it as a Parcelable value.
 * parseDeviceInfo pulls list presence, version, recording modes and capability from vli-prefixed
 * elements. getRecModes and getRecState gate their answers on isSupported, which needs both the
 * list element and a version of 1.0 or higher. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceInfo implements Parcelable{

	/**
	 * True when an X_IPPLTV_LIST element was seen; support needs this together with the version.
	 */
	private boolean listPresent;
	private String version;
	private String recMode;
	private String capability;
	public static final int MODE_ON = 1;
	public static final int MODE_OFF = 0;

	public DeviceInfo(boolean list, String version, String rec, String cap) {
		listPresent = list;
		this.version = version;
		recMode = rec;
		capability = cap;
	}

	/**
	 * Parses IPPLTV DeviceInfo
	 * @param xml
	 * @return parsed info for success parsing. null for failure.
	 */
	public static DeviceInfo parseDeviceInfo(String xml) {
		String logTag = "DigaIPPLTVDeviceInfo";
		XmlPullParser parser;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness is what makes getPrefix return "vli"; without it the prefix
			// checks below would never match.
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException first) {
			first.printStackTrace();
			return null;
		}
		try {
			parser.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			Log.e(logTag, "XmlPullParserException.");
			return null;
		}

		boolean listPresent = false;
		String version = null;
		String recMode = null;
		String cap = null;
		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// only elements with the "vli" prefix are read.
					if (parser.getPrefix() != null && parser.getPrefix().equals("vli"))
					{
						String elementName = parser.getName();
						if (elementName != null) {
							if (elementName.equals("X_IPPLTV_LIST")) {
								listPresent = true;
							}
							else if (elementName.equals("X_IPPLTV_VERSION")) {	// <vli:X_IPPLTV_VERSION>
								// The value is read only when the event right after the start tag
								// is text, so an empty element leaves the field null.
								if (parser.next() == XmlPullParser.TEXT) {
									version = parser.getText();
								}
							}
							else if (elementName.equals("X_IPPLTV_RECMODE")) {	// <vli:X_IPPLTV_RECMODE>
								if (parser.next() == XmlPullParser.TEXT) {
									recMode = parser.getText();
								}
							}
							else if (elementName.equals("X_IPPLTV_CAP")) {	// <vli:X_IPPLTV_CAP>
								if (parser.next() == XmlPullParser.TEXT) {
									cap = parser.getText();
								}
							}
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					// A tag without prefix yields "null:" plus its name here, so it can never
					// match the stop tag.
					String elementName = parser.getPrefix() + ":" + parser.getName();
					if (elementName.equals("vli:X_IPPLTV_LIST"))	// terminate point.
					{
						break;
					}
				}
				eventType = parser.next();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "XmlPullParser Exception.");
			return null;
		}
		// The version is the only required value; a document without it parses to null even if the
		// list element was present.
		if (version == null)
			return null;
		DeveloperOptions.logDebug(logTag, "version=" + version + ", recMode=" + recMode + ", cap=" + cap);
		return new DeviceInfo(listPresent, version, recMode, cap);
	}

	/**
	 * For "IPPLTV-1.0" the prefix is removed and 1.0 passes; "IPPLTV-0.9" or a non-numeric rest
	 * such as "IPPLTV-x" gives false.
	 */
	private boolean isVersionAtLeastOne(String version) {
		if (version == null)
			return false;
		String number = version.replaceFirst("IPPLTV-", "");
		try {
			if (Float.parseFloat(number) >= 1.0)
				return true;
		} catch (NumberFormatException e) {
		}
		return false;
	}
	/**
	 * 存在だけではダメ。
	 * バージョンがIPPLTV-1.0以上。
	 * @return
	 */
	public int getSupportFlag() {
		if (listPresent && isVersionAtLeastOne(version)) {	// null check of version performed here.
			return MODE_ON;
		}
		else
			return MODE_OFF;
	}

	public String[] getRecModes() {
		if (!isSupported())
			return null;
		if (recMode != null) {
			// "MS,DR" yields two modes; a value of only commas splits to an empty array and falls
			// back to the single default "MS".
			String[] result = recMode.split(",");
			if (result.length > 0)
				return result;
		}
		return new String[]{"MS"};
	}
	/**
	 * Returns -1 when unsupported, 1 when the capability is exactly "REC_PAUSE", and 0 otherwise.
	 */
	public int getRecState() {
		if (!isSupported())
			return -1;
		if (capability != null) {
			if (capability.equals("REC_PAUSE"))
				return 1;
		}
		return 0;
	}
	
	public boolean isSupported() {
		return getSupportFlag() == DeviceInfo.MODE_ON;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag goes through a one-element array because it is written with writeBooleanArray;
		// the reader must pass an array of the same length.
		boolean[] boolArray = new boolean[1];
		boolArray[0] = listPresent;
		dest.writeBooleanArray(boolArray);
		dest.writeString(version);
		dest.writeString(recMode);
		dest.writeString(capability);
	}

	public static final Parcelable.Creator<DeviceInfo> CREATOR
	= new Parcelable.Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};

	// constructor for deserializing.
	protected DeviceInfo(Parcel in) {
		// Reads in the order writeToParcel wrote: flag, version, recMode, capability.
		listPresent = false;
		boolean[] boolArray = new boolean[1];
		in.readBooleanArray(boolArray);
		listPresent = boolArray[0];
		version = in.readString();
		recMode = in.readString();
		capability = in.readString();
	}
}
