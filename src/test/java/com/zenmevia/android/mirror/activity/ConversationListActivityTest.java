/*
 * Robolectric tests of the conversation list screen, run against the server from ServerTestCase.
 * openList signs in, pays for and confirms the subscription, fills the conversation, contact and
 * group caches, then starts the activity and waits for the four fixture rows. Most tests begin
 * with it and keep the activity in the field. Rows are found by the text of their name view,
 * multi-selection is driven through the long-click listener and setItemChecked, and the action
 * mode is read by reflection.
 */
package com.zenmevia.android.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.activity.LoginActivity;
import com.zenmevia.android.tablet.activity.SearchActivity;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.dialog.ContactDetailSheet;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.socket.SocketConnectionService;
import com.zenmevia.android.tablet.util.SubscriptionUtil;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class ConversationListActivityTest extends ServerTestCase {

    /**
     * Set by openList; the two tests that start the activity themselves use a local variable
     * instead.
     */
    private ConversationListActivity activity;

    @Test
    public void withoutCredentialsOpensLogin() {
        // With no sign-in, the activity finishes itself and starts the login screen.
        ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inactiveSubscriptionAsksForItFirst() {
        signIn();
        ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        // Signed in but without a paid subscription, the activity first starts an activity for
        // result with request code 1111, and the list fragment is not added.
        assertEquals(1111, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.conversation_list));
    }

    @Test
    public void showsTheConversationsAndStartsTheConnection() {
        ListView list = openList();
        assertEquals(4, list.getAdapter().getCount());
        View anna = rowOf(list, "Anna Berger");
        assertEquals("Great, I'll bring the rope.", ((TextView) anna.findViewById(R.id.snippet)).getText().toString());
        assertEquals(View.VISIBLE, anna.findViewById(R.id.unread).getVisibility());
        assertEquals(View.GONE, rowOf(list, "Climbing").findViewById(R.id.unread).getVisibility());
        assertEquals(SocketConnectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Tapping a row's avatar opens the contact sheet rather than the conversation.
        anna.findViewById(R.id.avatar).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ContactDetailSheet);

        shadowOf(list).performItemClick(positionOf(list, "Anna Berger"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("+4366011111111", open.getStringExtra("msisdn"));
    }

    @Test
    public void messageOnThePhoneShowsLiveAndRefreshLoadsChanges() {
        ListView list = openList();
        // The socket service is started by hand, and await holds until the server sees one open
        // stream for the account.
        Robolectric.buildService(SocketConnectionService.class).create().startCommand(0, 1);
        await("connected", () -> server.openStreams(MSISDN) == 1);

        server.phoneReceive(MSISDN, "+4366033333333", "Hello from Clara");
        // The pushed message adds a fifth row, and its conversation comes first.
        await("new row", () -> list.getAdapter().getCount() == 5);
        assertEquals("Clara Maier", nameAt(list, 0));

        // The server is restarted on the same port before the next message. The refresh is then
        // triggered by calling the fragment's listener directly, and the test waits for the
        // spinner to stop.
        server.stop();
        server = standin.StandInServer.start(server.port());
        server.phoneReceive(MSISDN, "+4366022222222", "Tickets are here");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentById(R.id.conversation_list)).onRefresh();
        await("refreshed", () -> !swipe.isRefreshing());
        assertEquals("Bernd Huber", nameAt(list, 0));
    }

    @Test
    public void deletesCheckedConversationsAndLeavesGroupsWhenTicked() {
        ListView list = openList();
        ActionMode mode = check(list, "Bernd Huber", "Climbing");
        // With a group among the checked rows, the delete question shows the leave-group checkbox.
        mode.getMenu().performIdentifierAction(R.id.deleteConversation, 0);
        AlertDialog question = ((AlertDialog) ShadowDialog.getLatestDialog());
        CheckBox leave = question.findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, leave.getVisibility());
        leave.setChecked(true);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Two of the four conversations remain on the server, and group 7 no longer appears in the
        // groups listing.
        await("deleted on the phone", () -> server.account(MSISDN).conversations.size() == 2);
        await("group left", () -> !groupsOnServer().contains("\"id\":7"));
        assertEquals(2, list.getAdapter().getCount());
        assertNull(actionMode(list));
    }

    @Test
    public void deleteWithoutLeavingKeepsGroupAndNoOrCancelEndSelection() {
        ListView list = openList();
        ActionMode mode = check(list, "Climbing");
        mode.getMenu().performIdentifierAction(R.id.deleteConversation, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("deleted", () -> server.account(MSISDN).conversations.size() == 3);
        // Deleting the group conversation without ticking the box keeps the group on the server.
        assertTrue(groupsOnServer().contains("\"id\":7"));

        mode = check(list, "Anna Berger");
        mode.getMenu().performIdentifierAction(R.id.deleteConversation, 0);
        AlertDialog question = ((AlertDialog) ShadowDialog.getLatestDialog());
        // With no group selected, the checkbox is hidden.
        assertEquals(View.GONE, question.findViewById(R.id.checkbox).getVisibility());
        // Both the negative button and cancelling the dialog end the selection without deleting,
        // so the server still has three conversations.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("No ends the selection", () -> actionMode(list) == null);

        mode = check(list, "Anna Berger");
        mode.getMenu().performIdentifierAction(R.id.deleteConversation, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        await("selection ended", () -> actionMode(list) == null);
        assertEquals(3, server.account(MSISDN).conversations.size());
    }

    @Test
    public void callActionOnlyForOneNumber() {
        ListView list = openList();
        // The call action shows only for a single number. It is hidden for the group alone and for
        // the group plus a contact, and it appears once the group is unchecked.
        ActionMode mode = check(list, "Climbing");
        assertFalse(mode.getMenu().findItem(R.id.callContact).isVisible());
        check(list, "Anna Berger");
        assertFalse(mode.getMenu().findItem(R.id.callContact).isVisible());
        list.setItemChecked(positionOf(list, "Climbing"), false);
        assertTrue(mode.getMenu().findItem(R.id.callContact).isVisible());

        mode.getMenu().performIdentifierAction(R.id.callContact, 0);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The plus sign is percent-encoded in the tel URI.
        assertEquals("tel:%2B4366011111111", dial.getData().toString());
    }

    @Test
    public void searchEntryOpensSearchWithTheQuery() {
        ListView list = openList();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // Submitting the query (second argument true) starts the search screen with it.
        search.setQuery("rope", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("rope", intent.getStringExtra(android.app.SearchManager.QUERY));
    }

    private ListView openList() {
        signIn();
        payForSubscription();
        // The callback is empty; the test waits on isSubscriptionActive instead.
        SubscriptionUtil.getInstance().getSubscription((status, end, credit) -> { });
        await("subscription", () -> SubscriptionUtil.getInstance().isSubscriptionActive());
        ConversationsCache.getInstance().updateConversations();
        ContactsCache.getInstance().updateContacts();
        GroupsCache.getInstance().update(true);
        activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Four child views means all fixture rows are laid out.
        await("rows", () -> list.getChildCount() == 4);
        return list;
    }

    /**
     * The first name starts the action mode through the long-click listener, as a user would, and
     * later names are checked directly on the list. Returns null if no mode started.
     */
    private ActionMode check(ListView list, String... names) {
        for (String name : names) {
            int position = positionOf(list, name);
            if (actionMode(list) == null) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                        list.getItemIdAtPosition(position));
            } else {
                list.setItemChecked(position, true);
            }
        }
        return actionMode(list);
    }

    private static String groupsOnServer() {
        // Asks the server through the signed-in API client; the tests search the JSON text for the
        // group id.
        return ApiClient.postAuthenticated("groups/get", new JSONObject()).getData().toString();
    }

    private static ActionMode actionMode(ListView list) {
        try {
            // AbsListView keeps its multi-choice action mode in a private field with no getter. A
            // missing field fails the test as an assertion.
            Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Scans every adapter position, not only the visible rows, by building each row view; an
     * unknown name fails the test.
     */
    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(nameAt(list, i))) {
                return i;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    private static View rowOf(ListView list, String name) {
        // Turns an adapter position into a child index, which is valid only while that row is on
        // screen.
        return list.getChildAt(positionOf(list, name) - list.getFirstVisiblePosition());
    }

    private static String nameAt(ListView list, int position) {
        // Builds a fresh row with no convertView, so reading the name leaves the list's children
        // untouched.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
