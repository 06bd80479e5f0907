/*
 * Robolectric tests of the call bar inflated into a started activity. A typed number is
 * normalised, placed as a call on the fake server and cleared. The bar hides while a call is
 * active and comes back when it ends. Contacts loaded after the bar exists still appear as
 * suggestions that fill in a number.
 */
package com.zenmevia.android.tablet.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.activity.TutorialActivity;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.data.Call;
import com.zenmevia.android.tablet.net.socket.event.CallChangedEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

public class InitCallViewTest extends ServerTestCase {

    private InitCallView view;
    private CallAddressView address;

    @Before
    public void attachView() {
        signIn();
        Activity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Inflated without a parent and then added to the content, so the view sits in a live
        // window where its visibility changes can be seen.
        view = (InitCallView) LayoutInflater.from(activity).inflate(R.layout.init_call_view, null);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        address = view.findViewById(R.id.address);
    }

    @Test
    public void typedNumberPlacesCallAndViewHidesWhileItIsActive() {
        assertEquals(View.VISIBLE, view.getVisibility());
        // Spaces are dropped before calling, so the server records +436609999999.
        address.setText("+43 660 9999999");
        view.findViewById(R.id.call).performClick();

        await("call placed", () -> !CallsCache.getInstance().getActiveCalls().isEmpty());
        assertEquals("+436609999999", lastCallAddress());
        assertEquals("", address.getText().toString());
        await("hidden", () -> view.getVisibility() == View.GONE);

        // the phone reports the call ended
        CallChangedEvent ended = new CallChangedEvent();
        // Feeding an ENDED event for the placed call to the cache leaves no active call, which
        // brings the bar back.
        ended.setCallId(CallsCache.getInstance().getActiveCalls().get(0).getId());
        ended.setAddress("+436609999999");
        ended.setStatus(Call.Status.ENDED);
        CallsCache.getInstance().updateCall(ended);
        await("shown again", () -> view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void contactLoadedAfterTheViewIsSuggestedAndCalledOnItsNumber() {
        ContactsCache.getInstance().updateContacts();
        // Runs the main looper so the contact load finishes before typing; the contacts are thus
        // loaded after the view was built.
        shadowOf(Looper.getMainLooper()).idle();
        address.setText("Bernd");
        // The typed name matches one contact with two numbers, giving two suggestion rows.
        await("suggestions", () -> address.getAdapter().getCount() == 2);
        // one name: its numbers sort as text, the work number first
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        view.findViewById(R.id.call).performClick();

        await("call placed", () -> !CallsCache.getInstance().getActiveCalls().isEmpty());
        assertEquals("+4312345678", lastCallAddress());
    }

    /**
     * The server appends calls in order, so the last entry is the call just placed.
     */
    private String lastCallAddress() {
        List<Map<String, Object>> calls = server.account(MSISDN).calls;
        return (String) calls.get(calls.size() - 1).get("address");
    }
}
