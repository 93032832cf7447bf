/*
 * Parcelable holder for two byte arrays. They are written and read back in the same order, primary
 * then secondary, so a DeviceId survives a Binder hop.
 */
package com.belrobex.dixim.android.dipas;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceId implements Parcelable {
	public final byte[] primaryKey;
	public final byte[] secondaryKey;

	public DeviceId(final byte[] primaryKey, final byte[] secondaryKey) {
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(primaryKey);
		out.writeByteArray(secondaryKey);
	}

	public static final Parcelable.Creator<DeviceId> CREATOR = new Parcelable.Creator<DeviceId>() {
		@Override
		public DeviceId createFromParcel(Parcel in) {
			return new DeviceId(in);
		}

		@Override
		public DeviceId[] newArray(int size) {
			return new DeviceId[size];
		}
	};

	/**
	 * Must read the fields in exactly the order writeToParcel wrote them; an array written as null
	 * comes back as null.
	 */
	public DeviceId(Parcel in) {
		this.primaryKey = in.createByteArray();
		this.secondaryKey = in.createByteArray();
	}
}
