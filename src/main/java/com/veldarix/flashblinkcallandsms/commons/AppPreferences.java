/*
 * Persists the app's settings as typed values in one SharedPreferences file named "Preferences",
 * with one static setter and getter per setting and no state held in the class. Every setter opens
 * an editor, writes one key and calls commit(), so the write is finished before it returns and a
 * getter called right after sees the new value. Every getter supplies its own default, which is
 * what a fresh install reports until the matching setter runs. A setter and its getter are tied
 * only by sharing the same literal key string, so changing one side's string leaves the stored
 * value unreachable.
 */
package com.veldarix.flashblinkcallandsms.commons;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldarix.flashblinkcallandsms.R;

public final class AppPreferences {

    /**
     * Namespaces the caller's key by prefixing the app_name string resource and an underscore to
     * the trimmed key, so for key " sms " the stored key is the app name followed by "_sms".
     * Leading or trailing spaces never create a separate entry, and a null key throws from trim().
     */
    public static void setNamedBoolean(Context context, String key, boolean value) {
        // Every method here opens the same file name with the same mode, so they all read and
        // write one store; MODE_MULTI_PROCESS makes the framework recheck the file for changes
        // from other processes when it is fetched.
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean(context.getResources().getString(R.string.app_name) + "_" + key.trim(), value);
        // commit() writes synchronously on the calling thread, and its success flag is discarded.
        edit.commit();
    }

    /**
     * Builds the key exactly as setNamedBoolean does; a key never set reads as false.
     */
    public static boolean getNamedBoolean(Context context, String key) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean(context.getResources().getString(R.string.app_name) + "_" + key.trim(), false);
    }

    public static void setMainFlashNotificationOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("MAIN_FLASH_NOTIFICATION_TURN_ON", value);
        edit.commit();
    }

    public static boolean isMainFlashNotificationOn(Context context) {
        // Defaults to true, so on a fresh install the master switch read by FlashHelper.canFlash
        // is on.
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("MAIN_FLASH_NOTIFICATION_TURN_ON", true);
    }

    public static void setNormalModeOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("ENABLE_NORMAL_MODE_TURN_ON", value);
        edit.commit();
    }

    public static void setVibrateModeOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("ENABLE_VIBRATE_MODE_TURN_ON", value);
        edit.commit();
    }

    public static void setSilentModeOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("ENABLE_SILENT_MODE_TURN_ON", value);
        edit.commit();
    }

    /**
     * All three ringer-mode flags default to true, and FlashHelper.canFlash treats all three being
     * on as permission to flash in any ringer mode.
     */
    public static boolean isNormalModeOn(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("ENABLE_NORMAL_MODE_TURN_ON", true);
    }

    public static boolean isSilentModeOn(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("ENABLE_SILENT_MODE_TURN_ON", true);
    }

    public static boolean isVibrateModeOn(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("ENABLE_VIBRATE_MODE_TURN_ON", true);
    }

    public static void setIncomingCallNotificationOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("INCOMING_CALL_NOTIFICATION_TURN_ON", value);
        edit.commit();
    }

    public static boolean isIncomingCallNotificationOn(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("INCOMING_CALL_NOTIFICATION_TURN_ON", true);
    }

    public static void setNotificationForAppsOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("NOTIFICATION_FOR_APPS_TURN_ON", value);
        edit.commit();
    }

    /**
     * Unlike incoming-call alerts, alerts for other apps default to off.
     */
    public static boolean isNotificationForAppsOn(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("NOTIFICATION_FOR_APPS_TURN_ON", false);
    }

    public static void setDndModeOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("DND_MODE_DO_NOT_DISTURB_ON", value);
        edit.commit();
    }

    /**
     * When true, FlashHelper.isCanFlashWhenDoNotDisturbOn compares the clock with the stored end
     * time.
     */
    public static boolean isDndModeOn(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("DND_MODE_DO_NOT_DISTURB_ON", false);
    }

    /**
     * Times are stored as text; FlashHelper splits the end time on ':' into hour and minute, so it
     * must look like "HH:mm" in 24-hour form, or the DND check falls back to allowing the flash.
     */
    public static void setDndStartTime(Context context, String time) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putString("DND_MODE_START_TIME", time);
        edit.commit();
    }

    public static void setDndEndTime(Context context, String time) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putString("DND_MODE_END_TIME", time);
        edit.commit();
    }

    public static String getDndStartTime(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getString("DND_MODE_START_TIME", "00:00");
    }

    public static String getDndEndTime(Context context) {
        // With the default "00:00", the DND check in FlashHelper passes at every time of day,
        // since every hour is at or after zero.
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getString("DND_MODE_END_TIME", "00:00");
    }

    public static void setCallerScreenStatus(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("CALLER_SCREEN_STATUS_PREF", value);
        edit.commit();
    }

    /**
     * Any exception from the lookup, such as a value of another type stored under this key, yields
     * false instead of propagating.
     */
    public static boolean isCallerScreenStatus(Context context) {
        try {
            return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("CALLER_SCREEN_STATUS_PREF", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Storing true makes FlashHelper.canFlash refuse to flash while the device is interactive,
     * matching the key rather than the method name.
     */
    public static void setFlashWhenScreenOn(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("DISABLE_FLASH_WHEN_THE_SCREEN_ON", value);
        edit.commit();
    }

    public static boolean isFlashWhenScreenOn(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("DISABLE_FLASH_WHEN_THE_SCREEN_ON", false);
    }

    /**
     * Threshold in whole percent, default 15; FlashHelper allows the flash when the measured level
     * is at or above it, so 14.5% is blocked and 15.0% passes.
     */
    public static void setBatteryLowPercent(Context context, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putInt("DISABLE_FLASH_WHEN_BATTERY_BELOW_PERCENT_NUMBER", value);
        edit.commit();
    }

    public static int getBatteryLowPercent(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getInt("DISABLE_FLASH_WHEN_BATTERY_BELOW_PERCENT_NUMBER", 15);
    }

    /**
     * When true, FlashHelper lets the flash fire only from 18:01 through 05:59.
     */
    public static void setFlashOnlyAtNight(Context context, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("DISABLE_FLASH_JUST_FLASH_IN_THE_NIGHT", value);
        edit.commit();
    }

    public static boolean isFlashOnlyAtNight(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getBoolean("DISABLE_FLASH_JUST_FLASH_IN_THE_NIGHT", false);
    }

    /**
     * The two lengths and the blink count default to 150, 150 and 10; no bounds are checked here,
     * so any int, including zero or a negative number, is stored as given.
     */
    public static void setSpeedOnLength(Context context, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putInt("SPEED_ON_LENGTH_NUMBER", value);
        edit.commit();
    }

    public static int getSpeedOnLength(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getInt("SPEED_ON_LENGTH_NUMBER", 150);
    }

    public static void setSpeedOffLength(Context context, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putInt("SPEED_OFF_LENGTH_NUMBER", value);
        edit.commit();
    }

    public static int getSpeedOffLength(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getInt("SPEED_OFF_LENGTH_NUMBER", 150);
    }

    public static void setSpeedBlinkTimes(Context context, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).edit();
        edit.putInt("SPEED_BLINK_TIMES", value);
        edit.commit();
    }

    public static int getSpeedBlinkTimes(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS).getInt("SPEED_BLINK_TIMES", 10);
    }
}
