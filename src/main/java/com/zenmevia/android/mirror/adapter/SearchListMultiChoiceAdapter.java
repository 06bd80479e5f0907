/*
 * Selection action mode for search results that keeps the call action and hides delete
 * conversation whenever hasPartialConversationsChecked reports true.
 */
package com.zenmevia.android.mirror.adapter;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.theme.activity.ThemedActivity;

public class SearchListMultiChoiceAdapter extends ConversationMultiChoiceListener {
	private MenuItem deleteConversation;

	public SearchListMultiChoiceAdapter(ThemedActivity activity, ListView conversationList, Callback callback) {
		super(activity, conversationList, callback);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		
		// Cached so that each check change can toggle it; onItemCheckedStateChanged relies on this
		// having run first. The method returns true whatever the superclass returns.
		deleteConversation = menu.findItem(R.id.deleteConversation);
		
		return true;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		super.onItemCheckedStateChanged(mode, position, id, checked);
		deleteConversation.setVisible(!hasPartialConversationsChecked());
	}
}
