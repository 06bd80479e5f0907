package com.zenmevia.android.tablet.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.c_2;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.theming.ThemedDialog;

/**
 * Shows a fixed title and layout, with no listeners and no state.
 */
public class AboutDialog extends ThemedDialog {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new c_2.a_2(getActivity())
			.n(R.string.about_dialog_title)
			.p(R.layout.about_dialog)
			.a();
	}
}
