package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zenmevia.android.theme.view.ClosableSlidingLayout;

/**
 * A sliding sheet that also closes on a tap beside it, since it fills the dialog window and the
 * dialog itself never sees a touch outside.
 */
public class DismissableClosableSlidingLayout extends ClosableSlidingLayout {

    public DismissableClosableSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTap(float x, float y) {
        if (!isInInnerView(x, y)) {
            close();
        }
    }
}
