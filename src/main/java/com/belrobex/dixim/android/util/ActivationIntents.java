/*
 * Builds the intent that opens the activation activity and reports activation state, both tied to
 * the data-home location chosen through EnvironmentUtil.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.Intent;

import com.belrobex.dixim.android.definitions.DmpConstants;

public class ActivationIntents {

	public static Intent createActivationIntent( Context context, EnvironmentUtil.DataHome dataHome ) {
		Intent intent = new Intent();
		
		intent.setClassName(DmpConstants.applicationPackage, "com.belrobex.dixim.android.activation.ActivationActivity"); 
		
		// The data-home path for the given location is sent to the activity as the deviceKey
		// extra.
		String key = EnvironmentUtil.getDataHomePath( context, dataHome );
		
		intent.putExtra( "deviceKey", key );

		return intent;
	}

	public static boolean isActivated( Context context, EnvironmentUtil.DataHome dataHome ) {
		// Each check runs migrateDatabase; only results 1 and 3 count as activated, and any other
		// value returns false.
		int result = EnvironmentUtil.migrateDatabase( context, dataHome );

		if ( result == 3 || result == 1 ) {
			return true;
		}

		return false;
	}

}
