/*
 * Shows a themed dialog titled with the about string and the about_dialog layout as its only
 * content, with no buttons or listeners attached.
 */
package com.zenmevia.android.tablet.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.theming.ThemedDialog;

public class AboutDialog extends ThemedDialog {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.about_dialog_title)
			.setView(R.layout.about_dialog)
			.create();
	}
}
