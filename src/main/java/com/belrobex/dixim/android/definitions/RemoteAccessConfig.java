/*
 * Names of the remote-access services and content-provider authorities. Service names use a fixed
 * package prefix, while the provider authorities are built from the running app's package name
 * when the class initializes, so they differ for each installed package. The settings authority
 * comes from SecurePlayerConstants instead.
 */
package com.belrobex.dixim.android.definitions;

public class RemoteAccessConfig 
{		
	private static final String packageName = "com.belrobex.dixim.android.remoteaccess";
	public static final String remoteAccessServiceName = packageName + ".RemoteAccessService";
	public static final String remoteAccessPlusServiceName = packageName + ".RemoteAccessPlusService";
	public static final String registerServiceName = packageName + ".DtcpRemoteAccessRegisterService";

	public static final String dlparaVersion = "DLPARA/2.0";

	public static final String authority = BaseApplication.getAppPackageName();
	public static final String remoteAccessProviderAuthority = authority + ".RemoteAccessProvider";
	public static final String remoteAccessPlusProviderAuthority = authority + ".RemoteAccessPlusProvider";
	public static final String settingsAuthority = SecurePlayerConstants.applicationPackage;

	
}
