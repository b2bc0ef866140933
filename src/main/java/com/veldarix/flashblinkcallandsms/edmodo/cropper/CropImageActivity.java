/*
 * Reads a Bundle extra named bundle that holds the source Uri and the options. It decodes the
 * whole picture into memory and lays out CropView above a full-width Crop button in code. CropView
 * maps between view and picture coordinates through the fitted rectangle, so the saved region does
 * not depend on screen size. A failure while saving also returns 204.
 */
package com.veldarix.flashblinkcallandsms.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows the picture from CROP_IMAGE_EXTRA_SOURCE with a crop rectangle that the user drags by
 * its inside and resizes by its edges. Crop saves that part as a PNG in the cache and returns it
 * as CROP_IMAGE_EXTRA_RESULT; a picture that can't be read returns result code 204.
 */
public class CropImageActivity extends Activity {
    CropView cropView;
    Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The options class must be findable when the bundle unparcels, so its class loader is set
        // before any getParcelable.
        bundle.setClassLoader(CropImageOptions.class.getClassLoader());
        Uri source = bundle.getParcelable("CROP_IMAGE_EXTRA_SOURCE");
        CropImageOptions options = bundle.getParcelable("CROP_IMAGE_EXTRA_OPTIONS");
        try {
            InputStream in = getContentResolver().openInputStream(source);
            // decodeStream returns null for data it cannot decode, and a failed open skips this
            // line, so both cases reach the bitmap == null check below.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.d("CropImageActivity", "onCreate: " + e.getMessage());
        }
        if (bitmap == null) {
            setResult(204);
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        cropView = new CropView(this, bitmap, options.fixAspectRatio);
        layout.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        layout.addView(cropButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rect part = new Rect();
                // Rounds each edge to the nearest integer; for example, a left of 10.6 becomes 11.
                cropView.cropRect.round(part);
                File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // Copies from the full-size decoded picture, so the output has the picture's
                    // resolution, not the screen's. PNG is lossless and ignores the quality value.
                    Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height()).compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    Log.d("CropImageActivity", "crop: " + e.getMessage());
                    setResult(204);
                    finish();
                    return;
                }
                Intent result = new Intent();
                result.putExtra("CROP_IMAGE_EXTRA_RESULT", new CropImage.ActivityResult(Uri.fromFile(file)));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Draws the picture fitted to the view and the crop rectangle over it. cropRect is in the
     * picture's own pixels.
     */
    static final class CropView extends View {
        final Bitmap bitmap;
        final boolean fixAspectRatio;
        final RectF cropRect;
        /**
         * The picture's rectangle in view pixels after fitting. onSizeChanged sets it, and drawing
         * and touch both read it.
         */
        private final RectF shown = new RectF();
        private final Paint framePaint = new Paint();
        /**
         * Touch reach is 24 dp in view pixels; dividing it by scale gives picture pixels.
         */
        private final float reachPixels;
        private float lastX;
        private float lastY;
        /**
         * Width over height, taken at touch down, so a fixed-ratio resize keeps the ratio the
         * rectangle had when the drag began.
         */
        private float aspectRatio;
        private boolean moveLeft;
        private boolean moveTop;
        private boolean moveRight;
        private boolean moveBottom;

        CropView(Context context, Bitmap bitmap, boolean fixAspectRatio) {
            super(context);
            this.bitmap = bitmap;
            this.fixAspectRatio = fixAspectRatio;
            // Starts on the middle half of the picture.
            this.cropRect = new RectF(bitmap.getWidth() / 4f, bitmap.getHeight() / 4f, bitmap.getWidth() * 3 / 4f, bitmap.getHeight() * 3 / 4f);
            float density = context.getResources().getDisplayMetrics().density;
            this.reachPixels = 24 * density;
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3 * density);
            framePaint.setColor(0xFFFFC107);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fit-centre: the smaller ratio makes the whole picture fit, and the spare space is
            // split evenly. For example, a 1000x500 picture in a 500x500 view gets scale 0.5, a
            // shown size of 500x250, and a top of 125.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float left = (w - bitmap.getWidth() * scale) / 2;
            float top = (h - bitmap.getHeight() * scale) / 2;
            shown.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = shown.width() / bitmap.getWidth();
            canvas.drawBitmap(bitmap, null, shown, null);
            canvas.drawRect(shown.left + cropRect.left * scale, shown.top + cropRect.top * scale, shown.left + cropRect.right * scale, shown.top + cropRect.bottom * scale, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float scale = shown.width() / bitmap.getWidth();
            // Converts the touch to picture pixels. For example, with left 0, top 125 and scale
            // 0.5, a touch at (100, 225) becomes (200, 200).
            float x = (event.getX() - shown.left) / scale;
            float y = (event.getY() - shown.top) / scale;
            float reach = reachPixels / scale;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // An edge is grabbed only if the touch is also within reach of the rectangle's
                // span along that edge, so a touch far beyond the end of the line does not catch
                // it.
                boolean besideY = y > cropRect.top - reach && y < cropRect.bottom + reach;
                boolean besideX = x > cropRect.left - reach && x < cropRect.right + reach;
                moveLeft = besideY && Math.abs(x - cropRect.left) < reach;
                // When the rectangle is narrower than twice the reach, both edges can be in range.
                // The left edge wins, and likewise the top wins over the bottom.
                moveRight = besideY && !moveLeft && Math.abs(x - cropRect.right) < reach;
                moveTop = besideX && Math.abs(y - cropRect.top) < reach;
                moveBottom = besideX && !moveTop && Math.abs(y - cropRect.bottom) < reach;
                if (!moveLeft && !moveRight && !moveTop && !moveBottom) {
                    // A touch away from the rectangle is not for it; one inside drags it whole.
                    if (!cropRect.contains(x, y)) {
                        // Returning false on a down event means the rest of that gesture is not
                        // delivered, so nothing moves.
                        return false;
                    }
                    moveLeft = moveTop = moveRight = moveBottom = true;
                }
                aspectRatio = cropRect.width() / cropRect.height();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = x - lastX;
                float dy = y - lastY;
                if (moveLeft && moveTop && moveRight && moveBottom) {
                    // Clamps the shift so the rectangle stays inside the picture. For example,
                    // with left at 50, a drag of -80 becomes -50 and stops at the edge.
                    dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
                    dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
                    cropRect.offset(dx, dy);
                } else {
                    // In the free resize, each side stays at least 24 dp long as drawn.
                    float min = reach;
                    if (moveLeft) {
                        // Each edge stays between the picture border and the opposite edge minus
                        // min. For example, right at 400, min 48 and a new left of 380 give a left
                        // of 352.
                        cropRect.left = Math.max(0, Math.min(cropRect.right - min, cropRect.left + dx));
                    }
                    if (moveRight) {
                        cropRect.right = Math.min(bitmap.getWidth(), Math.max(cropRect.left + min, cropRect.right + dx));
                    }
                    if (moveTop) {
                        cropRect.top = Math.max(0, Math.min(cropRect.bottom - min, cropRect.top + dy));
                    }
                    if (moveBottom) {
                        cropRect.bottom = Math.min(bitmap.getHeight(), Math.max(cropRect.top + min, cropRect.bottom + dy));
                    }
                    if (fixAspectRatio) {
                        // The width sets the height; where the picture ends, the height sets the
                        // width back.
                        if (moveTop) {
                            // The height follows the width through the ratio; for example, a width
                            // of 300 at ratio 1.5 gives a height of 200. It is laid off from the
                            // edge opposite the one being dragged.
                            cropRect.top = Math.max(0, cropRect.bottom - cropRect.width() / aspectRatio);
                        } else {
                            cropRect.bottom = Math.min(bitmap.getHeight(), cropRect.top + cropRect.width() / aspectRatio);
                        }
                        if (moveLeft) {
                            // Recomputed from the height, which may have been clamped, so when the
                            // height hits the picture border the width shrinks with it.
                            cropRect.left = cropRect.right - cropRect.height() * aspectRatio;
                        } else {
                            cropRect.right = cropRect.left + cropRect.height() * aspectRatio;
                        }
                    }
                }
                invalidate();
            }
            // Stored for every event handled, including down, so the first move is measured from
            // the touch-down point.
            lastX = x;
            lastY = y;
            return true;
        }
    }
}
