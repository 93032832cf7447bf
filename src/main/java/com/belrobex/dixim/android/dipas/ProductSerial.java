/*
 * Parcelable product serial with a status enum and a registration time; the status crosses the
 * parcel as its ordinal.
 */
package com.belrobex.dixim.android.dipas;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductSerial implements Parcelable {
	public final String serialNumber;
	public final ProductStatus status;
	public final long registeredAt;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serialNumber);
		// The ordinal is positional: AVAILABLE writes 1 and reads back as AVAILABLE only while
		// both sides keep the same enum order. status must be non-null here.
		out.writeInt(status.ordinal());
		out.writeLong(registeredAt);
	}

	public static final Parcelable.Creator<ProductSerial> CREATOR = new Parcelable.Creator<ProductSerial>() {
		@Override
		public ProductSerial createFromParcel(Parcel in) {
			return new ProductSerial(in);
		}

		@Override
		public ProductSerial[] newArray(int size) {
			return new ProductSerial[size];
		}
	};

	public static enum ProductStatus {
		UNKNOWN, AVAILABLE, UNAVAILABLE
	}

	public ProductSerial(final String serialNumber,
			final ProductStatus status, final long registeredAt) {
		this.serialNumber = serialNumber;
		this.status = status;
		this.registeredAt = registeredAt;
	}

	private ProductSerial(Parcel in) {
		this.serialNumber = in.readString();
		// An ordinal outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		this.status = ProductStatus.values()[in.readInt()];
		this.registeredAt = in.readLong();
	}
}
