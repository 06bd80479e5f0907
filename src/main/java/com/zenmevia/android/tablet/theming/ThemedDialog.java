package com.zenmevia.android.tablet.theming;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's dialog fragments. They build their dialogs on getActivity(), and every
 * activity of the app is a ThemedActivity, so the dialogs take its light or dark style and font.
 */
public class ThemedDialog extends DialogFragment {

    /**
     * For callers without a tag of their own, e.g. FeedbackDialog opening ShareDialog.
     */
    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }
}
