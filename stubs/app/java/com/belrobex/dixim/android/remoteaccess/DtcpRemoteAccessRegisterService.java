/*
 * Stand-in for the DTCP register service, which fronts the maker's DTCP library (not available
 * here). It is bound by class name from dtcpplus.DtcpRegistrationTask and serves
 * IDtcpRemoteAccessRegister: init always succeeds, the device ID hash is the SHA-1 of a device ID
 * from the system property "dtcpplus.device_id" (with a fixed default), and register only checks
 * that the NAS accepts a TCP connection on its RSRegiSocket address.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DtcpRemoteAccessRegisterService extends Service {
	private static final String DEVICE_ID_PROPERTY = "dtcpplus.device_id";
	private static final String DEFAULT_DEVICE_ID = "dtcpplus-stand-in-device";

	private static final int STATUS_OK = 0;
	/** The NAS refused the connection or could not be reached. */
	private static final int STATUS_CONNECT_FAILED = -1;
	/** The NAS did not accept the connection within the timeout. */
	private static final int STATUS_TIMEOUT = -2;

	private final IDtcpRemoteAccessRegister.Stub binder = new IDtcpRemoteAccessRegister.Stub() {
		@Override
		public boolean dtcpInit() {
			return true;
		}

		@Override
		public String getDeviceIdHash() {
			return hash(System.getProperty(DEVICE_ID_PROPERTY, DEFAULT_DEVICE_ID));
		}

		@Override
		public int register(String host, int port, int timeoutMs) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), timeoutMs);
				return STATUS_OK;
			} catch (SocketTimeoutException e) {
				return STATUS_TIMEOUT;
			} catch (IOException e) {
				return STATUS_CONNECT_FAILED;
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					// Nothing is left to release.
				}
			}
		}

		@Override
		public void dtcpShutdown() {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Upper-case hex SHA-1 of the ID's UTF-8 bytes, or null when SHA-1 is unavailable.
	 */
	private static String hash(String deviceId) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest(deviceId.getBytes(StandardCharsets.UTF_8));
			StringBuilder text = new StringBuilder();
			for (byte b : digest) {
				text.append(String.format("%02X", b & 0xFF));
			}
			return text.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
