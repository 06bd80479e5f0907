/*
 * Group chat actions started from a conversation: opening the add-members dialog, confirming and
 * leaving a group, and renaming a group. The first two take the group id from the conversation's
 * address through Contact.getGroupId. Leaving and renaming hand the work to GroupsCache together
 * with the caller's callback.
 */
package com.zenmevia.android.tablet.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.cache.GroupsCache.GroupCallback;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.dialog.AddGroupUsersDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupUtil {
    /**
     * The group id is derived from the conversation's address; only the dialog is constructed
     * here.
     */
    public static void addGroupMembers(final Context context, final Conversation conversation) {
        new AddGroupUsersDialog(context,
            Contact.getGroupId(conversation.getMsisdn()));
    }

    public static void leaveGroup(final Context context, final Conversation conversation,
            final GroupCallback callback) {
        final View view =
            LayoutInflater.from(context).inflate(R.layout.leave_group_dialog, null, false);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        final AlertDialog.Builder builder =
            new AlertDialog.Builder(context);
        builder.setTitle(R.string.leave_group_dialog_title);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the box is ticked, the conversation is deleted locally before the leave
                // request, and the same flag is passed on to leaveGroups.
                if (checkBox.isChecked()) {
                    final List<Integer> conversationIds = new ArrayList<Integer>();
                    conversationIds.add(conversation.getId());
                    ConversationsCache.getInstance().deleteConversations(conversationIds);
                }
                GroupsCache.getInstance().leaveGroups(
                    new int[] { Contact.getGroupId(conversation.getMsisdn()) },
                    checkBox.isChecked(), callback);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    public static void renameGroupDirectly(final int groupId, final String name,
            final GroupCallback callback) {
        // The name is trimmed before the check, so " a " counts as one character and throws, while
        // "ab" passes. A null name fails on trim with a NullPointerException.
        final String groupName = name.trim();
        if (groupName.length() < 2) {
            throw new RuntimeException("group name too short");
        } else {
            GroupsCache.getInstance().renameGroup(groupId, groupName, callback);
        }
    }
}
