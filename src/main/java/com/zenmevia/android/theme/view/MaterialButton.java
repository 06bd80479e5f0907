package com.zenmevia.android.theme.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that keeps the text colour of its own style: CustomLayoutInflaterFactory leaves it out
 * when it recolours text views with the theme.
 */
public class MaterialButton extends AppCompatButton {

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
