/*
 * Listens to posted and removed status-bar notifications and turns them into app-notification
 * start and end broadcasts for the background service. A start broadcast is sent only for packages
 * enabled in preferences, when flashing is possible and the app-notification option is on. Its
 * time is remembered so that an end broadcast follows a later removal.
 */
package com.veldarix.flashblinkcallandsms.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.FlashHelper;

@SuppressLint("NewApi")
public class NotificationListenerExampleService extends NotificationListenerService {
    /**
     * Holds the elapsed-realtime time of the last start broadcast, or -1 when no start is waiting
     * for its end.
     */
    long postTime = -1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            Bundle b = sbn.getNotification().extras;
            String title = b.getString("android.title");
            // A notification without text is taken as empty text.
            String description = b.getCharSequence("android.text", "").toString();

            // Notifications whose text mentions "call", in any letter case, are skipped entirely,
            // so call notifications start no app blink.
            if (description.trim().toLowerCase().contains("call")) {
                return;
            }
            String packageName = sbn.getPackageName();
            // The package name is used as a preference key holding that app's own enable flag.
            if (AppPreferences.getNamedBoolean(getApplicationContext(), packageName) && FlashHelper.canFlash(getApplicationContext())) {
                if (AppPreferences.isNotificationForAppsOn(getApplicationContext())) {
                    getApplicationContext().sendBroadcast(new Intent("APP_NOTIFICATION_START_ACTION").setPackage(getPackageName()));
                    // elapsedRealtime counts wall-clock time since boot, sleep included.
                    postTime = SystemClock.elapsedRealtime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // An end broadcast is sent only if at least 1500 ms have passed since the start broadcast,
        // or if the notification's text form shows private visibility. For example, a start at
        // 10000 ms and a removal at 10800 ms gives 800 ms, so nothing is sent unless it is
        // private. Resetting to -1 makes later removals wait for a new start.
        if ((postTime > 0 && (SystemClock.elapsedRealtime() - postTime) >= 1500) || sbn.toString().contains("vis=PRIVATE")) {
            getApplicationContext().sendBroadcast(new Intent("APP_NOTIFICATION_END_ACTION").setPackage(getPackageName()));
            postTime = -1;
        }
    }
}
