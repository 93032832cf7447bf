/*
 * Parcelable pair of an int type tag and a byte array. DeviceLicense searches lists of these by
 * tag and uses TYPE_PRIMARY and TYPE_SECONDARY for its two license keys.
 */
package com.belrobex.dixim.android.dipas;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyedData implements Parcelable {
	public final int type;
	public final byte[] data;

	public static final int TYPE_PRIMARY = 1;
	public static final int TYPE_SECONDARY = 2;

	public KeyedData(final int type, final byte[] data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeByteArray(data);
	}

	public static final Parcelable.Creator<KeyedData> CREATOR = new Parcelable.Creator<KeyedData>() {
		@Override
		public KeyedData createFromParcel(Parcel in) {
			return new KeyedData(in);
		}

		@Override
		public KeyedData[] newArray(int size) {
			return new KeyedData[size];
		}
	};

	/**
	 * Reads type and then data, the same order writeToParcel uses.
	 */
	public KeyedData(Parcel in) {
		this.type = in.readInt();
		this.data = in.createByteArray();
	}
}
