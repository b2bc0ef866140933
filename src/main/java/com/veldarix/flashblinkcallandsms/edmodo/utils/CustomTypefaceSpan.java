/*
 * Marks a text range to be drawn with a supplied Typeface object instead of a family name. The
 * measure pass and the draw pass run the same routine, so the measured width matches the painted
 * text.
 */
package com.veldarix.flashblinkcallandsms.edmodo.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    private static void applyTypefaceStyle(Paint paint, Typeface type) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }
        // Style bits the paint already had but the new typeface lacks are imitated: bit 1 (bold)
        // as fake bold and bit 2 (italic) as a skew. For example, an old style of 3 with a plain
        // typeface gives fake = 3, so both are applied.
        int fake = oldStyle & ~type.getStyle();
        if ((fake & 1) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & 2) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(type);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypefaceStyle(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypefaceStyle(paint, typeface);
    }
}
