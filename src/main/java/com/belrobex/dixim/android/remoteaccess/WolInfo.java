/*
 * Carries a byte payload and a list of port and MAC address pairs through a Parcel so that the
 * data can cross process boundaries. writeToParcel and the Parcel constructors must handle fields
 * in the same order: payload length, payload bytes, then the typed list, and for each pair the
 * port, the address length and the address bytes. A null payload or address cannot be written.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WolInfo implements Parcelable {

	public static class MacAndPort implements Parcelable {
		private final int port;
		private final byte[] macAddress;

		public MacAndPort(int port, byte[] macAddress) {
			this.port = port;
			this.macAddress = macAddress;
		}

		public byte[] getMacAddress() {
			return macAddress;
		}

		public int getPort() {
			return port;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(port);
			// The length is written separately so the reading constructor can allocate an array of
			// exactly that size, which Parcel.readByteArray requires.
			dest.writeInt(macAddress.length);
			dest.writeByteArray(macAddress);
		}

		public static final Parcelable.Creator<MacAndPort> CREATOR = new Parcelable.Creator<WolInfo.MacAndPort>() {
			@Override
			public MacAndPort createFromParcel(Parcel source) {
				return new MacAndPort(source);
			}

			@Override
			public MacAndPort[] newArray(int size) {
				return new MacAndPort[size];
			}

		};

		public MacAndPort(Parcel in) {
			port = in.readInt();
			macAddress = new byte[in.readInt()];
			in.readByteArray(macAddress);
		}
	}
	private final byte[] payload;
	private final List<MacAndPort> macAndPorts;

	public WolInfo(byte[] packet, List<MacAndPort> macs) {
		this.payload = packet;
		// The list is wrapped, not copied, so later changes to the caller's list still show
		// through this read-only view.
		this.macAndPorts = Collections.unmodifiableList(macs);
	}

	public byte[] getPayload() {
		return payload;
	}

	public List<MacAndPort> getMacAndPorts() {
		return macAndPorts;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(payload.length);
		dest.writeByteArray(payload);
		dest.writeTypedList(macAndPorts);
	}

	public static final Parcelable.Creator<WolInfo> CREATOR = new Parcelable.Creator<WolInfo>() {
		@Override
		public WolInfo createFromParcel(Parcel source) {
			return new WolInfo(source);
		}

		@Override
		public WolInfo[] newArray(int size) {
			return new WolInfo[size];
		}

	};

	public WolInfo(Parcel in) {
		payload = new byte[in.readInt()];
		in.readByteArray(payload);
		List<MacAndPort> list = new ArrayList<WolInfo.MacAndPort>();
		// readTypedList rebuilds each pair through MacAndPort.CREATOR, mirroring the
		// writeTypedList call in writeToParcel.
		in.readTypedList(list, MacAndPort.CREATOR);
		macAndPorts = Collections.unmodifiableList(list);
	}
}
