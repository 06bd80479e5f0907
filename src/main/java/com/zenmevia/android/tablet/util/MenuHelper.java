/*
 * Wires and updates the options menu items of the conversation list. Search hands its query to
 * SearchActivity. The contact and attachment items follow whether a conversation is selected while
 * a message pane is shown.
 */
package com.zenmevia.android.tablet.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.activity.SearchActivity;
import com.zenmevia.android.tablet.fragment.ConversationListFragment;

/**
 * The options menu of the conversation list screens (R.menu.conversation_list_activity).
 */
public class MenuHelper {

    /**
     * A submitted search opens the search screen with the query.
     */
    public static void initConversationListMenuTablet(final Activity activity, Menu menu,
            ConversationListFragment listFragment) {
        // The item is final so that the listener can collapse it after a submit.
        final MenuItem search = menu.findItem(R.id.menu_search);
        ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(activity, SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                activity.startActivity(intent);
                search.collapseActionView();
                // True marks the submit as handled, so the SearchView does not start its own
                // search as well.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to the SearchView's default handling, and nothing happens on
                // each keystroke.
                return false;
            }
        });
    }

    /**
     * The items for the selected conversation show only beside a message pane; the attachment items
     * only where attachments are allowed.
     */
    public static void prepareConversationListMenuTablet(Menu menu, ConversationListFragment listFragment,
            boolean hasMessagePane, boolean attachmentsAllowed) {
        // All three conditions must hold. Without a message pane, a fragment or a selection, every
        // item below is hidden.
        boolean selected = hasMessagePane && listFragment != null && listFragment.getSelectedConversation() != null;
        menu.findItem(R.id.showContactDetails).setVisible(selected);
        menu.findItem(R.id.menu_attach_image).setVisible(selected && attachmentsAllowed);
        menu.findItem(R.id.menu_take_photo).setVisible(selected && attachmentsAllowed);
        menu.findItem(R.id.menu_attach_file).setVisible(selected && attachmentsAllowed);
    }
}
