package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        throw new UnsupportedOperationException("not yet");
    }

    public int getColor() {
        throw new UnsupportedOperationException("not yet");
    }
}
