/*
 * Drives the settings screen the way a user reaches it, through the main screen's drawer. Each
 * test checks that a control writes AppPreferences and that a freshly built screen reads the same
 * values back. openSettings starts a new MainActivity on every call while preferences persist
 * within a test, so a second screen is a real round trip through storage. The do-not-disturb tests
 * work the range picker, a dialog fragment found by its "DNDSettings" tag. The reset tests cancel
 * or confirm the reset dialog, then look at both open screens.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.follow;
import static com.veldarix.flashblinkcallandsms.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.activities.MoreFeatureActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.ResetIndividualActivity;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The settings screen as the main screen's drawer opens it.
     */
    private static MoreFeatureActivity openSettings(MainActivity main) {
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        // Calls the drawer's selection handler directly with the menu item, so no drawer has to be
        // opened; follow then asserts that the started intent targets MoreFeatureActivity and
        // builds it.
        main.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.setting));
        MoreFeatureActivity settings = follow(main, MoreFeatureActivity.class).get();
        // Runs work posted while the new screen started, so its views show the stored values
        // before a test reads them.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static MoreFeatureActivity openSettings() {
        // Every call builds a new MainActivity through startMain, and stored preferences are left
        // as they are, so a later call sees earlier writes.
        return openSettings(startMain().get());
    }

    private static boolean checked(MoreFeatureActivity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    private static String text(MoreFeatureActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesAndBatteryBarStoreTheirValues() {
        MoreFeatureActivity settings = openSettings();
        // Row clicks and direct setChecked calls are mixed to cover both paths. Each row click
        // flips its switch, so screen-on ends on while normal and silent mode end off, as asserted
        // below.
        settings.findViewById(R.id.linFlashOnScreen).performClick();
        ((SwitchCompat) settings.findViewById(R.id.justFlashInTheNightSwitch)).setChecked(true);
        settings.findViewById(R.id.linNormalMode).performClick();
        ((SwitchCompat) settings.findViewById(R.id.enableVibrateModeSwitch)).setChecked(false);
        settings.findViewById(R.id.linSilentMode).performClick();
        ((SeekBar) settings.findViewById(R.id.whenBatteryBelowSeekBar)).setProgress(40);

        assertTrue(AppPreferences.isFlashWhenScreenOn(settings));
        assertTrue(AppPreferences.isFlashOnlyAtNight(settings));
        assertFalse(AppPreferences.isNormalModeOn(settings));
        assertFalse(AppPreferences.isVibrateModeOn(settings));
        assertFalse(AppPreferences.isSilentModeOn(settings));
        assertEquals(40, AppPreferences.getBatteryLowPercent(settings));
        // The label follows the bar as a percentage: progress 40 shows "40%".
        assertEquals("40%", text(settings, R.id.whenBatteryBelowTextView));

        // The reopened screen must take every value from storage, since none of its views were
        // touched.
        MoreFeatureActivity reopened = openSettings();
        assertTrue(checked(reopened, R.id.whenTheScreenOnSwitch));
        assertTrue(checked(reopened, R.id.justFlashInTheNightSwitch));
        assertFalse(checked(reopened, R.id.enableNormalModeSwitch));
        assertFalse(checked(reopened, R.id.enableVibrateModeSwitch));
        assertFalse(checked(reopened, R.id.enableSilentModeSwitch));
        assertEquals(40, ((SeekBar) reopened.findViewById(R.id.whenBatteryBelowSeekBar)).getProgress());
        assertEquals("40%", text(reopened, R.id.whenBatteryBelowTextView));
    }

    private static DialogFragment picker(MoreFeatureActivity settings) {
        // Idles first because showing and dismissing a dialog fragment commit later; after a
        // dismiss the lookup gives null.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DNDSettings");
    }

    @Test
    public void dndRangeIsPickedShownAndReset() {
        MoreFeatureActivity settings = openSettings();
        SwitchCompat dnd = settings.findViewById(R.id.doNotDisturbSwitch);
        // Turning the switch on must open the range picker.
        dnd.setChecked(true);
        DialogFragment dialog = picker(settings);
        assertNotNull(dialog);
        TimePicker start = dialog.getView().findViewById(R.id.startTimePicker);
        TimePicker end = dialog.getView().findViewById(R.id.endTimePicker);
        start.setCurrentHour(9);
        start.setCurrentMinute(5);
        end.setCurrentHour(22);
        end.setCurrentMinute(0);
        dialog.getView().findViewById(R.id.btnTimeOk).performClick();
        assertNull(picker(settings));
        assertTrue(AppPreferences.isDndModeOn(settings));
        // Times are stored as hour:minute with no zero padding: 9 h 5 min gives "9:5" and 22 h 0
        // min gives "22:0".
        assertEquals("9:5", AppPreferences.getDndStartTime(settings));
        assertEquals("22:0", AppPreferences.getDndEndTime(settings));
        assertEquals("9:5", text(settings, R.id.dndStartTimeTextView));
        assertEquals("22:0", text(settings, R.id.dndEndTimeTextView));

        // With a range already set, tapping the text reopens the picker. Cancelling it keeps both
        // the range and the switch, unlike the first pick in the next test.
        settings.findViewById(R.id.tapToSettingsDNDTextView).performClick();
        picker(settings).getView().findViewById(R.id.btnTimeCancel).performClick();
        assertNull(picker(settings));
        assertEquals("22:0", AppPreferences.getDndEndTime(settings));
        assertTrue(dnd.isChecked());

        // A row click while DND is on turns it off and resets the times to the padded "00:00" form
        // rather than "0:0".
        settings.findViewById(R.id.linDnd).performClick();
        assertFalse(dnd.isChecked());
        assertFalse(AppPreferences.isDndModeOn(settings));
        assertEquals("00:00", AppPreferences.getDndStartTime(settings));
        assertEquals("00:00", text(settings, R.id.dndEndTimeTextView));
        // The linDND view, not the linDnd row clicked above, must be disabled once DND is off.
        assertFalse(settings.findViewById(R.id.linDND).isEnabled());
    }

    @Test
    public void cancellingTheFirstRangeTurnsDndOffAgain() {
        MoreFeatureActivity settings = openSettings();
        SwitchCompat dnd = settings.findViewById(R.id.doNotDisturbSwitch);
        dnd.setChecked(true);
        // Cancelling the very first pick must undo both the switch and the stored flag.
        picker(settings).getView().findViewById(R.id.btnTimeCancel).performClick();
        assertNull(picker(settings));
        assertFalse(dnd.isChecked());
        assertFalse(AppPreferences.isDndModeOn(settings));
    }

    @Test
    public void dndWindowAlreadyOverIsSwitchedOffOnOpening() {
        MainActivity main = startMain().get();
        // Preferences are written before the settings screen exists, so its start reads them; a
        // window from 0:0 to 0:0 must count as already over.
        AppPreferences.setDndModeOn(main, true);
        AppPreferences.setDndStartTime(main, "0:0");
        AppPreferences.setDndEndTime(main, "0:0");
        MoreFeatureActivity settings = openSettings(main);
        assertFalse(checked(settings, R.id.doNotDisturbSwitch));
        assertFalse(AppPreferences.isDndModeOn(settings));
        assertEquals("00:00", text(settings, R.id.dndStartTimeTextView));
    }

    private static AlertDialog confirmReset(MoreFeatureActivity settings) {
        settings.findViewById(R.id.linResetAllSettings).performClick();
        // getLatestDialog returns the last dialog created, which the row click must have just
        // shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void resetAllRestoresTheDefaultsEverywhere() {
        MainActivity main = startMain().get();
        MoreFeatureActivity settings = openSettings(main);
        Context context = settings;
        // Non-default values are set both through preferences and through switches on both
        // screens, so the reset has something to undo everywhere.
        AppPreferences.setSpeedOnLength(context, 500);
        AppPreferences.setCallerScreenStatus(context, true);
        ((SwitchCompat) main.findViewById(R.id.callerScreenTheme)).setChecked(true);
        ((SwitchCompat) main.findViewById(R.id.incomingCallSwitch)).setChecked(false);
        ((SwitchCompat) settings.findViewById(R.id.whenTheScreenOnSwitch)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.enableSilentModeSwitch)).setChecked(false);
        ((SeekBar) settings.findViewById(R.id.whenBatteryBelowSeekBar)).setProgress(60);
        // Seeds the VideoSave file with an entry keyed by a phone number, and VideoStatusPrefs
        // with a video path; the reset must empty the first and clear the second. Mode 0 is
        // Context.MODE_PRIVATE.
        context.getSharedPreferences("VideoSave", 0).edit().putString("+915551234567", "/a.mp4").commit();
        new VideoStatusPrefs(context).putString("videouri", "/a.mp4");

        AlertDialog dialog = confirmReset(settings);
        // The negative button cancels: the values set above must survive, with screen-on still on
        // and the bar still at 60.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.isFlashWhenScreenOn(context));
        assertEquals(60, AppPreferences.getBatteryLowPercent(context));

        dialog = confirmReset(settings);
        // The positive button resets: screen-on goes off, silent mode goes on and the battery
        // threshold goes to 15, shown as "15%".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(checked(settings, R.id.whenTheScreenOnSwitch));
        assertTrue(checked(settings, R.id.enableSilentModeSwitch));
        assertEquals(15, AppPreferences.getBatteryLowPercent(context));
        assertEquals("15%", text(settings, R.id.whenBatteryBelowTextView));
        assertTrue(context.getSharedPreferences("VideoSave", 0).getAll().isEmpty());
        assertNull(new VideoStatusPrefs(context).getString("videouri"));

        // The open main screen took the defaults too.
        assertEquals(2, ((SeekBar) main.findViewById(R.id.onLengthSeekBar)).getProgress());
        // The onLength value of 500 goes back to progress 2, labelled "150ms", on the main screen
        // that is already open.
        assertEquals("150ms", ((TextView) main.findViewById(R.id.onLengthTextView)).getText().toString());
        assertTrue(((SwitchCompat) main.findViewById(R.id.incomingCallSwitch)).isChecked());
        assertFalse(((SwitchCompat) main.findViewById(R.id.callerScreenTheme)).isChecked());
        // The caller-screen flag is cleared in storage as well as on its switch.
        assertFalse(AppPreferences.isCallerScreenStatus(context));
    }

    @Test
    public void resetIndividualRowOpensItsScreen() {
        MoreFeatureActivity settings = openSettings();
        // Hidden from API 28 on; its row still opens the screen when shown.
        assertEquals(View.GONE, settings.findViewById(R.id.linResetIndividual).getVisibility());
        settings.findViewById(R.id.linResetIndividualContact).performClick();
        // Only the started intent is checked; the reset screen itself is not built.
        assertEquals(ResetIndividualActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
