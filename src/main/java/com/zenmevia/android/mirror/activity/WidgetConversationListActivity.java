/*
 * Conversation list variant whose finishTask hook always returns true.
 */
package com.zenmevia.android.mirror.activity;

public class WidgetConversationListActivity extends ConversationListActivity {

	@Override
	protected boolean finishTask() {
		return true;
	}		
}
