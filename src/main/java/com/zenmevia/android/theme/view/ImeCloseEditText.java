package com.zenmevia.android.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that reports when the user closes the keyboard with back and when they press the
 * keyboard's done action, so a screen can leave its editing state.
 */
public class ImeCloseEditText extends AppCompatEditText {

    public interface OnImeCloseListener {
        void onImeClose();
    }

    public interface OnImeDoneListener {
        void onImeDone();
    }

    private OnImeCloseListener onImeCloseListener;
    private OnImeDoneListener onImeDoneListener;

    public ImeCloseEditText(Context context) {
        super(context);
    }

    public ImeCloseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeCloseEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImeCloseListener(OnImeCloseListener listener) {
        this.onImeCloseListener = listener;
    }

    public void setOnImeDoneListener(OnImeDoneListener listener) {
        this.onImeDoneListener = listener;
    }

    /**
     * Back reaches this view before the keyboard handles it; the event still goes on, so the
     * keyboard closes as usual.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onImeCloseListener != null) {
            onImeCloseListener.onImeClose();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE && onImeDoneListener != null) {
            onImeDoneListener.onImeDone();
        }
    }
}
