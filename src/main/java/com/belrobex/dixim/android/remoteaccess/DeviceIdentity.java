/*
 * Describes a device by manufacturer, model name and model number, and can travel through an
 * Android Parcel. hasEnoughInfo gates matchesDevice, which compares only manufacturer and model
 * name with another identity. toKeyValueList flattens the set fields into alternating key and
 * value strings. writeToParcel and the private Parcel constructor must use the same field order.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DeviceIdentity implements Parcelable {

	private String manufacturer = null;
	private String modelName = null;
	private String modelNumber = null;

	public DeviceIdentity(String aManufacturer, String aModelName, String aModelNumber) {
		manufacturer = aManufacturer;
		modelName = aModelName;
		modelNumber = aModelNumber;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	/**
	 * Requires at least two non-empty fields here and a non-null manufacturer and model name; the
	 * model number is never compared. The null check is still needed because hasEnoughInfo passes
	 * on model number plus one other field: manufacturer "A", model name null and model number "X"
	 * returns false. The argument must not be null, since its fields are read directly.
	 */
	public boolean matchesDevice(DeviceIdentity aDeviceIdentity) {

		if (!hasEnoughInfo()) {
			return false;
		}
		if (manufacturer == null || modelName == null) {
			return false;
		}

		if (manufacturer.equals(aDeviceIdentity.manufacturer) && modelName.equals(aDeviceIdentity.modelName)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Counts fields that are neither null nor empty and needs two; manufacturer "", model name "M"
	 * and model number "N" count 2 and pass.
	 */
	public boolean hasEnoughInfo() {
		int requiredFieldsCount = 0;
		if (manufacturer != null && !manufacturer.equals("")) {
			requiredFieldsCount++;
		}
		if (modelName != null && !modelName.equals("")) {
			requiredFieldsCount++;
		}
		if (modelNumber != null && !modelNumber.equals("")) {
			requiredFieldsCount++;
		}
		if (requiredFieldsCount >= 2) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Adds a key name and then its value for each non-null field, in fixed order, keeping empty
	 * strings; manufacturer "A" and model number "N" give [manufacturer, A, modelNumber, N].
	 */
	public List<String> toKeyValueList() {

		List<String> list = new ArrayList<String>();

		if (manufacturer != null) {
			list.add("manufacturer");
			list.add(manufacturer);
		}
		if (modelName != null) {
			list.add("modelName");
			list.add(modelName);
		}
		if (modelNumber != null) {
			list.add("modelNumber");
			list.add(modelNumber);
		}
		return list;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the reads in the private Parcel constructor.
		dest.writeString(manufacturer);
		dest.writeString(modelName);
		dest.writeString(modelNumber);
	}

	public static final Parcelable.Creator<DeviceIdentity> CREATOR = new Parcelable.Creator<DeviceIdentity>() {
		@Override
		public DeviceIdentity[] newArray(int size) {
			return new DeviceIdentity[size];
		}

		@Override
		public DeviceIdentity createFromParcel(Parcel source) {
			return new DeviceIdentity(source);
		}
	};

	private DeviceIdentity(Parcel source) {
		manufacturer = source.readString();
		modelName = source.readString();
		modelNumber = source.readString();
	}
}
