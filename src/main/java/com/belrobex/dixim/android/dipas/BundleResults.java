/*
 * Reads results out of Bundles returned by the license service. Each typed getter first calls
 * throwIfError, which rethrows a ServiceException stored under EXCEPTION_KEY or wraps any other
 * Throwable in a RuntimeException, and only then returns the value under its own key. The key
 * constants are the contract with whatever fills the Bundle. getDeviceName stands apart: it builds
 * a name from the device model and a hash of ANDROID_ID, then caches it.
 */
package com.belrobex.dixim.android.dipas;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.belrobex.dixim.android.definitions.DiPasConstants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class BundleResults {
	public static final String SERVICE_DEFINITION = DiPasConstants.licenseStateChangeAction;

	public static final String EXCEPTION_KEY = "exception";

	public static final String DEVICE_LICENSE_LIST_KEY = "device_license_list";
	public static final String DLPA_DEVICE_ID_KEY = "dlpa_device_id";
	public static final String DEVICE_FRIENDLY_NAME_KEY = "device_friendly_name";
	public static final String PRODUCT_SERIAL_KEY = "product_serial";
	public static final String LOGIN_SESSION_KEY = "login_session";
	public static final String USER_LICENSE_LIST_KEY = "user_license_list";

	public static void throwIfError(final Bundle bundle) throws ServiceException {
		final Throwable exception;

		// The class loader must be set before reading, so that a ServiceException serialized into
		// the Bundle can be resolved when it is unparcelled.
		bundle.setClassLoader(BundleResults.class.getClassLoader());

		// From API 33 the typed overload is used; earlier levels only have the untyped call, so
		// its result is cast.
		if (Build.VERSION.SDK_INT >= 33) {
			exception = bundle.getSerializable(EXCEPTION_KEY, Throwable.class);
		} else {
			exception = (Throwable) bundle.getSerializable(EXCEPTION_KEY);
		}
		// No stored exception means success, and the calling getter goes on to read its value.
		if (exception == null) {
			return;
		}

		if (exception instanceof ServiceException) {
			throw (ServiceException) exception;
		} else {
			throw new RuntimeException("unknown exception occured.", exception);
		}
	}

	/**
	 * Shared across calls and guarded by the synchronized getDeviceName, so the hash is computed
	 * once per process.
	 */
	private static String cachedDeviceName = null;

	public static synchronized String getDeviceName(final Context context) {
		if (cachedDeviceName != null) {
			return cachedDeviceName;
		}

		final String androidId = android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		final StringBuilder sb = new StringBuilder();

		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] digest;

			digest = sha1.digest(androidId.getBytes());

			// Each byte becomes two lowercase hex digits, high nibble first, so the 20-byte SHA-1
			// digest gives 40 characters.
			for (final byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String digestStr = sb.toString();
		// Only the empty builder left when SHA-1 is unavailable is shorter than four characters,
		// and it falls back to 0000.
		if (digestStr.length() < 4) {
			digestStr = "0000";
		}

		// Keeps the last four hex digits: a digest ending in 9c3e yields the model name followed
		// by _9c3e.
		cachedDeviceName = Build.MODEL + "_"
				+ digestStr.substring(digestStr.length() - 4);
		return cachedDeviceName;
	}

	public static List<DeviceLicense> getDeviceLicenseList(final Bundle bundle)
			throws ServiceException {
		// Every getter checks for a stored error before reading; with no error, a key absent from
		// the Bundle gives null.
		throwIfError(bundle);

		return bundle.getParcelableArrayList(DEVICE_LICENSE_LIST_KEY);
	}

	public static DeviceId getDeviceId(final Bundle bundle)
			throws ServiceException {
		throwIfError(bundle);

		return bundle.getParcelable(DLPA_DEVICE_ID_KEY);
	}

	public static String getDeviceFriendlyName(final Bundle bundle)
			throws ServiceException {
		throwIfError(bundle);

		return bundle.getString(DEVICE_FRIENDLY_NAME_KEY);
	}

	public static List<ProductSerial> getProductSerials(final Bundle bundle)
			throws ServiceException {
		throwIfError(bundle);

		return bundle.getParcelableArrayList(PRODUCT_SERIAL_KEY);
	}

	public static LoginSession getLoginSession(final Bundle bundle)
			throws ServiceException {
		throwIfError(bundle);

		return bundle.getParcelable(LOGIN_SESSION_KEY);
	}

	public static List<DeviceLicense> getUserLicenseList(final Bundle bundle)
			throws ServiceException {
		throwIfError(bundle);

		return bundle.getParcelableArrayList(USER_LICENSE_LIST_KEY);
	}
}
