/*
 * Drives the main screen under Robolectric and checks what each control leaves behind: stored
 * preferences, view visibility, started or stopped services, started activities, toasts and the
 * exit sheet. Each test builds its own screen with startMain(), and reads service and activity
 * starts from the shadow queues. Those queues are consumed in order, so each get call sees only
 * what was started after the previous read. The private helpers stand in for real input. They find
 * the toolbar switch, replay a seek bar drag, let the drawer finish its slide, and pick a drawer
 * item.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.app;
import static com.veldarix.flashblinkcallandsms.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.activities.MoreFeatureActivity;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.services.BackgroundServiceA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The switch sits inside the toolbar menu item's action view, so it is reached through the
     * menu rather than the activity's own view tree.
     */
    private static SwitchCompat masterSwitch(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.myswitch).getActionView().findViewById(R.id.switchForActionBar);
    }

    @Test
    public void masterSwitchStopsAndStartsTheFlashService() {
        MainActivity activity = startMain().get();
        // Reading the start made while the screen came up empties that entry, so the check after
        // re-enabling sees only the new start.
        assertEquals(BackgroundServiceA.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        masterSwitch(activity).setChecked(false);
        assertFalse(AppPreferences.isMainFlashNotificationOn(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linEnable).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.svMainContent).getVisibility());
        assertEquals(BackgroundServiceA.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // Tapping the enable text must turn the switch back on as well as the preference, the
        // layout and the service.
        activity.findViewById(R.id.tvEnable).performClick();
        assertTrue(masterSwitch(activity).isChecked());
        assertTrue(AppPreferences.isMainFlashNotificationOn(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.linEnable).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svMainContent).getVisibility());
        assertEquals(BackgroundServiceA.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void closedMainScreenLeavesNoReceiverBehind() {
        startMain().pause().stop().destroy();
        // Matching by name prefix also catches inner and anonymous classes of MainActivity, whose
        // names begin with the same string.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver().getClass().getName().startsWith(MainActivity.class.getName()));
        }
    }

    private static void drag(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress alone does not report the change as the user's; calling the listener with
        // fromUser true replays what a finger drag delivers.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void mainSettingsStoreAndShowTheirValues() {
        MainActivity activity = startMain().get();
        // A click on the row flips the stored value, which the test expects to go from on to off;
        // setting the switch itself must store the value too.
        activity.findViewById(R.id.linIncomingCallNotification).performClick();
        assertFalse(AppPreferences.isIncomingCallNotificationOn(activity));
        ((SwitchCompat) activity.findViewById(R.id.incomingCallSwitch)).setChecked(true);
        assertTrue(AppPreferences.isIncomingCallNotificationOn(activity));
        activity.findViewById(R.id.linCallerScreenStatus).performClick();
        assertTrue(AppPreferences.isCallerScreenStatus(activity));
        ((SwitchCompat) activity.findViewById(R.id.callerScreenTheme)).setChecked(false);
        assertFalse(AppPreferences.isCallerScreenStatus(activity));

        drag(activity.findViewById(R.id.onLengthSeekBar), 3);
        assertEquals(200, AppPreferences.getSpeedOnLength(activity));
        assertEquals("200ms", ((TextView) activity.findViewById(R.id.onLengthTextView)).getText().toString());
        drag(activity.findViewById(R.id.offLengthSeekBar), 19);
        assertEquals(1000, AppPreferences.getSpeedOffLength(activity));
        assertEquals("1000ms", ((TextView) activity.findViewById(R.id.offLengthTextView)).getText().toString());
        // The lowest notch is checked for the singular label, and notch 11 for the plural label
        // with a count one higher.
        drag(activity.findViewById(R.id.blinkTimesSeekBar), 0);
        assertEquals(1, AppPreferences.getSpeedBlinkTimes(activity));
        assertEquals("1 time", ((TextView) activity.findViewById(R.id.blinkTimesTextVie)).getText().toString());
        drag(activity.findViewById(R.id.blinkTimesSeekBar), 11);
        assertEquals("12 times", ((TextView) activity.findViewById(R.id.blinkTimesTextVie)).getText().toString());

        // A new screen shows the stored values.
        MainActivity reopened = startMain().get();
        // The new activity has to rebuild its seek bars and labels from the stored preferences,
        // not from defaults.
        assertEquals(3, ((SeekBar) reopened.findViewById(R.id.onLengthSeekBar)).getProgress());
        assertEquals("1000ms", ((TextView) reopened.findViewById(R.id.offLengthTextView)).getText().toString());
        assertEquals(11, ((SeekBar) reopened.findViewById(R.id.blinkTimesSeekBar)).getProgress());
    }

    /**
     * Lets the drawer's slide run to its end, as frames would.
     */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // computeScroll advances the drawer's settling scroller. Without it the slide never
            // ends under the paused looper, and isDrawerOpen would still report true.
            drawer.computeScroll();
        }
        ShadowLooper.idleMainLooper();
    }

    private static Intent select(MainActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation leaves the drawer fully open at once, so only the closing
        // slide needs settling.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
        settle(drawer);
        // Every item must close the drawer whether or not it starts an activity. The returned
        // intent is null when nothing was started.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        MainActivity activity = startMain().get();
        Intent mail = new Intent(Intent.ACTION_SENDTO);
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registers one app for a mailto: SENDTO intent so that a query for that intent finds an
        // activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail.setData(android.net.Uri.parse("mailto:")), mailApp);
        assertEquals(Intent.ACTION_SENDTO, select(activity, R.id.nav_mail_us).getAction());
        assertTrue(select(activity, R.id.nav_more_this_app).getDataString().startsWith("market://search?q=pub:"));
        assertTrue(select(activity, R.id.nav_privacy_policy).getDataString().startsWith("https://"));
        Intent share = select(activity, R.id.nav_share_this_app);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(MoreFeatureActivity.class.getName(), select(activity, R.id.setting).getComponent().getClassName());

        // From here on, a start with no matching activity throws instead of being recorded. The
        // rate item's market intent therefore fails and select returns null.
        shadowOf(app()).checkActivities(true);
        assertNull(select(activity, R.id.nav_rate_this_app));
        // The toast text is compared exactly, including its leading space.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheDrawerElseAsksBeforeExit() {
        MainActivity activity = startMain().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it. No exit sheet is added.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ExitDialogBottomSheet"));

        // With the drawer closed, back adds the exit sheet under its tag. Idling lets the fragment
        // transaction commit before the lookup.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ExitDialogBottomSheet");
        assertNotNull(sheet);
        assertEquals(activity.getString(R.string.alert_message), ((TextView) sheet.getView().findViewById(R.id.tv_message)).getText().toString());
        // No removes the sheet and leaves the activity running. Yes, on a fresh sheet, finishes
        // it.
        sheet.getView().findViewById(R.id.btnNo).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ExitDialogBottomSheet"));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ExitDialogBottomSheet");
        sheet.getView().findViewById(R.id.btnYes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreFeatureRowOpensTheSettingsAtOnce() {
        MainActivity activity = startMain().get();
        activity.findViewById(R.id.linMoreFeature).performClick();
        // The row opens the settings screen directly, with no dialog or drawer step between.
        assertEquals(MoreFeatureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
