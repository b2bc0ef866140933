/*
 * Robolectric tests for the launcher-app picker reached from the main screen's apps switch. Before
 * each test, one fake launchable app with the label Chat is registered with the package manager.
 * The tests then check that switching on opens SelectAppsActivity for a result, that each row
 * switch writes AppPreferences at once, and that a reopened picker reads the value back.
 * leavePicker runs the full round trip: it resets the preference, starts main, optionally takes
 * away listener access, sets the row and presses back. It then delivers the picker's result to
 * main and reports whether main's switch, row look and stored flag all ended on.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.app;
import static com.veldarix.flashblinkcallandsms.TestSupport.setListeners;
import static com.veldarix.flashblinkcallandsms.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.activities.SelectAppsActivity;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {

    @Before
    public void installChatApp() {
        // The ResolveInfo is attached to the exact MAIN plus LAUNCHER intent, so a query for
        // launchable apps finds it. Its nonLocalizedLabel is the text rowSwitch later matches.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Main";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), chat);
    }

    /**
     * Switches the apps switch on and follows the picker it opens.
     */
    private static ShadowActivity.IntentForResult openPicker(MainActivity main) {
        ((SwitchCompat) main.findViewById(R.id.notificationForAppsSwitch)).setChecked(true);
        // Checking the switch must start the picker for a result straight away. The next
        // started-for-result intent is taken as that launch.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectAppsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is pinned because leavePicker later hands this same intent back to main
        // through receiveResult.
        assertEquals(23982, started.requestCode);
        return started;
    }

    /**
     * Searches the list's direct children by the text of their name view and returns that row's
     * switch. Only rows already attached as children are searched. An absent label fails the test
     * with an AssertionError naming it.
     */
    private static SwitchCompat rowSwitch(Activity picker, String label) {
        ViewGroup list = picker.findViewById(R.id.appList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.appName)).getText().toString())) {
                return row.findViewById(R.id.appSwitch);
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void pickerListsLaunchableAppsAndStoresEachSwitch() {
        MainActivity main = startMain().get();
        ShadowActivity.IntentForResult started = openPicker(main);
        // The picker is built from the intent main started, so it sees any extras main put on it.
        SelectAppsActivity picker = Robolectric.buildActivity(SelectAppsActivity.class, started.intent).setup().get();
        SwitchCompat chat = rowSwitch(picker, "Chat");
        assertFalse(chat.isChecked());
        chat.setChecked(true);
        // Flipping a row switch stores the value under the app's package name immediately, with no
        // separate save step.
        assertTrue(AppPreferences.getNamedBoolean(picker, "com.example.chat"));

        // A second picker built on the same intent starts with the row checked, which shows the
        // state is loaded from preferences rather than defaulted. Unchecking it there clears the
        // same stored key.
        SelectAppsActivity reopened = Robolectric.buildActivity(SelectAppsActivity.class, started.intent).setup().get();
        assertTrue(rowSwitch(reopened, "Chat").isChecked());
        rowSwitch(reopened, "Chat").setChecked(false);
        assertFalse(AppPreferences.getNamedBoolean(picker, "com.example.chat"));
    }

    /**
     * Returns whether main's apps switch ended on. chatOn sets the only app's row. When
     * listenerAccess is false, the enabled listeners are replaced with another package's entry.
     */
    private static boolean leavePicker(boolean chatOn, boolean listenerAccess) {
        // Each call resets the feature to off, so the three calls in one test don't carry state
        // into each other.
        AppPreferences.setNotificationForAppsOn(app(), false);
        MainActivity main = startMain().get();
        if (!listenerAccess) {
            // Listing only another package's listener leaves this app without
            // notification-listener access.
            setListeners("com.example.other/.Listener");
        }
        ShadowActivity.IntentForResult started = openPicker(main);
        SelectAppsActivity picker = Robolectric.buildActivity(SelectAppsActivity.class, started.intent).setup().get();
        rowSwitch(picker, "Chat").setChecked(chatOn);
        // Back must finish the picker with RESULT_OK and an IsEnabled extra equal to chatOn. The
        // getBooleanExtra default is the opposite of chatOn, so a missing extra fails the check.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(chatOn, shadowOf(picker).getResultIntent().getBooleanExtra("IsEnabled", !chatOn));
        // receiveResult matches the started intent and calls main's onActivityResult with the
        // picker's code and data.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        boolean on = ((SwitchCompat) main.findViewById(R.id.notificationForAppsSwitch)).isChecked();
        View row = main.findViewById(R.id.linNotificationsForApps);
        // The row's enabled state, its alpha (1.0 when on, 0.5 when off) and the stored preference
        // must all agree with the switch.
        assertEquals(on, row.isEnabled());
        assertEquals(on ? 1.0f : 0.5f, row.getAlpha(), 0.001f);
        assertEquals(on, AppPreferences.isNotificationForAppsOn(main));
        return on;
    }

    @Test
    public void appsSwitchStaysOnOnlyWithAnAppAndListenerAccess() {
        // Only the first case has both an enabled app and listener access, so only it keeps the
        // switch on.
        assertTrue(leavePicker(true, true));
        assertFalse(leavePicker(false, true));
        assertFalse(leavePicker(true, false));
    }
}
