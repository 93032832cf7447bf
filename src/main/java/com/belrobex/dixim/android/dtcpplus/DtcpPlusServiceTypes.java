/*
 * Service-type prefixes that stop before the version; device descriptions are matched against them
 * by prefix.
 */
package com.belrobex.dixim.android.dtcpplus;

public class DtcpPlusServiceTypes {

	public static final String SERVICE_TYPE_DIXIM = "urn:schemas-belrobex-com:service:X_DtcpPlus:";
	public static final String SERVICE_TYPE_DLPA = "urn:schemas-dlpa-jp:service:X_DtcpPlus:";

}
