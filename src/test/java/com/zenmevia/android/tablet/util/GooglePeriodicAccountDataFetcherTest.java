/*
 * Tests the periodic Google account data fetch, with an account name set before each test. A due
 * fetch passes email, name and picture url to its callback and moves the next fetch time at least
 * a week ahead. A fetch before that time calls nothing.
 */
package com.zenmevia.android.tablet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePeriodicAccountDataFetcherTest extends ServerTestCase {

    /**
     * Callback results in call order, each held as email, name and image url.
     */
    private final List<List<String>> fetched = new ArrayList<>();

    @Before
    public void signedInWithGoogle() {
        App.getPreferences().setGoogleAccountName("tablet.user@example.com");
    }

    @Test
    public void dueFetchReadsTheProfileAndSetsTheNextTime() {
        long now = System.currentTimeMillis();
        GooglePeriodicAccountDataFetcher.fetchDataIfNecessary(this::record);
        await("profile", () -> !fetched.isEmpty());

        assertEquals(Arrays.asList("tablet.user@example.com", "Tablet User",
                server.oauthUrl() + "picture/tablet.user@example.com"), fetched.get(0));
        // 7 * 86400000 ms is seven days, so the next time lies a week or more after the start.
        assertTrue(App.getPreferences().getGoogleAccountNextFetchDataTime() >= now + 7 * 86400000L);
    }

    @Test
    public void noFetchBeforeTheNextTime() {
        long next = System.currentTimeMillis() + 60000;
        App.getPreferences().setGoogleAccountNextFetchDataTime(next);
        // With the next time a minute ahead, this fetch must not call back; a call would add an
        // entry with early as its email.
        GooglePeriodicAccountDataFetcher.fetchDataIfNecessary((email, name, image) -> record("early", name, image));

        // Fetches run one after another, so this one's answer comes after any of the first.
        App.getPreferences().setGoogleAccountNextFetchDataTime(0);
        GooglePeriodicAccountDataFetcher.fetchDataIfNecessary(this::record);
        await("profile", () -> !fetched.isEmpty());
        // Exactly one entry, holding the real email, shows the early fetch never called back.
        assertEquals(1, fetched.size());
        assertEquals("tablet.user@example.com", fetched.get(0).get(0));
    }

    private void record(String email, String name, String imageUrl) {
        fetched.add(Arrays.asList(email, name, imageUrl));
    }
}
