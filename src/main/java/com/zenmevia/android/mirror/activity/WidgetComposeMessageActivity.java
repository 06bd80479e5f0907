/*
 * Compose screen variant whose launchedFromWidget hook always reports true.
 */
package com.zenmevia.android.mirror.activity;

public class WidgetComposeMessageActivity extends ComposeMessageActivity {

	@Override
	protected boolean launchedFromWidget() {
		return true;
	}
}
