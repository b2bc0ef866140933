/*
 * Sets up the device state the app's tests start from and offers helpers to launch and follow
 * activities. startMain chains freshDevice and grantEverything before building MainActivity,
 * follow builds whichever activity was started next, and await pumps the main looper for work
 * handed back from other threads. FakeProvider answers contact and media queries from static
 * fields, which tests fill before registering it and which nothing here resets.
 */
package com.veldarix.flashblinkcallandsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;

import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.commons.PermissionUtils;
import com.veldarix.flashblinkcallandsms.services.NotificationListenerExampleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up for the tests: the device state that the app's jobs start from.
 */
public final class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A charged battery, and MainActivity's static prompt flags back at their start values.
     */
    public static void freshDevice() {
        // These static flags outlive any one activity, so they are reset here to keep one test's
        // prompt state out of the next.
        MainActivity.flashOnResume = false;
        MainActivity.permissionPromptPending = false;
        // The broadcast is sticky, so a receiver registered later for ACTION_BATTERY_CHANGED gets
        // it at once; level 80 of scale 100 reads as 80 %.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    public static void grantRuntimePermissions() {
        shadowOf(app()).grantPermissions(PermissionUtils.extendedPermissions);
    }

    /**
     * Runtime permissions, overlay and notification-listener access all granted.
     */
    public static void grantEverything() {
        grantRuntimePermissions();
        ShadowSettings.setCanDrawOverlays(true);
        // The value is a flattened component name, package/class; the setting holds several of
        // these joined by ':'.
        setListeners(app().getPackageName() + "/" + NotificationListenerExampleService.class.getName());
    }

    public static void setListeners(String value) {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", value);
    }

    /**
     * MainActivity as the launcher starts it, with everything granted.
     */
    public static ActivityController<MainActivity> startMain() {
        freshDevice();
        grantEverything();
        // setup runs the create, start and resume steps, and the idle then runs what they posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Builds the activity that the given activity started last, from the intent it started it with.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // Takes the intent off the queue of started activities, so calling follow twice moves on
        // to the next one; with none started the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads hand back.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean reached = condition.getAsBoolean();
        // Runs at most 400 rounds, each moving the looper clock 16 ms and sleeping 10 ms of real
        // time so background threads can post back; the wait gives up after about 4 s plus the
        // work.
        for (int i = 0; i < 400 && !reached; i++) {
            // Moves the clock a frame on, so that layout passes run too.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            reached = condition.getAsBoolean();
        }
        ShadowLooper.idleMainLooper();
        org.junit.Assert.assertTrue("condition not reached", reached);
    }

    /**
     * Contacts and media rows for the content resolver: PhoneLookup and Phone rows from contacts,
     * the _data column from mediaPath.
     */
    public static class FakeProvider extends ContentProvider {
        /**
         * Each row is {_id, display_name, number}: index 1 is the name and index 2 the number that
         * lookups match.
         */
        public static String[][] contacts = {};
        public static String mediaPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any path under the media authority gets one _data row, even when mediaPath is null.
            if ("media".equals(uri.getAuthority())) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
                cursor.addRow(new Object[]{mediaPath});
                return cursor;
            }
            if (uri.getPath().startsWith("/phone_lookup")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"display_name"});
                for (String[] contact : contacts) {
                    // This is an exact string match on the last path segment, with no number
                    // normalising: a lookup for 5551234 finds only rows whose number is exactly
                    // 5551234.
                    if (contact[2].equals(uri.getLastPathSegment())) {
                        cursor.addRow(new Object[]{contact[1]});
                    }
                }
                return cursor;
            }
            // Other authorities are routed by path alone, and anything that is not phone data
            // gives a null cursor.
            if (!uri.getPath().startsWith("/data/phones")) {
                return null;
            }
            // Every row is returned, and projection, selection and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1"});
            for (String[] contact : contacts) {
                cursor.addRow(contact);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
