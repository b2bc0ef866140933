/*
 * Walks the start-up permission chain of the main screen through its steps. It first requests
 * runtime permissions with code 1003, then explains or sends to app details after a denial. Next
 * it opens overlay settings for a result with code 10000, then the notification listener settings,
 * and finally starts the flash service. On some manufacturers an auto-start screen,
 * CustomPermissionActivity, is inserted first. Each test fixes the device state through the shared
 * support calls before start(), then answers requests, activity results and dialog buttons by
 * hand. It follows the chain through the shadow queues of started activities and the latest shown
 * dialog.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.app;
import static com.veldarix.flashblinkcallandsms.TestSupport.freshDevice;
import static com.veldarix.flashblinkcallandsms.TestSupport.grantEverything;
import static com.veldarix.flashblinkcallandsms.TestSupport.grantRuntimePermissions;
import static com.veldarix.flashblinkcallandsms.TestSupport.setListeners;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.CustomPermissionActivity;
import com.veldarix.flashblinkcallandsms.commons.PermissionUtils;
import com.veldarix.flashblinkcallandsms.commons.PreferenceHelper;
import com.veldarix.flashblinkcallandsms.services.BackgroundServiceA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionChainTest {
    /**
     * These action strings are matched against started intents, so they must equal the actions the
     * activity uses.
     */
    private static final String OVERLAY = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    private static final String DETAILS = "android.settings.APPLICATION_DETAILS_SETTINGS";

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the same device and settings state.
        freshDevice();
        // Settings holds another app's listener only.
        setListeners("com.example.other/.Listener");
    }

    private static ActivityController<MainActivity> start() {
        // setup() runs create, start and resume. Idling afterwards runs work the activity posted
        // to the main looper, such as the first permission step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * The next activity started with this action; permission requests and the like in between are
     * passed over.
     */
    private static Intent next(MainActivity activity, String action) {
        // Each read removes the intent from the queue, so skipped intents cannot be found by a
        // later call.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError(action + " was not started");
    }

    private static ShadowActivity.IntentForResult nextForResult(MainActivity activity, String action) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        throw new AssertionError(action + " was not started for a result");
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same result is given for every requested permission, as if the user answered all of
        // them at once.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void firstStartAsksForThePermissionsAndAGrantGoesOn() {
        MainActivity activity = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        // assertArrayEquals also checks order, so the request must list
        // PermissionUtils.extendedPermissions in the same sequence.
        assertArrayEquals(PermissionUtils.extendedPermissions, request.requestedPermissions);

        // The grant is made before the result arrives, so checks run while the result is handled
        // see every permission held, and the chain moves to the overlay step.
        grantRuntimePermissions();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult next = nextForResult(activity, OVERLAY);
                assertEquals(10000, next.requestCode);
    }

    @Test
    public void aStoredAutoStartFlagStillAsksForDeniedPermissions() {
        // Even with the auto-start flag already stored, denied runtime permissions are still
        // requested on start.
        PreferenceHelper.getPreferences(app()).prefs.edit().putBoolean("HasAutoStartPermission", true).commit();
        assertEquals(1003, shadowOf(start().get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aDenialThatMayBeExplainedShowsThePermissionDialog() {
        MainActivity activity = start().get();
        for (String permission : PermissionUtils.extendedPermissions) {
            // With a rationale allowed for every permission, a denial leads to the explanation
            // dialog rather than the settings dialog.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.permission_necessary_msg), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button asks again with the same code. A second denial followed by the
        // negative button finishes the activity.
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);

        answer(activity, PackageManager.PERMISSION_DENIED);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDenialThatMayNotBeExplainedShowsTheSettingsDialog() {
        MainActivity activity = start().get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.grant_permission_from_setting), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult next = nextForResult(activity, DETAILS);
        // App details is opened for this package and reuses request code 1003, so its result
        // re-enters the runtime permission step.
        assertEquals("package:" + activity.getPackageName(), next.intent.getDataString());
        assertEquals(1003, next.requestCode);
    }

    @Test
    public void overlayStepOpensItsSettingsAndThenTheListenerSettings() {
        // Granting before start skips the runtime request, so the first result-bearing start is
        // the overlay screen.
        grantRuntimePermissions();
        MainActivity activity = start().get();
        ShadowActivity.IntentForResult overlay = nextForResult(activity, OVERLAY);
        assertEquals(10000, overlay.requestCode);

        // Back without the permission: the overlay dialog.
        shadowOf(activity).receiveResult(overlay.intent, 0, null);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.please_allow_display_overplapping_permission), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        overlay = nextForResult(activity, OVERLAY);
        assertEquals(10000, overlay.requestCode);

        // Once overlays are allowed, the same result moves on to the notification listener
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, 0, null);
        next(activity, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }

    @Test
    public void listenerPromptShowsOnceOnComingBack() {
        grantRuntimePermissions();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(nextForResult(activity, OVERLAY).intent, 0, null);
        next(activity, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

        // Back from the listener settings without granting.
        controller.pause().resume();
        AlertDialog dialog = latestDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        next(activity, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

        dialog.dismiss();
        controller.pause().resume();
        // After that dialog is dismissed, the next resume shows a different dialog. After that one
        // is dismissed too, a third resume shows none, since the latest dialog is no longer
        // showing.
        assertTrue(latestDialog() != dialog);
        latestDialog().dismiss();
        controller.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void everythingGrantedStartsTheFlashService() {
        // With everything granted, no dialog or settings screen comes between start and the
        // service start.
        grantEverything();
        start();
        assertEquals(BackgroundServiceA.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aggressiveMakerGetsTheAutoStartScreenFirst() {
        // With this manufacturer, the auto-start screen is started before any overlay step. It is
        // given the manufacturer name and a target ComponentName as extras.
        ShadowBuild.setManufacturer("Xiaomi");
        grantRuntimePermissions();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomPermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Xiaomi", intent.getStringExtra("MANUFACTURER"));
        ComponentName target = intent.getParcelableExtra("PACKAGE");
        assertEquals("com.miui.securitycenter", target.getPackageName());

        CustomPermissionActivity screen = Robolectric.buildActivity(CustomPermissionActivity.class, intent).setup().get();
        // Back is ignored on this screen, so it cannot be left without pressing the button.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btnGotIt).performClick();
        assertEquals(target, shadowOf(screen).getNextStartedActivity().getComponent());
        // Got it opens the target, stores the auto-start flag and finishes. The flag keeps this
        // screen out of later passes through the chain.
        assertTrue(PreferenceHelper.getPreferences(screen).readBoolean("HasAutoStartPermission"));
        assertTrue(screen.isFinishing());

        // Back on the main screen the chain goes on to the overlay step.
        controller.pause().resume();
        assertEquals(10000, nextForResult(activity, OVERLAY).requestCode);
    }

    @Test
    public void aMissingAutoStartScreenOpensTheAppDetailsInstead() {
        ShadowBuild.setManufacturer("Xiaomi");
        grantRuntimePermissions();
        Intent intent = shadowOf(start().get()).getNextStartedActivity();
        // The target component is not registered and unresolved starts now throw, so Got it falls
        // back to the app details intent registered below.
        shadowOf(app()).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(DETAILS, Uri.parse("package:" + app().getPackageName())), settings);

        CustomPermissionActivity screen = Robolectric.buildActivity(CustomPermissionActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnGotIt).performClick();
        assertEquals(DETAILS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void oppoTriesItsAutoStartScreensInOrder() {
        ShadowBuild.setManufacturer("oppo");
        ShadowBuild.setBrand("oppo");
        grantRuntimePermissions();
        MainActivity activity = start().get();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("oppo", intent.getStringExtra("MANUFACTURER"));

        shadowOf(app()).checkActivities(true);
        // Only the third candidate is registered. The earlier candidates fail to resolve, and
        // exactly one activity is started.
        ComponentName third = new ComponentName("com.color.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(third);
        CustomPermissionActivity screen = Robolectric.buildActivity(CustomPermissionActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnGotIt).performClick();
        assertEquals(third, shadowOf(screen).getNextStartedActivity().getComponent());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
