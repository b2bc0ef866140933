/*
 * Runs when the process starts, before any activity, service or receiver, so the channel already
 * exists when a service posts to it. Releases before O have no channels, and nothing is created
 * there.
 */
package com.veldarix.flashblinkcallandsms;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Creates the channel that BackgroundServiceA posts its foreground notification on.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A notification is tied to this channel only through this exact id string. Low
            // importance means its notifications make no sound.
            NotificationChannel channel = new NotificationChannel("FlashNotificationServiceChannel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }
}
