package com.zenmevia.android.tablet.util;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.db.ContactsDb;
import com.zenmevia.android.tablet.net.socket.SocketConnectionService;

import java.util.Collections;

/**
 * The account on this tablet.
 */
public class AccountUtil {

    /**
     * Ends the session, stops the live connection and forgets the account's data; the callers open
     * the login screen.
     */
    public static void signOut() {
        App.signOutAuthHandlers();
        SocketConnectionService.stop();
        App.getPreferences().clearAccountData();
        ConversationsCache.getInstance().clear();
        ContactsCache.getInstance().clear();
        GroupsCache.getInstance().clear();
        CallsCache.getInstance().clear();
        ContactsDb.setContacts(Collections.emptyList());
        App.getBadgeUpdater().updateBadgeCounter(0);
    }
}
