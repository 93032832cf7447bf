package com.belrobex.dixim.android.definitions;

import android.net.Uri;
import android.provider.BaseColumns;

public class RemoteAccessContract
{
	protected static final String contentScheme = "content://";
	
	public static final int typeLocal = 0;
	public static final int typeRemote = 1;
	
	/**
	 * Status codes 0 to 2; no column here is tied to them.
	 */
	public static final int statusIdle = 0;
	public static final int statusActive = 1;
	public static final int statusError = 2;
	
	public static final String remoteAccessAuthority = RemoteAccessConfig.remoteAccessProviderAuthority;
	public static final String remoteAccessPlusAuthority = RemoteAccessConfig.remoteAccessPlusProviderAuthority;
    
	/**
	 * Extending BaseColumns also gives every table the standard _ID and _COUNT column names.
	 */
	public interface DeviceColumns extends BaseColumns
    {
	    String udnColumn = "udn";
	    String registerNameColumn = "register_name";
	    String registerDateColumn = "register_date";
	    String friendlyNameColumn = "friendly_name";
	    String expireDateColumn = "expire_date";
	    String registerStatusColumn = "register_status";
	    String connectionStatusColumn = "connection_status";
	}
		
	public interface RemoteDeviceColumns extends DeviceColumns
	{
		String descriptionColumn = "description";
		String hasTunerColumn = "has_tuner";
	}
	
	public static final class RemoteDeviceTable implements RemoteDeviceColumns
    {
		public static final String tableName = "remotedevice";
        public static final String contentType = "vnd.belrobex.dixim.android.remoteaccess.RemoteAccessProvider.RemoteDevice";
        /**
         * The row id column is BaseColumns._ID, the string "_id".
         */
        public static final String idColumnName = _ID;
        public static final Uri CONTENT_URI = Uri.parse(contentScheme + remoteAccessAuthority + "/" + tableName);
    }
	
	/**
	 * Plus devices reuse the shared device columns and add display name and two UDN references.
	 */
	public interface RemoteDevicePlusColumns extends DeviceColumns
	{
		String displayNameColumn = "display_name";
		String vmsUdnColumn = "vms_udn";
		String nasSettingUdnColumn = "nas_setting_udn";
	}

	public static final class RemoteDevicePlusTable implements RemoteDevicePlusColumns
    {
		public static final String tableName = "remote_plus_device";
        public static final String contentType = "vnd.belrobex.dixim.android.remoteaccess.RemoteAccessPlusProvider.RemoteDevicePlus";
        public static final String idColumnName = _ID;
        public static final Uri CONTENT_URI = Uri.parse(contentScheme + remoteAccessPlusAuthority + "/" + tableName);
    }
	
}
