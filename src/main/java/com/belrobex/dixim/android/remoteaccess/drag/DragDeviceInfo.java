/*
 * Immutable holder for one remote device's name, UDN, last-seen time and online flag, with
 * Parcelable support so instances can travel through an Android Parcel. writeToParcel and the
 * private Parcel constructor must write and read the same fields in the same order and types.
 */
package com.belrobex.dixim.android.remoteaccess.drag;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * リモートデバイス情報格納クラス
 **/
public class DragDeviceInfo implements Parcelable {
	/** 機器名 */
	private final String name;
	/** UDN情報 */
	private final String udn;
	/** 最終確認時間 */
	private final long lastSeen;

	/** 接続状態 */
	private final boolean online;

	// =============================================================================
	// Getter
	// =============================================================================

	/**
	 * 最終確認時刻取得
	 * 
	 * @return 最終確認時刻
	 */
	public long getLastSeen() {
		return lastSeen;
	}

	/**
	 * UDN取得
	 * 
	 * @return UDN
	 */
	public String getUdn() {
		return udn;
	}

	/**
	 * 名前取得
	 * 
	 * @return 機器名
	 */
	public String getName() {
		return name;
	}

	/**
	 * オンラインフラグ取得
	 * 
	 * @return オンラインフラグ
	 */
	public boolean isOnline() {
		return online;
	}

	// =============================================================================
	// Parcel周り
	// =============================================================================
	@Override
	public int describeContents() {
		// Zero means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order is name, udn, lastSeen, online; the private Parcel constructor reads in
		// exactly this order, so both must change together.
		out.writeString(name);
		out.writeString(udn);
		out.writeLong(lastSeen);
		// The flag is stored as a byte, 1 for true and 0 for false.
		out.writeByte((byte) (online ? 1 : 0));
	}

	/**
	 * CTOR
	 * @param name 機器名
	 * @param udn UDN
	 * @param lastSeen 最終確認時刻
	 * @param online オンライン状態
	 */
	public DragDeviceInfo(final String name, final String udn,
			final long lastSeen, final boolean online) {
		this.name = name;
		this.udn = udn;
		this.lastSeen = lastSeen;
		this.online = online;
	}

	/**
	 * Parcelable生成に利用するCTOR
	 * @param in 読み込み元Parcel
	 */
	private DragDeviceInfo(final Parcel in) {
		this.name = in.readString();
		this.udn = in.readString();
		this.lastSeen = in.readLong();
		// Any nonzero byte reads as true, so a written 1 restores true and 0 restores false.
		this.online = in.readByte() != 0;
	}

	/**
	 * The Parcelable contract requires this public static CREATOR field for rebuilding instances
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<DragDeviceInfo> CREATOR = new Parcelable.Creator<DragDeviceInfo>() {
		@Override
		public DragDeviceInfo createFromParcel(final Parcel parcel) {
			return new DragDeviceInfo(parcel);
		}

		@Override
		public DragDeviceInfo[] newArray(final int size) {
			// The returned array holds only nulls.
			return new DragDeviceInfo[size];
		}
	};

}
