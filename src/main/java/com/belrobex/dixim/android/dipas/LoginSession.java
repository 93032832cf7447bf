/*
 * Parcelable session value made of a token byte array, an int version and a long expiresAt,
 * carried between processes in that field order.
 */
package com.belrobex.dixim.android.dipas;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginSession implements Parcelable {
	public final byte[] token;
	public final int version;
	public final long expiresAt;

	public LoginSession(final byte token[], int version, long expiresAt) {
		this.token = token;
		this.version = version;
		this.expiresAt = expiresAt;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(token);
		out.writeInt(version);
		out.writeLong(expiresAt);
	}

	public static final Parcelable.Creator<LoginSession> CREATOR = new Parcelable.Creator<LoginSession>() {
		@Override
		public LoginSession createFromParcel(Parcel in) {
			return new LoginSession(in);
		}

		@Override
		public LoginSession[] newArray(int size) {
			return new LoginSession[size];
		}
	};

	/**
	 * Field order must match writeToParcel exactly. The parcel carries no tags, so reading the int
	 * and the long in swapped order would misread the remaining bytes.
	 */
	public LoginSession(Parcel in) {
		this.token = in.createByteArray();
		this.version = in.readInt();
		this.expiresAt = in.readLong();
	}
}
