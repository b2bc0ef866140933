package com.veldarix.flashblinkcallandsms.commons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView {
    private Paint bitmapPaint;
    private Paint clearPaint;
    private Bitmap roundMask;

    public RoundCornerImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The clear paint also filters, so the mask edge is smoothed when it is drawn with CLEAR.
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Keeps the draw pass enabled so this draw() override always runs.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Rendering into a private ARGB_8888 bitmap first means CLEAR leaves transparent corners
        // in this layer only, not in whatever the parent has already drawn.
        Bitmap createBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(createBitmap);
        super.draw(canvas2);
        // The mask is built for the canvas size and reused on later draws of the same size.
        if (this.roundMask == null || this.roundMask.getWidth() != canvas.getWidth() || this.roundMask.getHeight() != canvas.getHeight()) {
            // Mask that is opaque only outside the rounded rectangle; drawn with CLEAR it cuts off the corners
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            Bitmap createBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            Canvas canvas3 = new Canvas(createBitmap2);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas3.drawRect(0.0f, 0.0f, (float) width, (float) height, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas3.drawRoundRect(new RectF(0.0f, 0.0f, (float) width, (float) height), 190.0f, 190.0f, paint);
            this.roundMask = createBitmap2;
        }
        canvas2.drawBitmap(this.roundMask, 0.0f, 0.0f, this.clearPaint);
        canvas.drawBitmap(createBitmap, 0.0f, 0.0f, this.bitmapPaint);
    }
}
