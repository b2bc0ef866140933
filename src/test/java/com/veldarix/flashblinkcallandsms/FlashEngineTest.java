/*
 * Robolectric tests for torch blinking and when it is allowed. Each test starts from a fresh
 * device with one camera, the flash feature and the torch off. It then starts MainActivity, which
 * must start BackgroundServiceA, and runs that service from the captured intent. Blink timing is
 * measured in real time: watchTorch polls the shadow torch and records how long each finished on
 * and off spell lasted, so averages are checked in wide bands. Other tests cover ringing calls,
 * chosen-app notifications, FlashHelper.canFlash's conditions, the foreground notification, and
 * the restart alarm and boot receiver.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.app;
import static com.veldarix.flashblinkcallandsms.TestSupport.await;
import static com.veldarix.flashblinkcallandsms.TestSupport.freshDevice;
import static com.veldarix.flashblinkcallandsms.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.service.CallService;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.FlashHelper;
import com.veldarix.flashblinkcallandsms.services.BackgroundServiceA;
import com.veldarix.flashblinkcallandsms.services.BootCompleteReceiver;
import com.veldarix.flashblinkcallandsms.services.NotificationListenerExampleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashEngineTest {
    private CameraManager cameraManager;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        cameraManager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is registered and its torch set off, so torch() starts from a known false.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        cameraManager.setTorchMode("0", false);
    }

    private boolean torch() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    /**
     * BackgroundServiceA from the intent the main screen started it with.
     */
    private static ServiceController<BackgroundServiceA> runService() {
        // Main must have started the service. Its own intent is reused, so any extras main added
        // reach the service.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundServiceA.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(BackgroundServiceA.class, intent).create().startCommand(0, 1);
    }

    /**
     * Watches the torch for the given time: the lengths of the finished on and off spells, in ms.
     */
    private List<List<Long>> watchTorch(long millis) throws InterruptedException {
        List<Long> on = new ArrayList<>();
        List<Long> off = new ArrayList<>();
        boolean state = torch();
        long since = System.nanoTime();
        // The deadline is in nanoseconds: a 2200 ms watch ends 2.2e9 ns after it starts.
        long end = since + millis * 1_000_000;
        while (System.nanoTime() < end) {
            boolean now = torch();
            // On each change, the time since the previous change is added to the list for the
            // state that just ended. The spell still running at the deadline is never recorded,
            // and the first one may be partial.
            if (now != state) {
                long t = System.nanoTime();
                (state ? on : off).add((t - since) / 1_000_000);
                since = t;
                state = now;
            }
            // Polling every 2 ms keeps each measured length within a few milliseconds plus thread
            // scheduling delay.
            Thread.sleep(2);
        }
        // Index 0 holds the on spells and index 1 the off spells.
        List<List<Long>> spells = new ArrayList<>();
        spells.add(on);
        spells.add(off);
        return spells;
    }

    private static double average(List<Long> values) {
        // An empty list averages to 0, which fails the lower bounds below.
        return values.stream().mapToLong(Long::longValue).average().orElse(0);
    }

    @Test
    public void testButtonBlinksAtTheSetLengthsUntilStopped() throws Exception {
        MainActivity main = startMain().get();
        runService();
        AppPreferences.setSpeedOnLength(main, 400);
        AppPreferences.setSpeedOffLength(main, 100);
        TextView testButton = main.findViewById(R.id.startTestTextView);

        testButton.performClick();
        assertEquals(main.getString(R.string.stop_test), testButton.getText().toString());
        // Idling runs what the click posted, so blinking is under way before the watch starts.
        ShadowLooper.idleMainLooper();
        List<List<Long>> spells = watchTorch(2200);
        // At least two finished on spells must fit in 2.2 s. The bands of 300 to 700 ms and 50 to
        // 300 ms around the set 400 and 100 leave room for real-thread jitter.
        assertTrue(spells.get(0).size() >= 2);
        assertTrue(average(spells.get(0)) > 300 && average(spells.get(0)) < 700);
        assertTrue(average(spells.get(1)) > 50 && average(spells.get(1)) < 300);

        testButton.performClick();
        assertEquals(main.getString(R.string.start_test), testButton.getText().toString());
        ShadowLooper.idleMainLooper();
        assertFalse(torch());
        // Waiting longer than one on spell shows no blink cycle is still running after the stop.
        Thread.sleep(600);
        assertFalse(torch());
    }

    private static void phoneState(String state) {
        // Every phone-state broadcast carries the same incoming number, and the main looper is
        // idled so receivers have run when it returns.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringingCallBlinksAndStartsTheCallerScreenUntilIdle() throws Exception {
        MainActivity main = startMain().get();
        runService();
        AppPreferences.setCallerScreenStatus(main, true);
        TelephonyManager telephonyManager = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        TextView testButton = main.findViewById(R.id.startTestTextView);

        // The telephony shadow's call state is set as well as the broadcast, so anything reading
        // the current call state also sees ringing.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        await(this::torch);
        Intent callScreen = shadowOf(app()).getNextStartedService();
        assertEquals(CallService.class.getName(), callScreen.getComponent().getClassName());
        assertTrue(callScreen.getBooleanExtra("IsRinging", false));
        assertEquals("5551234", callScreen.getStringExtra("IncomingNumber"));
        // While a call blinks, the test button is disabled. It must be enabled again once the call
        // goes idle.
        assertFalse(testButton.isEnabled());

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(torch());
        assertEquals(CallService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(testButton.isEnabled());
        Thread.sleep(400);
        // After idle, the torch is off and stays off 400 ms later, so no blinking continues.
        assertFalse(torch());
    }

    @Test
    public void ringingCallWithItsSwitchesOffNeitherBlinksNorShowsTheCallerScreen() throws Exception {
        startMain();
        runService();
        AppPreferences.setIncomingCallNotificationOn(app(), false);
        AppPreferences.setCallerScreenStatus(app(), false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // No finished off spell in 400 ms means the torch never went on and off again.
        assertTrue(watchTorch(400).get(1).isEmpty());
        assertFalse(torch());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    private static StatusBarNotification posted(String packageName, String text) {
        Notification notification = new Notification.Builder(app(), "any").setContentTitle("Title").setContentText(text).build();
        // A StatusBarNotification built by hand lets onNotificationPosted be called directly with
        // any package and text.
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * Scans every broadcast sent so far for the flash start action.
     */
    private static boolean flashStartSent() {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("APP_NOTIFICATION_START_ACTION".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chosenAppsNotificationBlinksTheSetCountAndEndsByItself() throws Exception {
        MainActivity main = startMain().get();
        runService();
        AppPreferences.setNotificationForAppsOn(main, true);
        AppPreferences.setNamedBoolean(main, "com.example.chat", true);
        AppPreferences.setSpeedBlinkTimes(main, 3);
        AppPreferences.setSpeedOnLength(main, 100);
        AppPreferences.setSpeedOffLength(main, 100);
        NotificationListenerExampleService listener = Robolectric.buildService(NotificationListenerExampleService.class).create().get();
        TextView testButton = main.findViewById(R.id.startTestTextView);

        // Neither the chosen app's notification with this text nor an unchosen app's notification
        // sends the start broadcast. Only the plain message from the chosen app below does.
        listener.onNotificationPosted(posted("com.example.chat", "You have a call from Bob"));
        listener.onNotificationPosted(posted("com.example.other", "Hello"));
        assertFalse(flashStartSent());

        listener.onNotificationPosted(posted("com.example.chat", "Hello"));
        ShadowLooper.idleMainLooper();
        assertFalse(testButton.isEnabled());
        // Three blinks of 100 ms on and 100 ms off take about 600 ms, so a 1 s watch sees exactly
        // three finished on spells before blinking ends by itself.
        List<List<Long>> spells = watchTorch(1000);
        assertEquals(3, spells.get(0).size());
        ShadowLooper.idleMainLooper();
        assertTrue(testButton.isEnabled());
        assertFalse(torch());
    }

    @Test
    public void flashConditionsBlockOrAllowAsDocumented() {
        Context context = app();
        // A fresh device with default preferences allows flashing.
        assertTrue(FlashHelper.canFlash(context));

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // In vibrate ringer mode, only the vibrate preference counts. With it off flashing is
        // blocked, and with it on flashing is allowed even with normal mode off.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        AppPreferences.setVibrateModeOn(context, false);
        assertFalse(FlashHelper.canFlash(context));
        AppPreferences.setNormalModeOn(context, false);
        AppPreferences.setVibrateModeOn(context, true);
        assertTrue(FlashHelper.canFlash(context));
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        AppPreferences.setSilentModeOn(context, false);
        assertFalse(FlashHelper.canFlash(context));
        AppPreferences.setSilentModeOn(context, true);
        assertTrue(FlashHelper.canFlash(context));

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        AppPreferences.setFlashWhenScreenOn(context, true);
        // With the screen-on preference set true, an interactive screen blocks flashing and a
        // non-interactive one allows it.
        shadowOf(powerManager).setIsInteractive(true);
        assertFalse(FlashHelper.canFlash(context));
        shadowOf(powerManager).setIsInteractive(false);
        assertTrue(FlashHelper.canFlash(context));

        // Battery is level over scale: 14/100 blocks and 15/100 allows, so the cutoff sits at 15
        // percent.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 14).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertFalse(FlashHelper.canFlash(context));
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertTrue(FlashHelper.canFlash(context));

        // Night only: flashing from 18:01 through 05:59.
        Calendar now = Calendar.getInstance();
        // The expected value comes from the wall clock, so the check holds at whatever time the
        // test runs.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        boolean night = hour < 6 || hour > 18 || (hour == 18 && now.get(Calendar.MINUTE) > 0);
        AppPreferences.setFlashOnlyAtNight(context, true);
        assertEquals(night, FlashHelper.canFlash(context));
        AppPreferences.setFlashOnlyAtNight(context, false);

        // DND: blocked until its end time, allowed once it has passed.
        AppPreferences.setDndModeOn(context, true);
        AppPreferences.setDndEndTime(context, "23:59");
        // With the DND end time at 23:59, flashing is allowed only during that minute. An end time
        // of 0:0 has always passed, so flashing is allowed.
        assertEquals(hour == 23 && now.get(Calendar.MINUTE) == 59, FlashHelper.canFlash(context));
        AppPreferences.setDndEndTime(context, "0:0");
        assertTrue(FlashHelper.canFlash(context));

        AppPreferences.setMainFlashNotificationOn(context, false);
        // The main flash preference off blocks flashing regardless of every other condition.
        assertFalse(FlashHelper.canFlash(context));
    }

    @Test
    public void serviceShowsItsNotificationOnTheAppChannel() throws Exception {
        startMain();
        BackgroundServiceA service = runService().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The foreground notification must use this channel id, and the channel must exist with
        // the notification manager.
        assertEquals("FlashNotificationServiceChannel", notification.getChannelId());
        NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("FlashNotificationServiceChannel"));
        assertEquals(app().getString(R.string.flash_notification_is_running), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app().getString(R.string.tap_to_open), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent must open MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyedServiceIsStartedAgainWhileFlashingIsOn() {
        MainActivity main = startMain().get();
        runService().destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Destroying the service must leave a repeating 5000 ms alarm whose pending intent targets
        // BootCompleteReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5000, alarm.getIntervalMs());
        PendingIntent operation = alarm.operation;
        assertEquals(BootCompleteReceiver.class.getName(), shadowOf(operation).getSavedIntent().getComponent().getClassName());

        // Firing that alarm starts the service again, and so does a boot broadcast.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(BackgroundServiceA.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(BackgroundServiceA.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SwitchCompat masterSwitch = toolbar.getMenu().findItem(R.id.myswitch).getActionView().findViewById(R.id.switchForActionBar);
        masterSwitch.setChecked(false);
        // Switching the toolbar's master switch off cancels the alarm, and a boot broadcast then
        // starts nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
