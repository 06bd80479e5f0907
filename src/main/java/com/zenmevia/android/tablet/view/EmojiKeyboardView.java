package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EmojiKeyboardView extends LinearLayout {

    public interface Callbacks {
        void onBackspaceSelected();

        void onEmojiHidden();

        void onEmojiSelected(String unicode, boolean addSpace);

        void onEmojiShown(boolean imeOpen);
    }

    public interface OnKeyboardSelectedListener {
        void onKeyboardSelected();
    }

    public EmojiKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(Callbacks callbacks) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setOnKeyboardSelectedListener(OnKeyboardSelectedListener listener) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setImeOpen(boolean imeOpen) {
        throw new UnsupportedOperationException("not yet");
    }
}
