/*
 * Draws a translucent bar over the lower third of its bounds, with three white dots that pulse in
 * turn. A Handler advances a 36-step frame counter every 100 ms to drive the dots. start()
 * requires setHandler() to have been called first. run() and nextFrame() repost themselves until
 * stop() or unscheduleSelf() clears the running state, and draw() derives each dot's alpha from
 * the current frame.
 */
package com.zenmevia.android.mirror.typing;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.zenmevia.android.tablet.App;

public class DotAnimation extends Drawable implements Animatable, Runnable {
    private static final float density = App.getContext().getResources().getDisplayMetrics().density;

    private Handler handler = null;
    private boolean stopped = true;
    /**
     * Frame index from 0 to 35 while running; -1 means idle, and both isRunning() and draw() test
     * for it.
     */
    private int curFrame = -1;

    private int avatarHeight = -1;
    private Paint bgPaint = null;
    private Paint dotPaint = null;
    private float scale = 0;

    private Rect boundsBg = null;
    private RectF boundsBgRound = null;
    private int height = 0, width = 0;
    private float bgRadius = 0, dotRadius = 0;
    private int dotStartX = 0, dotSpaceX = 0, dotY = 0;

    public DotAnimation() {
        bgPaint = new Paint();
        bgPaint.setColor(0x70000000);
        bgPaint.setAntiAlias(true);
        dotPaint = new Paint();
        dotPaint.setColor(0xFFFFFFFF);
        dotPaint.setAntiAlias(true);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        height = bottom - top;
        width = right - left;
        boundsBg = new Rect(left, top, right, bottom);
        boundsBgRound = new RectF(boundsBg);
        // Moves the background rect down to the bottom third, while boundsBgRound keeps the full
        // bounds. For example, a height of 90 from 0 gives a top of 60, dotRadius 30/5 = 6 and
        // dotY 75.
        boundsBg.top = boundsBg.top + height * 2/3;
        scale = avatarHeight * 1f / height;
        bgRadius = (6 * density + 0.5f) * scale;
        dotRadius = (boundsBg.bottom - boundsBg.top) / 5;
        // The dots occupy the middle two-thirds in three equal slots: a width of 90 gives
        // horizontal 60 and slots of 20 starting at x 15, so the centers are at 25, 45 and 65.
        int horizontal = width * 2/3;
        dotSpaceX = horizontal / 3;
        dotStartX = (width - horizontal) / 2;
        dotY = (int)(height * 2.5f / 3);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void start() {
        if (handler == null)
            throw new IllegalStateException("This drawable is useless without handler. Call setHandler() first!");
        stopped = false;
        // Only the idle case starts the loop, because a running loop already has a callback
        // posted.
        if (!isRunning())
            run();
    }

    @Override
    public void stop() {
        if (isRunning()) {
            // This only marks the state. The callback still posted runs once more, sees stopped,
            // invalidates to clear the dots and does not repost.
            curFrame = -1;
            stopped = true;
        }
    }

    @Override
    public boolean isRunning() {
        return (curFrame > -1);
    }

    @Override
    public void run() {
        nextFrame();
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        curFrame = -1;
        handler.removeCallbacks(this);
        stopped = true;
        super.unscheduleSelf(what);
    }

    private void nextFrame() {
        if (stopped)
            curFrame = -1;
        else {
            curFrame += 1;
            if (curFrame >= 36)
                curFrame = 0;
        }
        invalidateSelf();
        if (!stopped) {
            // Removing first keeps at most one callback pending, even when run() is called while
            // another is queued.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 100);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (curFrame < 0)
            return;

        // Clipping to the bottom third while drawing the full rounded rect leaves only the lower
        // corners rounded.
        canvas.clipRect(boundsBg);
        canvas.drawRoundRect(boundsBgRound, bgRadius, bgRadius, bgPaint);

        for (int i = 0; i < 3; i++) {
            int x = (int)(dotStartX + (i+0.5f) * dotSpaceX);
            dotPaint.setColor(getDotColor(i, 0xFFFFFFFF));
            canvas.drawCircle(x, dotY, dotRadius, dotPaint);
        }
    }

    private int getDotColor(int i, int color) {
        // Each frame counts as 100 ms, and dot i starts 600 ms after the previous one, fading in
        // over 1200 ms and out over 1200 ms. For example, at frame 12 dot 1 gives 1200 - 600 =
        // 600, a scale of 0.25 and an alpha of 127.
        int logicalCurFrame = curFrame * 100;
        int logicalI = i * 600;
        int animationScope = logicalCurFrame - logicalI;
        if (animationScope < 0)
            animationScope = 0;
        else if (animationScope > 2400)
            animationScope = 2400;
        float scale = animationScope * 1f / 2400;
        int alpha;
        if (scale > 0.5f) {
            alpha = (int)((1 - scale) * 2 * 255f);
        } else {
            alpha = (int)(scale * 2 * 255f);
        }
        // Keeps the RGB of color and replaces its alpha byte.
        return color & 0x00FFFFFF | alpha << 24;
    }

}
