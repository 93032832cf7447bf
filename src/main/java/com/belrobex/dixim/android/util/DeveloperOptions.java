/*
 * Keeps a static table of developer options, each with a minimum developer level and an on/off
 * flag, and answers whether an option is active. initialize must run first: it loads the developer
 * level and the flags of preference-backed options from the application package's shared
 * preferences, once per process. Until then, isEnabled reports false for every option. The options
 * list, optionMap, developerLevel and initialized are shared static state. Reads and writes of the
 * items go through the optionMap lock.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.Preference;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.definitions.DmpConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeveloperOptions {

    /* management of developer options */
    public static class OptionItem {
        /**
         * Minimum developerLevel the option needs; for example, PRIVATE_DEBUG_LOG has level 2 and
         * stays off at developer level 1 even when its preference is true.
         */
        public int level;
        public DeveloperOptionDefinitions.Option option;
        /**
         * Initial flag from the constructor; only PreferenceOption items with a non-empty key get
         * it overwritten in loadPreferences.
         */
        public boolean enabled;

        public OptionItem(int level, DeveloperOptionDefinitions.Option option, boolean enabled) {
            this.level = level;
            this.option = option;
            this.enabled = enabled;
        }
    }

    public static class PreferenceOption extends OptionItem {
        /**
         * Used when the preference key has no stored value.
         */
        public boolean defaultValue;
        /**
         * A null or empty key makes loadPreferences skip the item, so enabled keeps its
         * constructor value.
         */
        public String preferenceKey;
        public String title;

        public PreferenceOption(int level, DeveloperOptionDefinitions.Option option, boolean enabled, boolean defaultValue, String preferenceKey, String title) {
            super(level, option, enabled);
            this.defaultValue = defaultValue;
            this.preferenceKey = preferenceKey;
            this.title = title;
        }
    }

    public static class ClickOption extends OptionItem {
        public Preference.OnPreferenceClickListener clickListener;
        public String title;

        public ClickOption(int level,DeveloperOptionDefinitions.Option option, boolean enabled, Preference.OnPreferenceClickListener preferenceClickListener, String title) {
            super(level, option, enabled);
            this.clickListener = preferenceClickListener;
            this.title = title;
        }
    }

    public static List<OptionItem> options = new ArrayList<OptionItem>();
    public static Map<DeveloperOptionDefinitions.Option, OptionItem> optionMap = new HashMap<DeveloperOptionDefinitions.Option, OptionItem>();

    /**
     * Starts at 0, below every listed level (1 or 2), so all options report false until a stored
     * level of at least 1 is loaded.
     */
    public static int developerLevel = 0;
    private static boolean initialized;

    static {
        options.add(new OptionItem(1, DeveloperOptionDefinitions.Option.NONE, true));
        options.add(new OptionItem(1, DeveloperOptionDefinitions.Option.PUBLIC_LEVEL, true));
        options.add(new OptionItem(1, DeveloperOptionDefinitions.Option.PRIVATE_LEVEL, true));
        options.add(new ClickOption(1, DeveloperOptionDefinitions.Option.TECHNICAL_INFO, false, null, "Technical Information"));
        options.add(new PreferenceOption(1, DeveloperOptionDefinitions.Option.DEBUG_LOG, false, false, "preference_developer_debug_log", "Debug log"));
        options.add(new PreferenceOption(2, DeveloperOptionDefinitions.Option.PRIVATE_DEBUG_LOG, false, false, "preference_developer_private_debug_log", "Private Debug log"));
        options.add(new PreferenceOption(1, DeveloperOptionDefinitions.Option.NATIVE, false, false, "preference_developer_native_log", "Native log"));

        // Same lock that isEnabled and loadPreferences take before touching items.
        synchronized (optionMap) {
            for (OptionItem optionItem : options) {
                optionMap.put(optionItem.option, optionItem);
            }
        }
    }

    /* logging entry points; they only evaluate the option and write no output */
    public static void logDebug(String tag, String message) {
        isEnabled(DeveloperOptionDefinitions.Option.DEBUG_LOG);
    }
    public static void logPrivateDebug(String tag, String message) {
        isEnabled(DeveloperOptionDefinitions.Option.PRIVATE_DEBUG_LOG);
    }
    public static void logIfEnabled(DeveloperOptionDefinitions.Option option, String tag, String message) {
        isEnabled(option);
    }

    /* private helper function */
    private static void prepareOptions(Context context) {
    }

    private static SharedPreferences getPreferences(Context context) throws PackageManager.NameNotFoundException {
        // Opens the preferences of the package named by DmpConstants; this throws
        // NameNotFoundException if that package cannot be found on the device.
        Context prefContext = context.createPackageContext(DmpConstants.applicationPackage, Context.CONTEXT_RESTRICTED);
        // Builds the default preference file name of that package, so values written there are
        // read back here.
        String prefsName = DmpConstants.applicationPackage + "_preferences";
        return prefContext.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
    }

    /* public functions */
    public synchronized static void initialize(Context context) {
        // The synchronized static method serializes callers, so concurrent first calls load
        // preferences only once.
        if (initialized) {
            return;
        }

        prepareOptions(context);

        loadPreferences(context);

        // Set even when loadPreferences returned early, so a failed lookup leaves the defaults in
        // place and is not retried.
        initialized = true;

    }

    public static boolean isEnabled(DeveloperOptionDefinitions.Option option) {
        // Before initialize, every query answers false.
        if (!initialized) {
            return false;
        }

        synchronized (optionMap) {
            OptionItem optionItem = optionMap.get(option);
            if (optionItem != null) {
                //check for level
                if (optionItem.level > developerLevel) {
                    return false;
                }

                return optionItem.enabled;
            }
        }

        return false;
    }

    public static void logException(Throwable exception) {
        // Stack traces are printed only while DEBUG_LOG is active.
        if (!isEnabled(DeveloperOptionDefinitions.Option.DEBUG_LOG)) {
            return;
        }

        exception.printStackTrace();
    }

    /**
     * Method to load the given Preference values from SharedPreferences
     *
     * @param context
     *            the application context
     */
    public static void loadPreferences(Context context) {
        SharedPreferences sharedPrefs;
        try {
            sharedPrefs = getPreferences(context);
        } catch (PackageManager.NameNotFoundException e) {
            // With the package missing, developerLevel and all flags keep their previous values.
            return;
        }

        // A missing key yields 0, which disables every listed option.
        developerLevel = sharedPrefs.getInt("preference_developer_level", 0);

        synchronized (optionMap) {
            for (OptionItem optionItem : options) {
                if (optionItem instanceof PreferenceOption) {
                    PreferenceOption prefOption = (PreferenceOption) optionItem;
                    if (prefOption.preferenceKey != null && !prefOption.preferenceKey.isEmpty()) {
                        // Example: with no stored value for "preference_developer_debug_log",
                        // DEBUG_LOG falls back to its defaultValue, false.
                        optionItem.enabled = sharedPrefs.getBoolean(prefOption.preferenceKey, prefOption.defaultValue);
                    }
                }
            }
        }
    }

}
