/*
 * Message list variant that adds nothing to MessageListActivity beyond its own class name.
 */
package com.zenmevia.android.mirror.activity;

public class WidgetMessageListActivity extends MessageListActivity {
	
}
