package com.zenmevia.android.tablet.dialog;

import androidx.fragment.app.FragmentActivity;

import com.zenmevia.android.tablet.theming.ThemedDialog;

public class ShareDialog extends ThemedDialog {

    public void show(FragmentActivity activity) {
        throw new UnsupportedOperationException("not yet");
    }
}
