/*
 * Parcelable license record holding raw byte fields, timestamps, names, two lists of KeyedData and
 * two flags. Its lookups return the data of the first list element with a given type.
 * getLicenseKeyOne and getLicenseKeyTwo search the licenses list by KeyedData.TYPE_PRIMARY and
 * TYPE_SECONDARY, and getStatusByte reads the first byte of the entries element with type 1. The
 * parcel layout is spelled out twice, in writeToParcel and in the Parcel constructor, and both
 * must list the fields in the same order.
 */
package com.belrobex.dixim.android.dipas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DeviceLicense implements Parcelable {
	public byte[] payload;
	public String name;
	public int flags;
	public byte[] keyData;
	public byte[] keyDataAlt;
	public byte[] keyDataExtra;
	public long createdAt;
	public long updatedAt;
	public long validFrom;
	public long validUntil;
	public long lastChecked;
	public long expiresAt;
	public String productName;
	public String ownerName;
	public List<KeyedData> entries;
	public List<KeyedData> licenses;
	public boolean flagAlpha;
	public boolean flagBeta;

	public static final int KIND_ONE = 0x00000001;
	public static final int KIND_TWO = 0x00010001;
	public static final int KIND_THREE = 0x00020001;
	public static final int KIND_FOUR = 0x00030001;

	public static final long FOREVER_EXPIRY = 253402300799000L;

	/**
	 * Linear search that returns the first match or null. entries must be non-null, so a license
	 * built with the default constructor needs its lists set first.
	 */
	public byte[] findEntryData(final int type) {
		for (final KeyedData entry : this.entries) {
			if (entry.type == type) {
				return entry.data;
			}
		}
		return null;
	}

	public byte[] findLicenseData(final int type) {
		for (final KeyedData key : this.licenses) {
			if (key.type == type) {
				return key.data;
			}
		}
		return null;
	}

	/**
	 * Returns 0 when no entry of type 1 exists; otherwise returns the first byte of that entry's
	 * data, which must then be non-empty.
	 */
	public byte getStatusByte() {
		final byte[] data = findEntryData(1);
		if (data == null) {
			return 0x00;
		}
		return data[0];
	}

	public byte[] getLicenseKeyOne() {
		return findLicenseData(KeyedData.TYPE_PRIMARY);
	}

	public byte[] getLicenseKeyTwo() {
		return findLicenseData(KeyedData.TYPE_SECONDARY);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeByteArray(this.payload);
		out.writeString(this.name);
		out.writeInt(this.flags);
		out.writeByteArray(this.keyData);
		out.writeByteArray(this.keyDataAlt);
		out.writeByteArray(this.keyDataExtra);
		out.writeLong(createdAt);
		out.writeLong(updatedAt);
		out.writeLong(validFrom);
		out.writeLong(validUntil);
		out.writeLong(lastChecked);
		out.writeLong(expiresAt);
		out.writeString(productName);
		out.writeString(ownerName);
		out.writeTypedList(this.entries);
		out.writeTypedList(this.licenses);
		// Both flags travel as one two-element boolean array. The reader allocates exactly two
		// slots, and readBooleanArray rejects a length mismatch, so adding a flag means changing
		// both sides.
		final boolean[] flagBuffer = new boolean[] { this.flagAlpha,
				this.flagBeta };
		out.writeBooleanArray(flagBuffer);
	}

	public static final Parcelable.Creator<DeviceLicense> CREATOR = new Parcelable.Creator<DeviceLicense>() {
		public DeviceLicense createFromParcel(final Parcel in) {
			return new DeviceLicense(in);
		}

		public DeviceLicense[] newArray(int size) {
			return new DeviceLicense[size];
		}
	};

	public DeviceLicense() {
		// default constructor.
	}

	public DeviceLicense(Parcel in) {
		this.payload = in.createByteArray();
		this.name = in.readString();
		this.flags = in.readInt();
		this.keyData = in.createByteArray();
		this.keyDataAlt = in.createByteArray();
		this.keyDataExtra = in.createByteArray();
		this.createdAt = in.readLong();
		this.updatedAt = in.readLong();
		this.validFrom = in.readLong();
		this.validUntil = in.readLong();
		this.lastChecked = in.readLong();
		this.expiresAt = in.readLong();
		this.productName = in.readString();
		this.ownerName = in.readString();
		// Lists are rebuilt with KeyedData.CREATOR, matching the writeTypedList calls on the
		// writing side.
		this.entries = in.createTypedArrayList(KeyedData.CREATOR);
		this.licenses = in.createTypedArrayList(KeyedData.CREATOR);
		final boolean[] flagBuffer = new boolean[2];
		in.readBooleanArray(flagBuffer);
		this.flagAlpha = flagBuffer[0];
		this.flagBeta = flagBuffer[1];
	}
}
