/*
 * Draws an emoji drawable inline as a square whose side is the paint's text size at the first
 * measurement. getSize fixes that size and keeps the surrounding text's line metrics, getDrawable
 * sizes the drawable to it and caches it weakly, and draw places it in the line.
 */
package com.zenmevia.android.tablet.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class EmojiSpan extends ImageSpan {
    private int size = 0;

    private WeakReference<Drawable> drawableRef;

    public EmojiSpan(final Context context, final int resourceId) {
        super(context, resourceId, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
            final Paint.FontMetricsInt fm) {
        // The size is taken once, so later text-size changes do not resize the span; getDrawable
        // uses it for the bounds, which stay zero until getSize has run.
        if (this.size == 0) {
            this.size = (int) paint.getTextSize();
        }
        if (fm != null) {
            final Paint.FontMetricsInt tfm = paint.getFontMetricsInt();
            fm.top = tfm.top;
            fm.ascent = tfm.ascent;
            fm.descent = tfm.descent;
            fm.bottom = tfm.bottom;
            fm.leading = tfm.leading;
        }
        return this.size;
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end,
            final float x, final int top, final int y, final int bottom, final Paint paint) {
        final Drawable drawable = getDrawable();
        // Example: with top 0, bottom 30, baseline y 24 and size 20, the vertical offset is (24 -
        // 20) + (30 - 0 - 20) / 2 = 9, using integer division.
        canvas.save();
        // place the emoji above the baseline, shifted by half the spare line height
        canvas.translate(
            x,
            ((y - this.size) + ((bottom - top - this.size) / 2)));
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable =
            (this.drawableRef != null)
                ? this.drawableRef.get() : null;
        // The weak reference lets the drawable be collected; it is then rebuilt from the resource
        // on the next call.
        if (drawable == null) {
            drawable = super.getDrawable();
            drawable.setBounds(0, 0, this.size, this.size);
            this.drawableRef = new WeakReference<Drawable>(drawable);
        }
        return drawable;
    }
}
