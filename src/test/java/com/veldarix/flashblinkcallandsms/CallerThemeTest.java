/*
 * Robolectric tests for caller-screen themes, backed by a fake contacts provider with three
 * contacts. The tests walk from the main screen's theme grid to AnimationPreviewActivity, on to
 * ContactList and ResetIndividualActivity, and from a ringing broadcast into the overlay window
 * CallService adds. Choices land in two stores: VideoStatusPrefs holds the all-contacts flag, the
 * theme types and the all-contacts paths, and the VideoSave shared preferences hold per-number
 * file paths. The helpers must run in order: ring creates the services, then overlay reads the
 * newest window view, and text and video read fields from it.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.app;
import static com.veldarix.flashblinkcallandsms.TestSupport.await;
import static com.veldarix.flashblinkcallandsms.TestSupport.follow;
import static com.veldarix.flashblinkcallandsms.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.activities.MoreFeatureActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.CallerScreenThemeActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.ContactList;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.ResetIndividualActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.service.CallService;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.veldarix.flashblinkcallandsms.services.BackgroundServiceA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallerThemeTest {
    @Before
    public void setUp() {
        // Each row is id, display name and number. The third number already carries a +91 prefix,
        // while the other two are ten bare digits.
        TestSupport.FakeProvider.contacts = new String[][]{
                {"1", "Alice", "5551234567"}, {"2", "Bob", "5559876543"}, {"3", "Carol", "+915550001111"}};
        // The fake provider is registered under the contacts authority, so contact list queries
        // and number lookups in the app reach it.
        Robolectric.setupContentProvider(TestSupport.FakeProvider.class, ContactsContract.AUTHORITY);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) throws InterruptedException {
        // A view holder exists only once the list has laid out that position, so the helper waits
        // until one is bound before returning it.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * The preview of bundled theme number position, as the main screen's theme grid opens it.
     */
    private static AnimationPreviewActivity previewTheme(MainActivity main, int position) throws InterruptedException {
        main.findViewById(R.id.linSelectCallerTheme).performClick();
        CallerScreenThemeActivity themes = follow(main, CallerScreenThemeActivity.class).get();
        RecyclerView grid = themes.findViewById(R.id.recThemes);
        // The grid must hold exactly six bundled themes, and position indexes them from 0.
        assertEquals(6, grid.getAdapter().getItemCount());
        row(grid, position).itemView.performClick();
        return follow(themes, AnimationPreviewActivity.class).get();
    }

    @Test
    public void bundledThemeIsPreviewedAndSetForAllContacts() throws Exception {
        AnimationPreviewActivity preview = previewTheme(startMain().get(), 1);
        // Bundled themes play from an android.resource Uri made of the package name and the raw
        // resource id. Position 1 is video_2.
        String path = "android.resource://" + app().getPackageName() + "/" + R.raw.video_2;
        assertEquals(path, shadowOf((VideoView) preview.findViewById(R.id.video)).getVideoPath());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.linSetThemeBtn).getVisibility());

        preview.findViewById(R.id.setTheme).performClick();
        VideoStatusPrefs prefs = new VideoStatusPrefs(app());
        // Setting from the preview marks the theme for all contacts: the flag is set, the type is
        // Video and the path is stored under videouri. A toast confirms and the preview finishes.
        assertTrue(prefs.prefs.getBoolean("checkAllConService", false));
        assertEquals("Video", prefs.getString("checkAllConServiceType"));
        assertEquals(path, prefs.getString("videouri"));
        assertEquals("Theme set Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    /**
     * A ringing call as BackgroundServiceA hands it to CallService: the service it starts.
     */
    private static ServiceController<CallService> ring(String number) {
        // The flash notification for calls is switched off and the caller screen switched on, so
        // the broadcast is exercised for the caller screen.
        AppPreferences.setIncomingCallNotificationOn(app(), false);
        AppPreferences.setCallerScreenStatus(app(), true);
        // BackgroundServiceA exists only to react to the ringing broadcast. It is destroyed once
        // CallService's start intent has been captured.
        ServiceController<BackgroundServiceA> background = Robolectric.buildService(BackgroundServiceA.class).create();
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // A null number sends no EXTRA_INCOMING_NUMBER at all, and the call screen then shows
        // Unknown as the name.
        if (number != null) {
            ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app().sendBroadcast(ringing);
        // Broadcast delivery runs on the main looper, so the looper is idled before the started
        // service is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(CallService.class.getName(), intent.getComponent().getClassName());
        background.destroy();
        // CallService is built from the captured intent so it receives the same extras.
        // startCommand passes flags 0 and start id 1.
        return Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
    }

    private static View overlay() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // The newest view added through the shadow window manager is taken as the overlay. An
        // empty list gives null, which reject checks after destroying the service.
        ArrayList<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private static String video(View overlay) {
        VideoView videoView = overlay.findViewById(R.id.incomingVideo);
        // A hidden video view gives null rather than a stale path, so image themes and video
        // themes can be told apart.
        return videoView.getVisibility() == View.VISIBLE ? shadowOf(videoView).getVideoPath() : null;
    }

    @Test
    public void callerScreenShowsTheCallerAndTheStoredTheme() {
        ServiceController<CallService> call = ring("5551234567");
        View overlay = overlay();
        assertEquals("Alice", text(overlay, R.id.nameTV));
        assertEquals("5551234567", text(overlay, R.id.numberTV));
        // The default theme's Uri has the package as authority and a numeric resource id as its
        // last segment. Resolving that id's name proves video_1 is the default.
        Uri sample = Uri.parse(video(overlay));
        assertEquals(app().getPackageName(), sample.getAuthority());
        int played = Integer.parseInt(sample.getLastPathSegment());
        assertEquals(app().getPackageName() + ":raw/video_1", app().getResources().getResourceName(played));
        call.destroy();

        // A number with no contact shows the number itself in the name field.
        ring("5550000000");
        assertEquals("5550000000", text(overlay(), R.id.nameTV));
        ring(null);
        assertEquals("Unknown", text(overlay(), R.id.nameTV));

        VideoStatusPrefs prefs = new VideoStatusPrefs(app());
        // An all-contacts image theme shows ivTheme and hides the surface view.
        prefs.putBoolean("checkAllConService", true);
        prefs.putString("checkAllConServiceType", "Image");
        prefs.putString("imageThemeUri", "/sdcard/Pictures/all.png");
        ring("5551234567");
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.ivTheme).getVisibility());
        assertEquals(View.GONE, overlay().findViewById(R.id.surfaceView).getVisibility());

        String own = app().getFilesDir() + "/own.mp4";
        // A ten-digit incoming number is looked up under the key with +91 in front, for both its
        // type and its VideoSave path. That per-contact video then wins over the all-contacts
        // image and hides ivTheme.
        prefs.putString("+915559876543", "Video");
        app().getSharedPreferences("VideoSave", 0).edit().putString("+915559876543", own).commit();
        ring("5559876543");
        assertEquals(own, video(overlay()));
        assertEquals(View.GONE, overlay().findViewById(R.id.ivTheme).getVisibility());

        // A number that is not 10 digits long is saved, with its type, as it is.
        prefs.putString("5550123", "Video");
        app().getSharedPreferences("VideoSave", 0).edit().putString("5550123", own).commit();
        ring("5550123");
        assertEquals(own, video(overlay()));
    }

    /**
     * Counts the calls the app ends.
     */
    @Implements(TelecomManager.class)
    public static class CountingTelecomManager extends ShadowTelecomManager {
        /**
         * Static so the test can read it after the shadowed calls. Nothing resets it, so the test
         * zeroes it first.
         */
        static int endedCalls;

        @Implementation
        @Override
        public boolean endCall() {
            endedCalls++;
            // Counts the call and reports success without ending any real call.
            return true;
        }
    }

    /**
     * Declines through the overlay. The flash must stop at once, CallService must be stopped
     * within 300 ms of looper time, and destroying the service must leave no overlay window.
     */
    private static void reject(ServiceController<CallService> call) {
        overlay().findViewById(R.id.decline).performClick();
        assertTrue(call.get().flashStopped);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(CallService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        call.destroy();
        assertEquals(null, overlay());
    }

    @Test
    @Config(shadows = CountingTelecomManager.class)
    public void rejectEndsTheCallAndAcceptStopsTheScreen() throws Exception {
        CountingTelecomManager.endedCalls = 0;
        // Without ANSWER_PHONE_CALLS, decline still closes the screen but ends no call. With the
        // permission granted, exactly one endCall is counted.
        shadowOf(app()).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        reject(ring("5551234567"));
        assertEquals(0, CountingTelecomManager.endedCalls);
        shadowOf(app()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        reject(ring("5551234567"));
        assertEquals(1, CountingTelecomManager.endedCalls);

        ServiceController<CallService> call;
        call = ring("5551234567");
        // Accept also stops the flash. The service stop comes later, so await polls for it instead
        // of idling a fixed time.
        overlay().findViewById(R.id.accept).performClick();
        assertTrue(call.get().flashStopped);
        Intent[] stopped = new Intent[1];
        await(() -> (stopped[0] = shadowOf(app()).getNextStoppedService()) != null);
        assertEquals(CallService.class.getName(), stopped[0].getComponent().getClassName());
    }

    private static SharedPreferences videoSave() {
        return app().getSharedPreferences("VideoSave", 0);
    }

    /**
     * ContactList as the preview's "An individual" starts it, with its contacts loaded.
     */
    private static ContactList contactList(AnimationPreviewActivity preview, String path) throws InterruptedException {
        // Built directly with the SetVideoURI extra the preview would pass, so the list's result
        // can be read and then fed to the preview by hand.
        Intent intent = new Intent(preview, ContactList.class).putExtra("SetVideoURI", path);
        ContactList list = Robolectric.buildActivity(ContactList.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rcvclist);
        // Waits for all three fake contacts to be in the adapter before the list is used.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        return list;
    }

    private static int tickImage(RecyclerView.ViewHolder row) {
        // The tick is identified by the drawable resource it was created from: ic_check_box when
        // chosen, ic_uncheckbox when not.
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.checkContact)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chosenContactsGetTheirOwnTheme() throws Exception {
        AnimationPreviewActivity preview = previewTheme(startMain().get(), 2);
        String path = shadowOf((VideoView) preview.findViewById(R.id.video)).getVideoPath();
        ContactList list = contactList(preview, path);
        RecyclerView rows = list.findViewById(R.id.rcvclist);
        assertEquals("Alice", ((TextView) row(rows, 0).itemView.findViewById(R.id.tvname)).getText().toString());

        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Filtering by bo leaves only the second contact. Taps toggle its tick, and after the
        // third tap it stays chosen while the filter is cleared.
        search.setQuery("bo", false);
        await(() -> rows.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder bob = row(rows, 0);
        assertEquals("5559876543", ((TextView) bob.itemView.findViewById(R.id.tvContactNumber)).getText().toString());
        bob.itemView.performClick();
        assertEquals(R.drawable.ic_check_box, tickImage(bob));
        bob.itemView.performClick();
        assertEquals(R.drawable.ic_uncheckbox, tickImage(bob));
        bob.itemView.performClick();
        search.setQuery("", false);
        await(() -> rows.getAdapter().getItemCount() == 3);

        list.findViewById(R.id.loutDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        // CheckAllSelect is false because only one of the three contacts is chosen.
        assertFalse(result.getBooleanExtra("CheckAllSelect", true));
        // Request code 101 goes straight to the preview. It stores the path in VideoSave and type
        // Video in VideoStatusPrefs, both under the +91-prefixed number, and then finishes.
        preview.onActivityResult(101, Activity.RESULT_OK, result);
        assertEquals(path, videoSave().getString("+915559876543", null));
        assertEquals("Video", new VideoStatusPrefs(app()).getString("+915559876543"));
        assertTrue(preview.isFinishing());

        // Reopened for the same theme, Bob starts ticked and a tap unticks him.
        list = contactList(preview, path);
        RecyclerView again = list.findViewById(R.id.rcvclist);
        // With no filter, position 1 is the second contact in provider order, still ticked from
        // the saved choice.
        RecyclerView.ViewHolder ticked = row(again, 1);
        assertEquals(R.drawable.ic_check_box, tickImage(ticked));
        ticked.itemView.performClick();
        assertEquals(R.drawable.ic_uncheckbox, tickImage(ticked));
        list.findViewById(R.id.loutDone).performClick();
        // Unticking the only chosen contact leaves nothing selected, so Done refuses with a toast.
        assertEquals("Please Select Any Contact", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactListRules() throws Exception {
        // With contacts denied, the list requests the permission with request code 1001.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ContactList asking = Robolectric.buildActivity(ContactList.class, new Intent().putExtra("SetVideoURI", "/a.mp4")).setup().get();
        assertEquals(1001, shadowOf(asking).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);

        AnimationPreviewActivity preview = previewTheme(startMain().get(), 0);
        ContactList list = contactList(preview, "/a.mp4");
        list.findViewById(R.id.loutDone).performClick();
        assertEquals("Please Select Any Contact", ShadowToast.getTextOfLatestToast());
        // With nothing chosen, Done shows a toast and the list stays open.
        assertFalse(list.isFinishing());

        RecyclerView rows = list.findViewById(R.id.rcvclist);
        for (int i = 0; i < 3; i++) {
            row(rows, i).itemView.performClick();
        }
        list.findViewById(R.id.loutDone).performClick();
        Intent result = shadowOf(list).getResultIntent();
        // Ticking every row makes the result report CheckAllSelect true.
        assertTrue(result.getBooleanExtra("CheckAllSelect", false));
        // A per-contact entry stored beforehand shows that an all-select result empties the
        // VideoSave store and sets the all-contacts flag.
        videoSave().edit().putString("+915551234567", "/old.mp4").commit();
        preview.onActivityResult(101, Activity.RESULT_OK, result);
        assertTrue(videoSave().getAll().isEmpty());
        assertTrue(new VideoStatusPrefs(app()).prefs.getBoolean("checkAllConService", false));
    }

    @Test
    public void resetIndividualListsDeletesAndPreviewsOwnThemes() throws Exception {
        MainActivity main = startMain().get();
        main.startActivity(new Intent(main, MoreFeatureActivity.class));
        MoreFeatureActivity settings = follow(main, MoreFeatureActivity.class).get();
        settings.findViewById(R.id.linResetIndividualContact).performClick();
        ResetIndividualActivity empty = follow(settings, ResetIndividualActivity.class).get();
        // With no per-contact themes stored, the empty-state text is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvRecentAvailable).getVisibility());

        // One stored path plus its Video type makes the list show the contact whose number is that
        // key, here the third fake contact.
        videoSave().edit().putString("+915550001111", "/own.mp4").commit();
        new VideoStatusPrefs(app()).putString("+915550001111", "Video");
        settings.findViewById(R.id.linResetIndividualContact).performClick();
        ResetIndividualActivity reset = follow(settings, ResetIndividualActivity.class).get();
        assertEquals(View.GONE, reset.findViewById(R.id.tvRecentAvailable).getVisibility());
        RecyclerView rows = reset.findViewById(R.id.rvResetIndividual);
        RecyclerView.ViewHolder carol = row(rows, 0);
        assertEquals("Carol", ((TextView) carol.itemView.findViewById(R.id.tvname)).getText().toString());

        carol.itemView.performClick();
        Intent preview = shadowOf(reset).getNextStartedActivity();
        assertEquals(AnimationPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // A row tap previews the stored file with the set-theme button hidden.
        assertEquals("/own.mp4", preview.getStringExtra("videoPath"));
        assertFalse(preview.getBooleanExtra("isShowSetThemeBtn", true));

        carol.itemView.findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog removes the VideoSave key. Idling the looper lets the list update
        // before its count and the empty-state text are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(videoSave().contains("+915550001111"));
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.tvRecentAvailable).getVisibility());
    }
}
