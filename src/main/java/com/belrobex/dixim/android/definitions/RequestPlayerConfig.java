/*
 * Exposes the request-player authority, taken from the running app's package name when the class
 * loads.
 */
package com.belrobex.dixim.android.definitions;

public class RequestPlayerConfig 
{		
	private static final String requestPlayerPackage = "com.belrobex.dixim.android.requestplayer";
	
	public static final String requestPlayerAuthority = BaseApplication.getAppPackageName();
}
