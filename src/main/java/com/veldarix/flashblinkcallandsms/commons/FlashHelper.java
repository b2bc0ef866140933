/*
 * Decides whether a flash alert may fire right now, and bundles device helpers used around it:
 * ringer mode read, mute and restore, running-service lookup, feedback and share intents, and
 * asset fonts. canFlash is the central gate: it reads the master switch, ringer-mode flags,
 * screen, battery, night-only and DND settings from AppPreferences, checks each against live
 * system state, and returns true only when all of them pass. The time-based checks read Calendar
 * at call time, so the answer can change between two calls a minute apart.
 */
package com.veldarix.flashblinkcallandsms.commons;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.veldarix.flashblinkcallandsms.R;

import java.util.Calendar;

public final class FlashHelper {
    public static String vendorName = "Example Studio";

    public static boolean isMainFlashEnabled(Context context) {
        return AppPreferences.isMainFlashNotificationOn(context);
    }

    /**
     * Scans ActivityManager.getRunningServices and matches on the fully qualified class name; on
     * recent Android versions that call reports only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, Class<?> cls) {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean canFlash(Context context) {
        // checks every setting and device state that can block the flash
        final boolean isMainFlash = AppPreferences.isMainFlashNotificationOn(context);
        int ringerState = getRingerState(context);
        boolean result = false;
        // Starts true only when all three mode flags are on, in which case the ringer mode no
        // longer matters. Otherwise it turns true only if the flag for the current ringer mode is
        // on: with normal off and vibrate and silent on, a phone in normal mode gets false and one
        // in vibrate mode gets true. A ringer state of -1 matches no branch.
        boolean canFlashWithMode = AppPreferences.isNormalModeOn(context) && AppPreferences.isVibrateModeOn(context)
                && AppPreferences.isSilentModeOn(context);
        if ((AppPreferences.isNormalModeOn(context) || AppPreferences.isVibrateModeOn(context)
                || AppPreferences.isSilentModeOn(context))
                && (ringerState == AudioManager.RINGER_MODE_NORMAL
                && AppPreferences.isNormalModeOn(context)
                || ringerState == AudioManager.RINGER_MODE_VIBRATE
                && AppPreferences.isVibrateModeOn(context)
                || ringerState == AudioManager.RINGER_MODE_SILENT
                && AppPreferences.isSilentModeOn(context))) {
            canFlashWithMode = true;
        }
        // debug logging is disabled in release builds
        boolean isDebug = "release".equals("debug");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT < 20) {
            isScreenOn = powerManager.isScreenOn();
        } else {
            isScreenOn = powerManager.isInteractive();
        }
        // From here on, isScreenOn means "the screen does not block the flash": it is false only
        // when the screen is on and the user chose no flashing while it is on.
        if (isScreenOn && AppPreferences.isFlashWhenScreenOn(context)) {
            isScreenOn = false;
        } else {
            isScreenOn = true;
        }
        // All three remaining checks run before the combined test, so each one runs and may log
        // even when an earlier gate already fails.
        boolean isCanFlashWhenBatteryBelow = isCanFlashWhenBatteryBelow(context);
        boolean isCanFlashWhenDoNotDisturbOn = isCanFlashWhenDoNotDisturbOn(context);
        boolean isCanFlashAtNight = isCanFlashAtNight(context);

        if (isDebug) {
            // Copies into final locals so the posted Runnable can capture them; it logs, on the
            // main thread, the name of each check that failed.
            final boolean finalCanFlashWithMode = canFlashWithMode;
            final boolean finalIsScreenOn = isScreenOn;
            final boolean finalIsCanFlashWhenBatteryBelow = isCanFlashWhenBatteryBelow;
            final boolean finalIsCanFlashWhenDoNotDisturbOn = isCanFlashWhenDoNotDisturbOn;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    if (!isMainFlash) {
                        Log.d("FlashDebug", "isMainFlashNotificationTurnOn");
                    }
                    if (!finalCanFlashWithMode) {
                        Log.d("FlashDebug", "isCanFlashWithEnableMode");
                    }
                    if (!finalIsScreenOn) {
                        Log.d("FlashDebug", "isCanFlashWhenScreenOn");
                    }
                    if (!finalIsCanFlashWhenBatteryBelow) {
                        Log.d("FlashDebug", "isCanFlashWhenBatteryBelow");
                    }
                    if (!finalIsCanFlashWhenDoNotDisturbOn) {
                        Log.d("FlashDebug", "isCanFlashWhenDoNotDisturbOn");
                    }
                }
            });
        }
        if (isMainFlash && canFlashWithMode && isScreenOn && isCanFlashWhenBatteryBelow && isCanFlashAtNight && isCanFlashWhenDoNotDisturbOn) {
            result = true;
        }
        return result;
    }

    public static boolean isCanFlashWhenDoNotDisturbOn(Context context) {
        // kiểm tra xem DND có đang hoạt động không
        if (!AppPreferences.isDndModeOn(context)) {
            return true;
        }
        // Compares the current hour and minute with the stored end time, counting from midnight:
        // with end "07:30", 07:15 gives false while 07:30 and 22:00 give true. A missing colon or
        // a non-numeric part throws, and the catch logs it and allows the flash.
        try {
            Calendar instance = Calendar.getInstance();
            int hour = instance.get(Calendar.HOUR_OF_DAY);
            int minute = instance.get(Calendar.MINUTE);
            String[] split = AppPreferences.getDndEndTime(context).split(":");
            Integer endHour = Integer.valueOf(split[0]);
            Integer endMinute = Integer.valueOf(split[1]);
            if (hour == endHour) {
                return minute >= endMinute;
            }
            return hour >= endHour;
        } catch (Exception e) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("isCanFlashWhenDoNotDisturb: ");
            sb2.append(e.getMessage());
            Log.d("ExceptionDND", sb2.toString());
            return true;
        }
    }

    private static boolean isCanFlashAtNight(Context context) {
        if (!AppPreferences.isFlashOnlyAtNight(context)) {
            return true;
        }
        try {
            Calendar instance = Calendar.getInstance();
            int hour = instance.get(Calendar.HOUR_OF_DAY);
            int minute = instance.get(Calendar.MINUTE);
            StringBuilder sb = new StringBuilder();
            sb.append(hour);
            sb.append("-");
            sb.append(minute);
            Log.d("FlashDebug", sb.toString());
            // Hours 0 to 5 and 19 to 23 pass at once, hour 6 never passes, and at hour 18 only
            // minutes 1 to 59 pass, so the allowed window is 18:01 through 05:59.
            if (hour < 6 || hour > 18) {
                return true;
            }
            if (hour == 6) {
                return minute < 0;
            }
            if (hour == 18) {
                return minute > 0;
            }
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    private static boolean isCanFlashWhenBatteryBelow(Context context) {
        float batteryPercent = -1.0f;
        try {
            // A null receiver returns the last sticky battery intent without registering anything;
            // level / scale * 100 gives the percentage, e.g. level 29 of scale 200 is 14.5. A null
            // intent throws, which is swallowed, leaving -1.
            Intent registerReceiver = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            batteryPercent = (((float) registerReceiver.getIntExtra("level", -1)) / ((float) registerReceiver.getIntExtra("scale", -1))) * 100.0f;
        } catch (Exception ignored) {
        }
        // A negative value means the sticky read failed, so from API 21 the capacity property of
        // BatteryManager is tried instead.
        if (batteryPercent < 0.0f && Build.VERSION.SDK_INT >= 21) {
            batteryPercent = ((float) ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        }
        // A level that is still unknown allows the flash rather than blocking it.
        return batteryPercent < 0.0f || batteryPercent >= ((float) AppPreferences.getBatteryLowPercent(context));
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI targets email apps, and resolveActivity makes the
     * method do nothing on a device with none.
     */
    public static void sendFeedbackEmail(Context context) {
        try {
            String appName = context.getResources().getString(R.string.app_name);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + appName + " App");
            intent.putExtra(Intent.EXTRA_TEXT, "Content feedback:");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT,
                "Get free  " + context.getString(R.string.app_name) + " at here : https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, "Share app via"));
    }

    /**
     * Stores the negation of the current DND check result as the DND flag.
     */
    public static void toggleDnd(Context context) {
        // kiểm tra xem DND có đang hoạt động không
        boolean isCanFlashWhenDoNotDisturbOn = isCanFlashWhenDoNotDisturbOn(context);
        StringBuilder sb = new StringBuilder();
        sb.append("enableDisableDND: ");
        sb.append(isCanFlashWhenDoNotDisturbOn);
        Log.d("IsDNDModeRunning", sb.toString());
        // dảo ngược bật hoặc tắt DND
        AppPreferences.setDndModeOn(context, !isCanFlashWhenDoNotDisturbOn);
    }

    /**
     * Returns the AudioManager constant for normal, vibrate or silent, or -1 for any other mode.
     */
    public static int getRingerState(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerState = -1;
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            ringerState = AudioManager.RINGER_MODE_NORMAL;
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            ringerState = AudioManager.RINGER_MODE_VIBRATE;
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            ringerState = AudioManager.RINGER_MODE_SILENT;
        }
        return ringerState;
    }

    public static void restoreRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The mode restored is the int that PreferenceHelper holds under SYSTEM_RING_MODE_VOLUME.
        audioManager.setRingerMode(PreferenceHelper.getPreferences(context).readInt("SYSTEM_RING_MODE_VOLUME"));
        if (PreferenceHelper.getPreferences(context).readInt("SYSTEM_RING_MODE_VOLUME") == AudioManager.RINGER_MODE_NORMAL) {
            // When the restored mode is normal it also unmutes, which needs API 23 for
            // ADJUST_UNMUTE.
            if (Build.VERSION.SDK_INT >= 23) {
                audioManager.adjustVolume(AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_ALLOW_RINGER_MODES);
            }
        }
    }

    /**
     * From API 24, setting silent can throw SecurityException if the change would toggle Do Not
     * Disturb and the app lacks that access.
     */
    public static void muteRinger(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Each call loads a new Typeface from assets, and createFromAsset throws if the path is absent
     * from the APK.
     */
    public static Typeface getRobotoMediumFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
    }

    public static Typeface getBoldFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fontface/fontbold.otf");
    }
}
