/*
 * Lets the user check friends to add to an existing group, up to the configured maximum group
 * size. The constructor builds the list and an alert dialog, then fetches the group's users on a
 * background thread behind a progress dialog and posts the outcome back through a Handler.
 * updateList subtracts current members from the limit and fills the adapter with friends who are
 * not yet members, sorted by name. onItemClick toggles checks within the free slots, and onClick
 * sends the normalized numbers of checked users to GroupsCache and closes the dialog.
 */
package com.zenmevia.android.tablet.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.adapter.BaseGroupUsersAdapter;
import com.zenmevia.android.tablet.adapter.BaseGroupUsersAdapter.User;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.data.Group;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.util.AlertUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddGroupUsersDialog implements AdapterView.OnItemClickListener, View.OnClickListener {

	/** the maximum number of group users */
	private static final int MAX_USERS = App.getContext().getResources().getInteger(R.integer.max_group_members);
	
	private Context context = null;
	private Dialog dialog = null;
	private int groupId = 0;
	private ListView membersList = null;
	private Button add = null;
	private GroupUsersAdapter adapter = null;
	/**
	 * Starts at the maximum and is reduced by the current member count in updateList; userCount
	 * may never exceed it.
	 */
	private int remainingUsers = MAX_USERS;
	private int userCount = 0;
	
	public AddGroupUsersDialog(final Context context, final int groupId) {
		this.context = context;
		this.groupId = groupId;

		LayoutInflater inflater = LayoutInflater.from(context);
		final View content = inflater.inflate(R.layout.add_group_users_dialog, null, false);

		membersList = content.findViewById(R.id.membersList);
		membersList.setAdapter((adapter = new GroupUsersAdapter()));
		membersList.setOnItemClickListener(this);
		add = content.findViewById(R.id.add);
		add.setOnClickListener(this);
		
		final ProgressDialog progress = ProgressDialog.show(context, null, context.getString(R.string.progress_fetching_group_users_text), true, false);
		// A Handler created with no arguments binds to the calling thread's Looper, so the
		// constructor must run on a thread that has one, normally the main thread, where the
		// posted Runnable then updates the views.
		final Handler handler = new Handler();

		dialog = new AlertDialog.Builder(context)
			.setTitle(GroupsCache.getInstance().getGroupName(groupId))
			.setView(content)
			.create();

		Thread t = new Thread() {
			public void run() {
				final int rc = GroupsCache.getInstance().fetchGroupUsers(groupId);
				Runnable r = () -> {
					progress.dismiss();
					final boolean groupInfoAvailable = updateList(groupId);
					// UNAVAILABLE still counts as success when cached group data exists; any other
					// non-zero code shows an error alert instead.
					if (rc == 0 || (rc == ApiClient.UNAVAILABLE && groupInfoAvailable)) {
						// An empty adapter means every friend is already a member, so a toast
						// replaces the dialog.
						if (adapter.getCount() > 0) {
							dialog.show();
						} else {
							Toast.makeText(context, R.string.alert_no_more_friends_text, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					} else {
						AlertUtil.showDialog(context, rc, R.string.alert_general_title);
						dialog.dismiss();
					}
				};
				handler.post(r);
			}
		};
		t.start();
	}
	
	private boolean updateList(final int groupId) {
		Group group = GroupsCache.getInstance().getGroup(groupId);
		if (group != null && group.getUsers() != null) {
			// For example, a maximum of 10 with 7 current members leaves 3 slots, and the button
			// shows 0 of 3 selected. The constructor calls this only once, so the subtraction is
			// not repeated.
			remainingUsers -= group.getUserCount();
			add.setText(context.getString(R.string.group_add_users_button_text, userCount, remainingUsers));
			adapter.setUsers(group.getUsers());
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		List<User> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			User user = adapter.getItem(i);
			if (user.isChecked()) {
				items.add(user);
			}
		}
		// With nothing checked no request is made and the dialog just closes.
		if (items.size() > 0) {
			long[] msisdns = new long[items.size()];
			int i = 0;
			for (User user : items) {
				msisdns[i++] = I18n.normalizeMsisdnApi(user.getMsisdn());
			}
			
			GroupsCache.getInstance().addGroupUsers(groupId, msisdns);
		}
		
		dialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = adapter.getItem(position);
		if (user.isChecked()) {
			userCount--;
			user.setChecked(false);
			adapter.notifyDataSetChanged();
		} else if (userCount < remainingUsers) {
			userCount++;
			user.setChecked(true);
			adapter.notifyDataSetChanged();
		}

		add.setText(context.getString(R.string.group_add_users_button_text, userCount, remainingUsers));
	}

	private class GroupUsersAdapter extends BaseGroupUsersAdapter {

		public GroupUsersAdapter() {
			super(AddGroupUsersDialog.this.context);
		}

		@Override
		protected void handleCheckbox(CheckBox checkBox, User item) {
			// Once all slots are used, unchecked rows lose their checkbox while checked rows keep
			// theirs so they can still be unchecked.
			checkBox.setVisibility(!item.isChecked() && remainingUsers <= userCount ? View.GONE : View.VISIBLE);
			checkBox.setChecked(item.isChecked());
		}
		
		public void setUsers(long[] users) {
			this.users.clear();

			List<String> friends = ContactsCache.getInstance().getFriends();
			// Removes from the friends list each friend whose normalized number matches a member;
			// the break right after remove stops the enhanced for loop from advancing over the
			// list it just changed, and removes only one entry per member.
			for (long user : users) {
				for (String friend : friends) {
					if (I18n.normalizeMsisdnApi(friend) == user) {
						friends.remove(friend);
						break;
					}
				}
			}
			
			for (String msisdn : friends) {
				this.users.add(new User(msisdn));
			}
			// Orders by name, with equal names ordered by number so the list order stays stable.
			Collections.sort(this.users, new Comparator<User>() {
				@Override
				public int compare(User a, User b) {
					if (TextUtils.equals(a.getName(), b.getName())) {
						return a.getMsisdn().compareTo(b.getMsisdn());
					}
					return a.getName().compareTo(b.getName());
				}
			});
			notifyDataSetInvalidated();
		}
	}
}
