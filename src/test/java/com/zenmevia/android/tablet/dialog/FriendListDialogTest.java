/*
 * Robolectric test that signs in, fills the contacts cache and shows the friend list dialog over a
 * started activity. It checks that the list replaces the progress view with two friend rows and
 * that picking a row closes the dialog.
 */
package com.zenmevia.android.tablet.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.activity.TutorialActivity;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.cache.ContactsCache;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendListDialogTest extends ServerTestCase {

    @Test
    public void loadsFriendsAndClosesOnPick() {
        signIn();
        ContactsCache.getInstance().updateContacts();
        FragmentActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        FriendListDialog friends = new FriendListDialog();
        friends.show(activity.getSupportFragmentManager(), "friends");
        // show() only commits the fragment transaction, so getDialog stays null until the dialog
        // is created; waiting here keeps the lookups below from failing.
        await("dialog", () -> friends.getDialog() != null);
        Dialog dialog = friends.getDialog();
        ListView list = dialog.findViewById(R.id.friendList);

        // The list turning visible is the signal that loading finished, and the progress view is
        // expected to be hidden by then.
        await("friends loaded", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.progress).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The row view comes straight from the adapter with no recycled view, so its two text
        // fields can be read without laying out the list.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Anna Berger", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("+4366011111111", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());

        // Clicking position 0 stands for the user picking a friend.
        list.performItemClick(first, 0, 0);
        await("closed", () -> !dialog.isShowing());
    }
}
