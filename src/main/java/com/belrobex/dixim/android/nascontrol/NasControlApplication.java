package com.belrobex.dixim.android.nascontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.belrobex.dixim.android.util.DmpApplication;

import java.util.Map;

/**
 * The app's Application: the library's DmpApplication, the texts PermissionHelper asks for, and
 * the notification channel "general" that the upload notifications use.
 */
public class NasControlApplication extends DmpApplication implements MessageProvider {
    private Map<String, String> messages;

    @Override
    public void onCreate() {
        super.onCreate();
        messages = MessageMapBuilder.buildMessages(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("general",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public String getMessage(String key) {
        return messages.get(key);
    }
}
