/*
 * Adds a call-contact action to the shared conversation selection action mode. onCreateActionMode
 * keeps the menu. On each check change, the call item is shown only when exactly one conversation
 * is checked and its number is not a group chat and is allowed. Tapping the item opens the dialer
 * for the first checked conversation and then ends the action mode.
 */
package com.zenmevia.android.mirror.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.theme.activity.ThemedActivity;

public class ConversationMultiChoiceListener extends com.zenmevia.android.tablet.adapter.ConversationMultiChoiceListener {
	
	private Menu menu = null;
	private Context context = null;

	public ConversationMultiChoiceListener(ThemedActivity activity, ListView conversationList, Callback callback) {
		super(activity, conversationList, callback);
		// The list's context is used later to start the dialer.
		context = conversationList.getContext();
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.callContact) {
			String msisdn = null;
			// The sparse array can also hold positions that are no longer checked, so each entry's
			// value is tested.
			SparseBooleanArray checked = conversationList.getCheckedItemPositions();
			
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i)) {
					Object selected = conversationList.getAdapter().getItem(checked.keyAt(i));
					if (selected instanceof Conversation) {
						msisdn = ((Conversation)selected).getMsisdn();
						// Stops at the first checked Conversation; if there is none, msisdn stays
						// null and no dialer opens, but the mode still ends.
						break;
					}
				}
			}
			
			if (msisdn != null) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", msisdn, null));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				context.startActivity(intent);				
			}
			
			mode.finish();							
			return true;
		} else {
			return super.onActionItemClicked(mode, item);			
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		this.menu = menu;
		return super.onCreateActionMode(mode, menu);
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		super.onItemCheckedStateChanged(mode, position, id, checked);
		
		// There is nothing to update until onCreateActionMode has stored the menu.
		if (menu == null) {
			return;
		}
		
		boolean showCallContact = false;
		// With zero or several checked items the action stays hidden; for example, two checked
		// conversations hide it.
		if (conversationList.getCheckedItemCount() == 1) {
	        SparseBooleanArray allChecked = conversationList.getCheckedItemPositions();
	        for (int i = 0; i < allChecked.size(); i++) {
				if (allChecked.valueAt(i)) {
					Object selected = conversationList.getAdapter().getItem(allChecked.keyAt(i));
					if (selected instanceof Conversation) {
						String msisdn = ((Conversation)selected).getMsisdn();
						showCallContact = !Contact.isGroupChat(msisdn) && I18n.isMsisdnAllowed(msisdn, false, false);
					}
					// Stops after the first checked position even when it is not a Conversation,
					// which leaves the action hidden.
					break;
				}
			}
		}
		
		MenuItem item = menu.findItem(R.id.callContact);
		if (item != null) {
			item.setVisible(showCallContact);			
		}
	}
}
