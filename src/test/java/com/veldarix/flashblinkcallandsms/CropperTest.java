/*
 * Robolectric tests, with native graphics, for the gallery-image theme. The main screen's gallery
 * dialog starts an image pick with code 2001, the picked file goes to CropImageActivity with code
 * 203, and the crop result opens an AnimationPreviewActivity whose set button stores the image as
 * the all-contacts theme. The first test builds a two-colour picture, drags the crop window with
 * synthetic touches and decodes the written PNG to check its size and pixels. The second feeds a
 * text file and expects result code 204 and a toast. pick is package-visible, so other tests in
 * the package can reuse the dialog step.
 */
package com.veldarix.flashblinkcallandsms;

import static com.veldarix.flashblinkcallandsms.TestSupport.await;
import static com.veldarix.flashblinkcallandsms.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.veldarix.flashblinkcallandsms.edmodo.cropper.CropImage;
import com.veldarix.flashblinkcallandsms.edmodo.cropper.CropImageActivity;
import com.veldarix.flashblinkcallandsms.edmodo.cropper.CropImageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropperTest {

    /**
     * The gallery row's dialog, then one of its two choices: the pick it starts.
     */
    static ShadowActivity.IntentForResult pick(MainActivity main, int choice) {
        main.findViewById(R.id.linGallaryTheme).performClick();
        // choice is the id of a view inside the newest dialog. R.id.constraintImages is the image
        // choice.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static ShadowActivity.IntentForResult pickPicture(MainActivity main, File picture) {
        ShadowActivity.IntentForResult pick = pick(main, R.id.constraintImages);
        assertEquals(2001, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Returning the file Uri to main must start the cropper immediately, which the next
        // started-for-result intent confirms.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(203, crop.requestCode);
        return crop;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are view-local. Down time and event time share one timestamp, and meta state
        // is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void galleryPictureIsCroppedAndSetForAllContacts() throws Exception {
        MainActivity main = startMain().get();
        // 200 x 100: red left half, blue right half.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Blue is filled first, then columns 0 to 99 are painted red, so column 100 is the first
        // blue column.
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File picture = new File(main.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        // PNG is lossless, so the decoded crop keeps exact colours.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        ShadowActivity.IntentForResult crop = pickPicture(main, picture);
        CropImageOptions options = crop.intent.getBundleExtra("bundle").getParcelable("CROP_IMAGE_EXTRA_OPTIONS");
        // The aspect ratio is free, so dragging the right edge widens the rectangle without
        // changing its height.
        assertFalse(options.fixAspectRatio);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Idling runs posted work before the crop view's size is read.
        ShadowLooper.idleMainLooper();
        // The content layout's first child holds the crop view at index 0 and the done control at
        // index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        View cropView = layout.getChildAt(0);
        // The picture is fitted to the view: scale and top edge of where it is drawn.
        float scale = Math.min(cropView.getWidth() / 200f, cropView.getHeight() / 100f);
        // Worked example: a 1000 by 800 view gives scale min(5, 8) = 5. The 1000 by 500 drawing
        // then sits at left 0 and top 150.
        float left = (cropView.getWidth() - 200 * scale) / 2;
        float top = (cropView.getHeight() - 100 * scale) / 2;

        // The rectangle starts on (50,25)-(150,75): drag it 10 pixels right, then its right edge 20 more.
        touch(cropView, MotionEvent.ACTION_DOWN, left + 100 * scale, top + 50 * scale);
        touch(cropView, MotionEvent.ACTION_MOVE, left + 110 * scale, top + 50 * scale);
        touch(cropView, MotionEvent.ACTION_UP, left + 110 * scale, top + 50 * scale);
        // After the first drag the rectangle is (60,25)-(160,75). Grabbing the right edge at 160
        // and pulling to 180 gives (60,25)-(180,75).
        touch(cropView, MotionEvent.ACTION_DOWN, left + 160 * scale, top + 50 * scale);
        touch(cropView, MotionEvent.ACTION_MOVE, left + 180 * scale, top + 50 * scale);
        touch(cropView, MotionEvent.ACTION_UP, left + 180 * scale, top + 50 * scale);
        layout.getChildAt(1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        CropImage.ActivityResult cropped = result.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
        byte[] png = java.nio.file.Files.readAllBytes(new File(cropped.uri.getPath()).toPath());
        Bitmap part = BitmapFactory.decodeByteArray(png, 0, png.length);
        // That is 120 by 50 picture pixels. Picture column 100, the first blue one, is crop column
        // 40, so column 39 is red and column 40 is blue.
        assertEquals(120, part.getWidth());
        assertEquals(50, part.getHeight());
        assertEquals(Color.RED, part.getPixel(39, 0));
        assertEquals(Color.BLUE, part.getPixel(40, 49));

        // Handing the crop result to main must open the preview with the cropped file's path and
        // the set button shown.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, result);
        Intent previewIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(cropped.uri.getPath(), previewIntent.getStringExtra("imagePath"));
        assertTrue(previewIntent.getBooleanExtra("isShowSetThemeBtn", false));
        AnimationPreviewActivity preview = Robolectric.buildActivity(AnimationPreviewActivity.class, previewIntent).setup().get();
        ImageView shown = preview.findViewById(R.id.previewImage);
        // Waits until the preview shows the image before setting it.
        await(() -> shown.getDrawable() != null);
        preview.findViewById(R.id.setTheme).performClick();
        VideoStatusPrefs prefs = new VideoStatusPrefs(main);
        assertEquals("Image", prefs.getString("checkAllConServiceType"));
        // The theme is stored as type Image with the cropped path, the same keys the caller screen
        // reads for image themes.
        assertEquals(cropped.uri.getPath(), prefs.getString("imageThemeUri"));
    }

    @Test
    public void unreadablePictureReturns204AndAToast() throws Exception {
        MainActivity main = startMain().get();
        File notPicture = new File(main.getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notPicture);
        out.write("not a picture".getBytes());
        out.close();
        ShadowActivity.IntentForResult crop = pickPicture(main, notPicture);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // An unreadable file finishes the cropper during setup with code 204. Main answers that
        // code, with no data, by showing the cannot-retrieve toast.
        assertTrue(cropper.isFinishing());
        assertEquals(204, shadowOf(cropper).getResultCode());
        shadowOf(main).receiveResult(crop.intent, 204, null);
        assertEquals(main.getString(R.string.toast_cannot_retrieve_selected_image), ShadowToast.getTextOfLatestToast());
    }
}
