/*
 * Application subclass that sets up developer options and logging before the base startup. It then
 * publishes itself through a weak reference so static helpers can reach the application context.
 */
package com.belrobex.dixim.android.util;

import com.belrobex.dixim.android.definitions.BaseApplication;

import java.lang.ref.WeakReference;

public class DmpApplication extends  BaseApplication {
    private static WeakReference<DmpApplication> instance;

    public static DmpApplication getInstance(){
        return instance.get();
    }

    @Override
    public void onCreate() {
        DeveloperOptions.initialize(this);
        DeveloperOptions.logDebug("DmpApplication","DmpApplication onCreate");
        super.onCreate();
        instance = new WeakReference<>(this);
    }
}
