package com.zenmevia.android.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a sheet (the inner view) that the user can drag down. Let go past a third of its height
 * it slides out and the listener hears onClosed; otherwise it springs back (onOpened).
 */
public class ClosableSlidingLayout extends FrameLayout {

    public interface SlideListener {
        void onClosed();

        void onOpened();
    }

    private static final long SLIDE_DURATION_MS = 200;

    private final int touchSlop;
    private SlideListener slideListener;
    private View mTarget;
    private View innerView;
    private float downX;
    private float downY;
    private boolean dragging;

    public ClosableSlidingLayout(Context context) {
        this(context, null);
    }

    public ClosableSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * The scrollable child: while it is not scrolled to its top, a downward drag scrolls it
     * instead of the sheet.
     */
    public void setmTarget(View target) {
        this.mTarget = target;
    }

    public void setInnerView(View innerView) {
        this.innerView = innerView;
    }

    /**
     * Takes over a downward drag from the children (e.g. the list) once it passes the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (innerView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop && isInInnerView(downX, downY)
                        && (mTarget == null || !mTarget.canScrollVertically(-1))) {
                    dragging = true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (innerView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep the gesture: a drag may start on a part of the sheet that takes no touches.
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && isInInnerView(downX, downY)) {
                    dragging = true;
                }
                if (dragging) {
                    innerView.setTranslationY(Math.max(0, ev.getY() - downY));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release();
                } else if (Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {
                    onTap(ev.getX(), ev.getY());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * A tap that no child took, at x/y in this layout's coordinates. Nothing by default.
     */
    protected void onTap(float x, float y) {
    }

    protected boolean isInInnerView(float x, float y) {
        if (innerView == null) {
            return false;
        }
        int[] own = new int[2];
        int[] inner = new int[2];
        getLocationInWindow(own);
        innerView.getLocationInWindow(inner);
        float left = inner[0] - own[0];
        float top = inner[1] - own[1];
        return x >= left && x < left + innerView.getWidth() && y >= top && y < top + innerView.getHeight();
    }

    /**
     * Slides the inner view out and then reports onClosed. The view is put back afterwards, so a
     * listener that keeps the sheet open shows it again.
     */
    protected void close() {
        innerView.animate().translationY(innerView.getHeight()).setDuration(SLIDE_DURATION_MS)
                .withEndAction(() -> {
                    if (slideListener != null) {
                        slideListener.onClosed();
                    }
                    innerView.setTranslationY(0);
                });
    }

    private void release() {
        if (innerView.getTranslationY() > innerView.getHeight() / 3f) {
            close();
        } else {
            innerView.animate().translationY(0).setDuration(SLIDE_DURATION_MS)
                    .withEndAction(() -> {
                        if (slideListener != null) {
                            slideListener.onOpened();
                        }
                    });
        }
    }
}
