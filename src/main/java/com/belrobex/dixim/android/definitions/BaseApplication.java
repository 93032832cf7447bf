/*
 * Keeps a weak static reference to the running Application so that static code can reach its
 * package name. The reference is set in attachBaseContext, and any lookup before that, or after
 * the reference is cleared, throws.
 */
package com.belrobex.dixim.android.definitions;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public abstract class BaseApplication extends Application {
    private static WeakReference<BaseApplication> instance;

    public static BaseApplication from(Context context) {
        // Casts the application context, so an app whose Application is not a BaseApplication
        // subclass gets a ClassCastException.
        return (BaseApplication) context.getApplicationContext();
    }

    @NonNull
    public static BaseApplication getInstance() {
        BaseApplication app = instance == null ? null : instance.get();
        if (app == null) {
            throw new RuntimeException("Application not initialized.");
        }
        return app;
    }

    public static String getAppPackageName() {
        return getInstance().getPackageName();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = new WeakReference<>(this);
    }
}
