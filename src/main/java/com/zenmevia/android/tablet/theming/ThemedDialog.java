package com.zenmevia.android.tablet.theming;

import androidx.fragment.app.DialogFragment;

public class ThemedDialog extends DialogFragment {
}
