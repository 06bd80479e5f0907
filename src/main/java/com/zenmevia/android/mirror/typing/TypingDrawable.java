/*
 * Layers a DotAnimation whose lifetime follows the typing deadline that TypingCache holds for
 * msisdn. As the cache's typing listener, startAnimation() restarts the dots and posts
 * stopRunnable on the handler for when the deadline passes. destroy() unregisters the listener,
 * stops the animation and detaches the drawable callbacks.
 */
package com.zenmevia.android.mirror.typing;

import android.graphics.drawable.LayerDrawable;
import android.os.Handler;

import com.zenmevia.android.tablet.cache.TypingCache;

public class TypingDrawable extends LayerDrawable implements TypingCache.TypingListener {

    private Handler handler;

    private DotAnimation animation;
    private String msisdn;

    private Runnable stopRunnable;

    public void destroy() {
        TypingCache.getInstance().unregisterTypingListener(this);
        stopAnimation();
        setCallback(null);
        animation.setCallback(null);
    }

    @Override
    public void startAnimation() {
        long typingUntil = TypingCache.getInstance().getMsisdnTypingUntil(msisdn);
        // A deadline of zero or less leaves the current state unchanged.
        if (typingUntil > 0) {
            boolean isRunning = animation.isRunning();
            long now = System.currentTimeMillis();
            if (now < typingUntil) {
                // Stopping first makes start() restart from frame 0 instead of continuing the
                // current cycle.
                if (isRunning)
                    animation.stop();
                animation.start();
                // Replaces any earlier stop timer, so only the newest deadline applies.
                handler.removeCallbacks(stopRunnable);
                handler.postDelayed(stopRunnable, typingUntil - now);
            } else {
                if (isRunning)
                    stopAnimation();
            }
        }
    }

    private void stopAnimation() {
        handler.removeCallbacks(stopRunnable);
        animation.stop();
    }

}
