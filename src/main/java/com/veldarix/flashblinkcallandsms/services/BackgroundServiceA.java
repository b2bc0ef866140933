/*
 * Runs as a sticky foreground service that holds a partial wake lock and listens for phone-state,
 * test and app-notification broadcasts. A ringing call, a test start or a notification start sets
 * flashEnabled and launches a FlashBlinkRunnable thread, which reads this service's public fields
 * to drive the torch. For a ringing call, when the caller screen is enabled, the service also
 * saves the number and starts CallService. End events clear the flags, which makes the blinking
 * thread stop, and for calls and tests they also switch the flash off. When destroyed, the service
 * schedules a repeating alarm to a boot receiver.
 */
package com.veldarix.flashblinkcallandsms.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.TimeRangeListener;
import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.service.CallService;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.FlashHelper;

public class BackgroundServiceA extends Service {
    private BroadcastReceiver eventReceiver;
    public String incomingNumber;
    /**
     * Set on the first ringing broadcast of a call so later ringing broadcasts do not redo the
     * caller-screen setup; cleared by any non-ringing state.
     */
    public boolean callActive;
    /**
     * Records that a ringing state was seen, so a non-ringing state only stops the flash and
     * CallService after a call actually rang.
     */
    private boolean callStarted;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created in onCreate; the receiver and the blink thread both use it, so neither works before
     * onCreate has run.
     */
    TimeRangeListener flashController;
    /**
     * Counts loop passes of the blink thread during a notification blink; reset to 0 on every
     * start and end of such a blink.
     */
    int notificationCounter;
    boolean notificationActive;
    /**
     * Shared on/off switch for the blink thread: each pass checks it, and once it is false the
     * thread turns the flash off and exits.
     */
    boolean flashEnabled;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ExampleIntentService", "onBind");
        return null;
    }

    public BackgroundServiceA() {
        this.incomingNumber = "";
        this.callActive = false;
        this.callStarted = false;
        this.eventReceiver = new BroadcastReceiver() {
            // Lets an end-test broadcast turn the flash off only if this receiver has itself
            // handled a start-test broadcast.
            boolean testMode = false;

            @Override // android.content.BroadcastReceiver
            public final void onReceive(Context context, @NonNull Intent intent) {
                String action = intent.getAction();
                // Only broadcasts carrying a "state" extra, such as phone-state changes, enter the
                // call handling; the test and notification actions are checked below in every
                // case.
                if (!(intent.getExtras() == null || intent.getExtras().getString("state") == null)) {
                    if (intent.getExtras().getString("state").equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        callStarted = true;
                        // The flash thread starts on every ringing broadcast that passes these
                        // checks, even before the callActive guard below.
                        if (FlashHelper.canFlash(context) && AppPreferences.isIncomingCallNotificationOn(getApplicationContext())) {
                            flashEnabled = true;
                            Log.d("ExampleIntentService", "onStartThreadToHandleEverything");
                            (new Thread(new FlashBlinkRunnable(BackgroundServiceA.this))).start();
                        }
                        if (!callActive) {
                            Log.d("CallerScreenMode", "onReceive: ");
                            if (intent.getExtras().getString("incoming_number") != null) {
                                incomingNumber = intent.getExtras().getString("incoming_number");
                            } else {
                                incomingNumber = "";
                            }
                            Log.d("IncomingPhoneNumber", "onReceive: " + incomingNumber);
                            callActive = true;
                            // The caller screen is handled only when its preference is on; the
                            // number is written to shared preferences and also passed as an extra
                            // to CallService.
                            if (AppPreferences.isCallerScreenStatus(context)) {
                                Log.d("CallerScreenMode", "startFlashAndCallerScreen On: ");
                                if (incomingNumber != null) {
                                    try {
                                        Log.d("CallerScreenMode", "startFlashAndCallerScreen No Not Null: ");
                                        String incomingNumber = BackgroundServiceA.this.incomingNumber;
                                        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                                        edit.putString("IncomingNumber", incomingNumber);
                                        edit.apply();
                                        // CallService is not started a second time while it is
                                        // already running.
                                        if (!FlashHelper.isServiceRunning(context, CallService.class)) {
                                            Log.d("CallerScreenTheme", "Start_Service : " + incomingNumber);
                                            BackgroundServiceA.this.startService(new Intent(context, CallService.class).putExtra("IsRinging", true).putExtra("IncomingNumber", incomingNumber));
                                        }
                                    } catch (Exception e) {
                                        Log.d("CallerScreenTheme", "Exce : " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // Any state other than ringing, such as off-hook or idle, is treated as
                        // the end of the call.
                        Log.d("IsFlashEnableOn", "onReceive Call Dismiss: ");
                        callActive = false;
                        if (callStarted) {
                            callStarted = false;
                            flashEnabled = false;
                            flashController.turnOff();
                            context.stopService(new Intent(context, CallService.class));
                            Log.d("IsFlashEnableOn", "stopCallerScreenServiceAndFlash: " + flashEnabled);
                        }
                    }
                }
                // Test start behaves like a ringing flash but ignores the flash and call
                // preferences; it still needs flashController from onCreate.
                if (action.equalsIgnoreCase("ENABLE_MANAGER_START_TEST_ACTION")) {
                    testMode = true;
                    flashEnabled = true;
                    Log.d("ExampleIntentService", "onStartThreadToHandleEverything");
                    (new Thread(new FlashBlinkRunnable(BackgroundServiceA.this))).start();
                } else if (action.equalsIgnoreCase("ENABLE_MANAGER_END_TEST_ACTION")) {
                    if (testMode) {
                        testMode = false;
                        flashEnabled = false;
                        flashController.turnOff();
                    }
                } else if (action.equalsIgnoreCase("APP_NOTIFICATION_START_ACTION")) {
                    notificationActive = true;
                    flashEnabled = true;
                    notificationCounter = 0;
                    Log.d("ExampleIntentService", "onStartThreadToHandleEverything");
                    (new Thread(new FlashBlinkRunnable(BackgroundServiceA.this))).start();
                } else if (action.equalsIgnoreCase("APP_NOTIFICATION_END_ACTION") && notificationActive) {
                    notificationActive = false;
                    flashEnabled = false;
                    notificationCounter = 0;
                }
            }
        };
        Log.d("ExampleIntentService", "Background Service Cons");
        notificationActive = false;
        notificationCounter = 0;
        flashEnabled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A partial wake lock keeps the CPU running while the screen is off, so the blink thread
        // keeps timing; it is held until onDestroy.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleApp:Wakelock");
        wakeLock.acquire();
        // The setup repeats until one full pass finishes without an exception; the return after
        // registration is the only way out of the loop.
        while (true) {
            try {
                Log.d("RegisterBroadcast", "onCreate: ");
                flashEnabled = false;
                flashController = new TimeRangeListener(getApplicationContext());
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("ENABLE_MANAGER_START_TEST_ACTION");
                intentFilter.addAction("ENABLE_MANAGER_END_TEST_ACTION");
                intentFilter.addAction("APP_NOTIFICATION_START_ACTION");
                intentFilter.addAction("APP_NOTIFICATION_END_ACTION");
                intentFilter.addAction("android.intent.action.SCREEN_ON");
                intentFilter.addAction("android.intent.action.SCREEN_OFF");
                intentFilter.addAction("android.intent.action.PHONE_STATE");
                // From API 33, a receiver registered at runtime declares whether it is exported;
                // here it is not, so only this app's broadcasts reach it, and they are sent with
                // setPackage.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(this.eventReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(this.eventReceiver, intentFilter);
                }
                return;
            } catch (Exception unused) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the lock taken in onCreate; onDestroy assumes onCreate ran.
        wakeLock.release();
        if (eventReceiver != null) {
            unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
        // Keep firing BootCompleteReceiver so the service gets started again
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, 5000L, PendingIntent.getBroadcast(this, 0, new Intent(this, BootCompleteReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ExampleIntentService", "onStartCommand");
        try {
            // The foreground notification is posted only on API 26 and above; any exception while
            // building or posting it is ignored.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                NotificationCompat.Builder builder;
                builder = new NotificationCompat.Builder(this, "FlashNotificationServiceChannel");
                builder.setContentTitle(getApplicationContext().getResources().getString(R.string.flash_notification_is_running));
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setContentText(getApplicationContext().getResources().getString(R.string.tap_to_open));
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.flash);
                Notification notification = builder.build();
                // startForeground lifts the service to the foreground with this notification id,
                // which makes the system less likely to stop it in the background.
                startForeground(28723, notification);
            }
        } catch (Exception ex) {
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
