/*
 * Follows a gallery video from the main screen's video tile through trimming to setting it for all
 * contacts, and checks FileUtils.getPath on file, content and web Uris. The main test plays each
 * screen's part in turn: it answers the pick request with a file Uri and builds TrimmerActivity
 * from the intent the main screen started. It then saves a 1 to 3 s cut, builds the preview from
 * the intent the trimmer started and presses its set button. The trimmed file's length is read
 * back with mp4parser.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.app;
import static com.veldarix.flashblinkcallandsms.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.activities.TrimmerActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.veldarix.flashblinkcallandsms.videotrimmer.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class TrimmerTest {

    private static ShadowActivity.IntentForResult pickVideo(MainActivity main) {
        ShadowActivity.IntentForResult pick = CropperTest.pick(main, R.id.constraintVideos);
        assertEquals(2000, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        return pick;
    }

    /**
     * The 4 s test video (96 x 64, 10 frames a second, every frame a key frame), as a picked file.
     */
    private static File sampleVideo() throws Exception {
        // The video is copied into the cache dir so a file Uri points at a real file, and
        // REPLACE_EXISTING lets a rerun overwrite it.
        File video = new File(app().getCacheDir(), "picked.mp4");
        try (InputStream in = TrimmerTest.class.getResourceAsStream("/sample.mp4")) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return video;
    }

    private static double seconds(String path) throws Exception {
        Track track = MovieCreator.build(path).getTracks().get(0);
        // Track duration is in timescale units, so dividing gives seconds: 20000 at a timescale of
        // 10000 is 2.0.
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void galleryVideoIsTrimmedAndSetForAllContacts() throws Exception {
        MainActivity main = startMain().get();
        File video = sampleVideo();
        ShadowActivity.IntentForResult pick = pickVideo(main);
        // Answers the pick as the gallery would, with the copied file's Uri.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent trimIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrimmerActivity.class.getName(), trimIntent.getComponent().getClassName());
        assertEquals(video.getPath(), trimIntent.getStringExtra("SelectedVideoUri"));

        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trimIntent).setup().get();
        SeekBar start = trimmer.findViewById(R.id.trimStartSeekBar);
        SeekBar end = trimmer.findViewById(R.id.trimEndSeekBar);
        // The end bar's max is the video length in ms: 4 s gives 4000.
        assertEquals(4000, end.getMax());
        start.setProgress(1000);
        // Keeps 1000 to 3000 ms, so the saved clip should last 2 s.
        end.setProgress(3000);
        trimmer.findViewById(R.id.btnSaveTrim).performClick();
        assertTrue(trimmer.isFinishing());

        Intent previewIntent = shadowOf(trimmer).getNextStartedActivity();
        assertEquals(AnimationPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        assertTrue(previewIntent.getBooleanExtra("isShowSetThemeBtn", false));
        String trimmed = previewIntent.getStringExtra("videoPath");
        // The 0.11 s tolerance is a little over one frame at 10 frames a second, and every frame
        // being a key frame lets the cut land on any frame.
        assertEquals(2.0, seconds(trimmed), 0.11);

        AnimationPreviewActivity preview = Robolectric.buildActivity(AnimationPreviewActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.setTheme).performClick();
        VideoStatusPrefs prefs = new VideoStatusPrefs(main);
        assertEquals("Video", prefs.getString("checkAllConServiceType"));
        assertEquals(trimmed, prefs.getString("videouri"));
    }

    @Test
    public void pickWithoutAPathOpensNothing() {
        MainActivity main = startMain().get();
        ShadowActivity.IntentForResult pick = pickVideo(main);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.toast_cannot_retrieve_selected_video), ShadowToast.getTextOfLatestToast());
        pick = pickVideo(main);
        // A web Uri has no file path behind it, so nothing but pick intents may be started; the
        // loop drains the queue and fails on anything else, such as a trimmer launch.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("https://example.com/v.mp4")));
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_PICK, started.getAction());
        }
    }

    @Test
    public void fileUtilsFindsThePathBehindAUri() {
        // Set before registering, since query reads the static field each time it is asked.
        TestSupport.FakeProvider.mediaPath = "/storage/emulated/0/DCIM/clip.mp4";
        Robolectric.setupContentProvider(TestSupport.FakeProvider.class, "media");
        // file Uris give their path directly, content Uris give the provider's _data column, and
        // other schemes give null.
        assertEquals("/sdcard/a.mp4", FileUtils.getPath(app(), Uri.parse("file:///sdcard/a.mp4")));
        assertEquals("/storage/emulated/0/DCIM/clip.mp4", FileUtils.getPath(app(), Uri.parse("content://media/external/video/media/7")));
        assertNull(FileUtils.getPath(app(), Uri.parse("https://example.com/v.mp4")));
    }
}
