/*
 * Builds DmpDevice objects either from a UPnP discovery result or from user-supplied values. The
 * discovery path parses the location URI, resolves its host to an IP address, fetches the friendly
 * name, icon, description XML and info map from DmpHelper by UDN, then adds fields parsed from the
 * description to that map before choosing the compatible flag. Any failure along the way returns
 * null instead of a partial device. The manual path stores only the cap strings and the VDMS
 * version taken from the dixim cap, and marks the device neither compatible nor valid.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DeveloperOptions;
import com.belrobex.dixim.android.util.DeviceDatabaseQuery;
import com.belrobex.dixim.android.util.DeviceDescriptionParser;
import com.belrobex.dixim.android.util.DeviceInfo;
import com.belrobex.dixim.android.util.DeviceProviderQueries;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Creates a DmpDevice from a discovered device or manually from given values.
 * 
 */
public class DmpDeviceFactory
{
	/**
	 * Icon size in pixels requested from DmpHelper together with the PNG type.
	 */
	private static final int ICON_WIDTH = 88;
	private static final int ICON_HEIGHT = 88;

	/**
	 * 
	 * @param context
	 *            must not be null
	 * @return newly created DmpDevice. null if the location or its host cannot be resolved, or if the device description, the device info
	 *         or the parsing of the description is not available.
	 */
	public static DmpDevice createFromDiscovery(Context context, String udn, String deviceType, String location)
	{
		String friendlyName = DmpHelper.getFriendlyName(udn);
		String iconUrl = DmpHelper.getDeviceIconUrl(udn, "image/png", ICON_WIDTH, ICON_HEIGHT);

		URI uri;

		try
		{
			uri = new URI(location);
		}
		catch(URISyntaxException e)
		{
			e.printStackTrace();
			return null;
		}

		// getHost is null when the URI has no authority, such as a relative path or a "urn:"
		// string, and the device is then not built.
		String uriHost = uri.getHost();
		if(uriHost == null)
		{
			return null;
		}

		InetAddress ip;

		try
		{
			// A literal IP address is parsed directly; a host name triggers a DNS lookup on the
			// calling thread.
			ip = InetAddress.getByName(uriHost);
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
			return null;
		}

		String ipAddress = ip.getHostAddress();

		String macAddress = DmpHelper.getMacAddress(ipAddress);

		// The host address stored on the device is the same resolved IP string as ipAddress.
		String hostAddress = ipAddress;

		String parsedDescription = DmpHelper.getDeviceDescription(udn);
		if(parsedDescription == null)
		{
			return null;
		}

		// This map receives the parsed fields below and becomes the device's property map as it
		// is.
		Map<String, String> properties = DmpHelper.getDeviceInfo(udn);
		if(properties == null)
		{
			DeveloperOptions.logDebug("UpnpDeviceInfoFactory", "getDeviceInfo failed. udn = " + udn + ", friendlyName = " + friendlyName);
			return null;
		}

		DeviceDescriptionParser parser;
		try
		{
			parser = DeviceDescriptionParser.parse(parsedDescription);
		}
		catch(IOException | SAXException e)
		{
			// Parse failures return null without logging, unlike the earlier URI and host
			// failures.
			return null;
		}
		putIfNotNull(properties, "modelDescription", parser.getModelDescription());
		putIfNotNull(properties, "manufacturer", parser.getManufacturer());
		putIfNotNull(properties, "manufacturerURL", parser.getManufacturerUrl());
		putIfNotNull(properties, "presentationURL", parser.getPresentationUrl());

		boolean remoteDevice = false;
		DeviceDescriptionParser.DtcpInfo dtcpInfo = parser.getDtcpInfo();
		if(dtcpInfo != null)
		{
			// Protocol level 2 or above stores the dlpa keys and takes the remote flag from the
			// dlpa element; levels above 0 but below 2 store the dixim key; level 0 or below adds
			// nothing and leaves remoteDevice false. Example: level 2 with a dlpa remote-device
			// value of "1" gives remoteDevice true.
			if(dtcpInfo.protocolLevel >= 2)
			{
				putIfNotNull(properties, DmpDevice.DLPA_DTCP_PLUS_KEY, dtcpInfo.dtcpPlus);
				putIfNotNull(properties, DmpDevice.DLPA_HAS_TUNER_KEY, dtcpInfo.hasTuner);
				remoteDevice = "1".equals(parser.getDlpaRemoteDevice());
			}
			else if(dtcpInfo.protocolLevel > 0)
			{
				putIfNotNull(properties, DmpDevice.DIXIM_DTCP_PLUS_KEY, dtcpInfo.dtcpPlus);
				String diximRemoteDeviceValue = parser.getDiximRemoteDevice();
				if(diximRemoteDeviceValue != null)
				{
					remoteDevice = "1".equals(diximRemoteDeviceValue);
				}
				else
				{
					// Content provider lookup is used only when the description carries no dixim
					// remote-device value.
					remoteDevice = DeviceDatabaseQuery.isConnectedStatus(context.getContentResolver(), udn);
				}
			}
		}
		putIfNotNull(properties, DmpDevice.DIXIM_CAP_KEY, parser.getDiximCap());
		putIfNotNull(properties, DmpDevice.DLPA_CAP_KEY, parser.getDlpaCap());
		putIfNotNull(properties, DmpDevice.DIXIM_TSHR_KEY, parser.getTshrValue());
		String vdmsVersion = parser.getVdmsVersion();
		putIfNotNull(properties, DmpDevice.DIXIM_V_DMS_KEY, vdmsVersion);

		boolean compatible;
		// When a VDMS version is present, compatible comes from the provider query and
		// remoteDevice is ignored.
		if(vdmsVersion != null)
		{
			compatible = DeviceProviderQueries.isConnected(context.getContentResolver(), udn);
		}
		else
		{
			compatible = remoteDevice;
		}

		// The raw description string is parsed a second time into the DeviceInfo object the device
		// stores.
		final DeviceInfo parsedDescriptionObj = DeviceInfo.parseDeviceInfo(parsedDescription);
		return new DmpDevice(udn, deviceType, location, ipAddress, friendlyName, hostAddress, iconUrl, properties, parsedDescriptionObj, compatible, true);
	}

	private static void putIfNotNull(Map<String, String> properties, String key, String value)
	{
		// Null values are skipped so entries already supplied by DmpHelper are not replaced or
		// removed.
		if(value != null)
		{
			properties.put(key, value);
		}
	}

	/**
	 * 
	 * @param diximCap
	 *            cap value with Dixim specification.
	 * @return new DmpDevice instance
	 */
	public static DmpDevice createManual(String udn, String deviceType, String remoteIpAddress, String friendlyName, String diximCap, String dlpaCap)
	{
		HashMap<String, String> properties;
		// With no cap strings the map stays null and the DmpDevice constructor substitutes an
		// empty one.
		if(diximCap == null && dlpaCap == null)
		{
			properties = null;
		}
		else
		{
			properties = new HashMap<String, String>();
			putIfNotNull(properties, DmpDevice.DIXIM_CAP_KEY, diximCap);
			putIfNotNull(properties, DmpDevice.DLPA_CAP_KEY, dlpaCap);
			// diximCap can be null here when only dlpaCap was supplied.
			String vdmsVersion = DeviceDescriptionParser.extractVdms(diximCap);
			putIfNotNull(properties, DmpDevice.DIXIM_V_DMS_KEY, vdmsVersion);
		}

		// No location, host address, icon or description exist for a manual device, and it starts
		// not compatible and not valid.
		return new DmpDevice(udn, deviceType, null, remoteIpAddress, friendlyName, null, null, properties, null, false, false);
	}
}
