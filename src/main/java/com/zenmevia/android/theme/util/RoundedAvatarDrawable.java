/*
 * Draws a bitmap through a shader onto an oval equal to the drawable's bounds, so the picture is
 * cut to that shape with smoothed edges. The shader, paint and oval are made once. Only
 * onBoundsChange sets the oval and the shader's scale, so until bounds are given the oval is empty
 * and draw paints nothing. Alpha and colour filter go to the one shared paint.
 */
package com.zenmevia.android.theme.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to the circle (an oval for non-square bounds) that fills the bounds.
 */
public class RoundedAvatarDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint;
    private final BitmapShader shader;
    private final RectF oval = new RectF();

    public RoundedAvatarDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats the bitmap's edge pixels wherever the oval reaches past the mapped bitmap.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        oval.set(bounds);
        // The bitmap is scaled to the bounds, so a view of any size shows the whole picture.
        Matrix matrix = new Matrix();
        // FILL scales width and height separately, so the aspect ratio is not kept. For example, a
        // 100x50 bitmap in 200x200 bounds is stretched 2x across and 4x down.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), oval, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(oval, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
