/*
 * Reads one boolean display setting from the app's shared preferences. It falls back to a fixed
 * default of false when the preferences cannot be opened or the key was never stored.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrobex.dixim.android.definitions.DmpConstants;

public class DisplayPreferences {
    public static final String PREF_VALID_INTERLACE_RES = "preference_valid_interlace_res";

    // デフォルトはfalse
    private static boolean isInterlaceDefault(){
        return false;
    }

    /**
     * Opens the preferences file named after the application package plus "_preferences". It uses
     * private mode with the multi-process flag, so values written by another process are reread.
     * Returns null when no application instance is available.
     */
    public static SharedPreferences getPreferences(){
        String sharedPrefsName = DmpConstants.applicationPackage+"_preferences";

        if( DmpApplication.getInstance() == null){
            return null;
        }
        final Context context = DmpApplication.getInstance().getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(sharedPrefsName, context.MODE_PRIVATE|context.MODE_MULTI_PROCESS);

        if (pref==null){
            return null;
        }else{
            return pref;
        }
    }

    public static boolean isValidInterlaceRes(){
        boolean def = isInterlaceDefault();
        SharedPreferences prefs = getPreferences();

        // nullチェック
        if(prefs == null){
            return def;
        }
        return prefs.getBoolean(
                PREF_VALID_INTERLACE_RES, def);
    }
}
