/*
 * Handles every broadcast the same way, without checking the intent's action. It does nothing
 * while the switch is off or while the service is already running.
 */
package com.veldarix.flashblinkcallandsms.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.veldarix.flashblinkcallandsms.commons.FlashHelper;

/**
 * Starts BackgroundServiceA again after boot and on the alarm the service sets when it is
 * destroyed, as long as the main switch is on and the service is not running.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FlashHelper.isMainFlashEnabled(context) && !FlashHelper.isServiceRunning(context, BackgroundServiceA.class)) {
            // From O, a service started from the background must be started as a foreground
            // service; ContextCompat falls back to startService on older releases.
            ContextCompat.startForegroundService(context, new Intent(context, BackgroundServiceA.class));
        }
    }
}
