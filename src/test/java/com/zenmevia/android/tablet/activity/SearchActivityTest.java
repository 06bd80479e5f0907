/*
 * Tests SearchActivity's message search against the signed-in test server and the local caches
 * loaded before each test. search() builds a new activity for a query and waits until the
 * singleton SearchCacheHelper holds the server's results. The list then combines rows from stored
 * conversations with server hits, and selecting a row opens a message pane whose text marks the
 * match. Other tests cover restoring a search after recreation, keeping server hits per screen,
 * selection through keys and menu, and the action mode for checked rows. Because the search
 * results live in a shared singleton, they are cleared after each test.
 */
package com.zenmevia.android.tablet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.fragment.MessageSearchListFragment;
import com.zenmevia.android.mirror.util.SearchCacheHelper;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.dialog.ContactDetailSheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class SearchActivityTest extends ServerTestCase {

    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;
    private ListView list;

    /**
     * The caches must be filled after signing in, because local search matches against stored
     * conversations, contacts and groups.
     */
    @Before
    public void loadCaches() {
        signIn();
        ConversationsCache.getInstance().updateConversations();
        ContactsCache.getInstance().updateContacts();
        GroupsCache.getInstance().update(true);
    }

    @After
    public void forgetSearch() {
        // SearchCacheHelper is a singleton; results left over from one test would satisfy the
        // remote-results wait in search() for the next.
        SearchCacheHelper.getInstance().removeResults();
    }

    @Test
    public void findsLocalAndRemoteResultsAndShowsTheSelectedOne() {
        search("rope");
        // Anna's last message matches here; the server finds it, too, among all messages
        assertEquals(2, list.getAdapter().getCount());
        // Local rows carry positive ids and server hits negative ids, which is how the two kinds
        // are told apart.
        assertTrue(list.getAdapter().getItemId(0) > 0);
        assertTrue(list.getAdapter().getItemId(1) < 0);

        select(1);
        TextView body = messageBodies().get(0);
        Spanned text = (Spanned) body.getText();
        // The opened server hit shows its body with exactly one background-color span marking
        // "rope".
        assertEquals(1, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
        assertEquals(View.GONE, activity.findViewById(R.id.select_result_hint).getVisibility());

        // Selecting the local row after the remote one must replace the pane, leaving a single
        // MessageSearchListFragment.
        select(0);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MessageSearchListFragment).count());
        await("messages of the stored conversation", () -> messageBodies().size() == 3);
    }

    @Test
    public void recreatedScreenShowsTheLastSearchAgain() {
        search("tickets");
        int rows = list.getAdapter().getCount();
        server.stop();
        // The server is stopped before recreating, so the same row count can only come from the
        // results kept in SearchCacheHelper.
        controller.recreate();
        activity = controller.get();
        ListView again = activity.findViewById(android.R.id.list);
        await("rows", () -> again.getAdapter() != null && again.getAdapter().getCount() == rows);
    }

    @Test
    public void searchingTheSameWordAgainAsksTheServerAgain() {
        search("rope");
        int rows = list.getAdapter().getCount();
        // The phone receives a new matching message, so an unchanged count would mean a repeated
        // query was answered from the cache.
        server.phoneReceive(MSISDN, "+4366099999999", "A new rope for you");
        search("rope");
        assertEquals(rows + 1, list.getAdapter().getCount());
    }

    @Test
    public void anEarlierSearchScreenOpensItsOwnServerHits() {
        search("rope");
        // The first screen is kept while a second search replaces the shared results, then resumed
        // to check it still opens its own hit.
        ActivityController<SearchActivity> first = controller;
        ListView firstList = list;
        first.pause();
        search("tickets");
        controller.pause();
        first.resume();
        activity = first.get();
        // select() and messageBodies() work on these fields, so they are pointed back at the first
        // screen.
        list = firstList;

        select(1);
        assertEquals("Great, I'll bring the rope.", messageBodies().get(0).getText().toString());
    }

    @Test
    public void noResultsShowsTheHint() {
        search("nothing like this");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_result_hint).getVisibility());
    }

    @Test
    public void idZeroShowsNoPaneAndNothingSelectedRemovesIt() {
        search("rope");
        // onNothingSelected with no pane open must be harmless; each call is followed by idling so
        // the fragment transaction runs.
        activity.onNothingSelected();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(paneFragment());
        activity.onItemSelected(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("an id of 0 creates no pane", paneFragment());

        // Item ids are longs but onItemSelected takes an int, so the server hit's negative id is
        // cast.
        activity.onItemSelected((int) list.getAdapter().getItemId(1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(paneFragment());
    }

    @Test
    public void removingThePaneAfterStateIsSavedKeepsIt() {
        search("rope");
        select(0);
        // After state is saved, removing the pane is not done, so the fragment stays attached.
        controller.pause().stop();
        controller.saveInstanceState(new android.os.Bundle());
        activity.onNothingSelected();
        assertNotNull(paneFragment());
    }

    @Test
    public void keysMoveThroughResultsAndMenuActsOnTheSelection() {
        // Volume-key navigation is off unless this preference is set, and commit writes it before
        // the activity is resumed again.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("navigate_threads_via_volume_keys", true).commit();
        // A one-letter query is used to get at least two rows to move between.
        search("e");
        controller.pause().resume();
        select(0);
        int first = (int) list.getAdapter().getItemId(0);
        // Volume down moves the selection to the next row.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(list.getAdapter().getItemId(1), selectedId());
        // Ctrl plus DPAD_UP moves the selection back to the first row.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP,
                0, KeyEvent.META_CTRL_ON));
        assertEquals(first, selectedId());

        // The menu action works on the current selection and opens a ContactDetailSheet for it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showContactDetails));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ContactDetailSheet);
    }

    @Test
    public void deleteIsHiddenWhileRemoteHitsAreChecked() throws Exception {
        search("rope");
        // A long click on a row starts the list's multi-choice action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // AbsListView keeps its action mode in the private field mChoiceActionMode, so reflection
        // is the only way to read its menu.
        java.lang.reflect.Field field = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        android.view.Menu menu = ((android.view.ActionMode) field.get(list)).getMenu();
        assertTrue(menu.findItem(com.zenmevia.android.mirror.R.id.deleteConversation).isVisible());
        // Once the server hit at position 1 is also checked, deleting is no longer offered.
        list.setItemChecked(1, true);
        assertFalse(menu.findItem(com.zenmevia.android.mirror.R.id.deleteConversation).isVisible());
    }

    private void search(String query) {
        Intent intent = new Intent(app, SearchActivity.class).putExtra(SearchManager.QUERY, query);
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        // Remote results arrive on another thread; after they are stored, idling the main looper
        // lets the list adapter update.
        await("remote results", () -> SearchCacheHelper.getInstance().getRemoteResults() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void select(int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private long selectedId() {
        // The selection is read from the ConversationListFragment in search_list, not from the
        // ListView.
        return ((com.zenmevia.android.tablet.fragment.ConversationListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.search_list)).getSelectedConversation().getId();
    }

    private Fragment paneFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.message_list);
    }

    private java.util.List<TextView> messageBodies() {
        java.util.List<TextView> bodies = new java.util.ArrayList<>();
        ListView messages = activity.findViewById(R.id.messages);
        // Each row is built fresh through the adapter with no recycled view, so rows that are off
        // screen are included too.
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            View row = messages.getAdapter().getView(i, null, messages);
            TextView body = row.findViewById(R.id.body);
            // Rows without a body view are skipped, so the result holds message bodies only.
            if (body != null) {
                bodies.add(body);
            }
        }
        return bodies;
    }
}
