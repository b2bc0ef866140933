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
        Bitmap layer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        super.draw(layerCanvas);
        // The mask is built for the canvas size and reused on later draws of the same size.
        if (this.roundMask == null || this.roundMask.getWidth() != canvas.getWidth() || this.roundMask.getHeight() != canvas.getHeight()) {
            // Mask that is opaque only outside the rounded rectangle; drawn with CLEAR it cuts off the corners
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            Canvas maskCanvas = new Canvas(mask);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            maskCanvas.drawRect(0.0f, 0.0f, (float) width, (float) height, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            maskCanvas.drawRoundRect(new RectF(0.0f, 0.0f, (float) width, (float) height), 190.0f, 190.0f, paint);
            this.roundMask = mask;
        }
        layerCanvas.drawBitmap(this.roundMask, 0.0f, 0.0f, this.clearPaint);
        canvas.drawBitmap(layer, 0.0f, 0.0f, this.bitmapPaint);
    }
}
