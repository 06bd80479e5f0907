/*
 * Tests ContactDetailSheet and the dialogs it opens, using a signed-in test server with
 * conversations, contacts, friends and groups loaded before each test. Sheets are shown on a
 * TutorialActivity host and found through ShadowDialog once they are showing. The grid of actions
 * is reached by item ids read from the sheet's menu items: negative ids are actions and ids from 0
 * upward are group members, so tap() turns an id into a grid position. Each test checks the
 * visible header and actions, then taps one and checks the effect in the caches, on the server
 * account, in toasts or in the next started activity.
 */
package com.zenmevia.android.tablet.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.activity.ComposeMessageActivity;
import com.zenmevia.android.mirror.activity.TutorialActivity;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.adapter.BaseGroupUsersAdapter.User;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.util.GroupUtil;
import com.zenmevia.android.theme.util.ColoredAvatarUtil;
import com.zenmevia.android.theme.util.RoundedAvatarDrawable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.Json;

public class ContactDetailSheetTest extends ServerTestCase {

    private static final String ANNA = "+4366011111111";
    private static final String CLARA = "+4366033333333";

    /**
     * Only a host for the sheets and dialogs; TutorialActivity is used as a plain activity to show
     * them on.
     */
    private Activity activity;

    @Before
    public void loadCaches() {
        signIn();
        ConversationsCache.getInstance().updateConversations();
        ContactsCache.getInstance().updateContacts();
        // Friends are loaded separately from contacts, and the add-members dialog offers only
        // friends.
        ContactsCache.getInstance().updateFriends();
        GroupsCache.getInstance().update(true);
        // The activity is built after the caches are filled, so sheets opened on it see the loaded
        // data.
        activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
    }

    @Test
    public void contactSheetShowsContactAndCallsOnThePhone() {
        ContactDetailSheet sheet = open(ANNA);
        assertEquals("Anna Berger", text(sheet, R.id.titleContact));
        assertEquals(ANNA, text(sheet, R.id.numberContact));
        assertEquals("MOBILE", text(sheet, R.id.numberType));
        // The header color is derived from Anna's number as a long, written without the plus sign.
        assertEquals(ColoredAvatarUtil.getColorFromIdentifier(4366011111111L), headerColor(sheet));
        ImageView avatar = sheet.findViewById(R.id.avatarImage);
        // The avatar is fetched from the server, so the test waits until the drawable is replaced
        // by a RoundedAvatarDrawable.
        await("the server's avatar", () -> avatar.getDrawable() instanceof RoundedAvatarDrawable);
        // a friend is not invited
        assertEquals(Arrays.asList(-3), ids(sheet));

        // Tapping the action closes the sheet before the call shows up in CallsCache and in the
        // server account's call list.
        tap(sheet, -3);
        assertFalse(sheet.isShowing());
        await("call placed", () -> !CallsCache.getInstance().getActiveCalls().isEmpty());
        List<Map<String, Object>> calls = server.account(MSISDN).calls;
        assertEquals(ANNA, calls.get(calls.size() - 1).get("address"));
    }

    @Test
    public void bareNumberIsInvitedBySponsoredSms() {
        ContactDetailSheet sheet = open("+4366099999999");
        assertEquals("+4366099999999", text(sheet, R.id.titleContact));
        // A number with no contact gets the invite action before the call action.
        assertEquals(Arrays.asList(-2, -3), ids(sheet));

        tap(sheet, -2);
        // The invite is a separate dialog, taken as the latest one right after the tap.
        Dialog invite = ShadowDialog.getLatestDialog();
        invite.findViewById(R.id.send).performClick();
        await("invited", () -> !invite.isShowing());
        assertEquals(app.getString(R.string.friends_invite_sms_text),
                server.account(MSISDN).invitations.get("+4366099999999"));
        assertEquals(app.getString(R.string.info_sms_send_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteAnswer204ClosesQuietlyAndOtherCodesAlert() {
        // An invitation already recorded for Clara leads to a send that closes the dialog without
        // any toast.
        server.account(MSISDN).invitations.put(CLARA, "before");
        new InviteFriendDialog(activity, CLARA).show();
        Dialog invite = ShadowDialog.getLatestDialog();
        invite.findViewById(R.id.send).performClick();
        await("closed", () -> !invite.isShowing());
        assertNull(ShadowToast.getLatestToast());

        // The sponsored-SMS handler is replaced so the server answers with an error code, which
        // the dialog shows as an invalid-number alert and stays open.
        server.handle("sms/sponsored", (account, request) -> Json.obj("errorCode", 500));
        new InviteFriendDialog(activity, CLARA).show();
        Dialog failing = ShadowDialog.getLatestDialog();
        failing.findViewById(R.id.send).performClick();
        awaitAlert(R.string.alert_msisdn_invalid_text);
        assertTrue(failing.isShowing());
    }

    @Test
    public void echoContactHasFixedLookAndNoActions() {
        // "echo" is handled as a special contact with a fixed title and color, no actions and no
        // body.
        ContactDetailSheet sheet = open("echo");
        assertEquals("Zenmevia Echo", text(sheet, R.id.titleContact));
        assertEquals(app.getResources().getColor(R.color.contact_sheet_background_mysms), headerColor(sheet));
        assertTrue(ids(sheet).isEmpty());
        assertEquals(View.GONE, sheet.findViewById(R.id.sheetBody).getVisibility());
    }

    @Test
    public void groupSheetListsMembersAndOpensTheirConversation() {
        ContactDetailSheet sheet = open("group:7");
        // Group sheets put the name in the editable title view, and groupCount shows the number of
        // members.
        assertEquals("Climbing", text(sheet, R.id.titleContactEdit));
        assertEquals("3", text(sheet, R.id.groupCount));
        // -1 is the add-members action; 0 to 2 are the three members in list order.
        assertEquals(Arrays.asList(-1, 0, 1, 2), ids(sheet));

        tap(sheet, 1);
        // Tapping a member who has a conversation opens MessageListActivity for that member's
        // number.
        assertStarted("com.zenmevia.android.tablet.activity.MessageListActivity", ANNA);
    }

    @Test
    public void mmsGroupSheetComposesToMemberWithoutConversation() {
        // An MMS conversation's address lists the members separated by semicolons; the title joins
        // their names with a comma.
        Conversation mms = new Conversation(9, ANNA + ";" + CLARA, "", 0, 0);
        ContactDetailSheet.showContactSheet(activity, mms);
        ContactDetailSheet sheet = (ContactDetailSheet) ShadowDialog.getLatestDialog();
        assertEquals("Anna Berger, Clara Maier", text(sheet, R.id.titleContact));
        assertEquals("2", text(sheet, R.id.groupCount));
        assertEquals(Arrays.asList(0, 1), ids(sheet));

        tap(sheet, 1);
        // Clara has no stored conversation, so tapping her starts a compose screen instead.
        assertStarted(ComposeMessageActivity.class.getName(), CLARA);
    }

    @Test
    public void addMembersAddsCheckedFriends() {
        // Clara becomes a friend only on the server, and updateFriends pulls her into the cache
        // before the sheet is opened.
        server.account(MSISDN).friends.add(CLARA);
        ContactsCache.getInstance().updateFriends();
        tap(open("group:7"), -1);
        Dialog dialog = awaitDialog("add dialog");
        ListView members = dialog.findViewById(R.id.membersList);
        // The dialog lists only friends outside the group, which here is just Clara.
        assertEquals(1, members.getAdapter().getCount());
        members.performItemClick(null, 0, 0);
        // A freshly built row reflects the checked state that performItemClick set on the
        // adapter's item.
        View row = members.getAdapter().getView(0, null, members);
        assertEquals("Clara Maier", text(row, R.id.name));
        assertEquals(CLARA, text(row, R.id.number));
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        dialog.findViewById(R.id.add).performClick();

        // The group counts as changed only when Clara's number, as a long, is among its users in
        // GroupsCache.
        await("added", () -> Arrays.stream(GroupsCache.getInstance().getGroup(7).getUsers())
                .anyMatch(user -> user == 4366033333333L));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fullGroupTakesNoMoreMembers() {
        server.account(MSISDN).friends.add(CLARA);
        ContactsCache.getInstance().updateFriends();
        JSONArray more = new JSONArray();
        // Seventeen numbers are added to group 7 straight through the API, which must accept them.
        for (long i = 1; i <= 17; i++) {
            more.put(4367000000000L + i);
        }
        assertTrue(ApiClient.postAuthenticated("group/add", ApiClient.json("groupId", 7, "msisdns", more)).isOk());
        // The dialog is opened through GroupUtil instead of the sheet, with the group's
        // conversation from the cache.
        GroupUtil.addGroupMembers(activity, ConversationsCache.getInstance().getConversation("group:7"));
        Dialog dialog = awaitDialog("add dialog");
        ListView members = dialog.findViewById(R.id.membersList);
        members.performItemClick(null, 0, 0);
        // With the group this large, clicking Clara neither checks her nor shows a checkbox.
        assertFalse(((User) members.getAdapter().getItem(0)).isChecked());
        assertEquals(View.GONE, members.getAdapter().getView(0, null, members).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void unreachableServerUsesCachedGroupOnly() {
        server.stop();
        // With the server stopped, the sheet is still built from the group held in GroupsCache.
        ContactDetailSheet sheet = open("group:7");
        assertEquals(Arrays.asList(-1, 0, 1, 2), ids(sheet));
        tap(sheet, -1);
        // Clara is not a friend in this test, so every friend is already a member and a toast says
        // so.
        await("friends all in the group", () -> app.getString(R.string.alert_no_more_friends_text)
                .equals(ShadowToast.getTextOfLatestToast()));

        // Without the cached group and without a server, opening add-members ends in the
        // service-unavailable alert.
        GroupsCache.getInstance().clear();
        GroupUtil.addGroupMembers(activity, ConversationsCache.getInstance().getConversation("group:7"));
        awaitAlert(R.string.alert_service_unavailable_text);
    }

    @Test
    public void leaveIconLeavesTheGroup() {
        ContactDetailSheet sheet = open("group:7");
        // The leave icon first closes the sheet and asks for confirmation; the group is left only
        // after the positive button.
        sheet.findViewById(R.id.groupLeaveIcon).performClick();
        assertFalse(sheet.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("left", () -> app.getString(R.string.info_group_left_text).equals(ShadowToast.getTextOfLatestToast()));
        // Leaving removes group 7 from the local cache as well.
        assertNull(GroupsCache.getInstance().getGroup(7));
        assertEquals("no member on the server", 1000, GroupsCache.getInstance().fetchGroupUsers(7));
    }

    @Test
    public void editedTitleRenamesGroupOnClose() {
        ContactDetailSheet sheet = open("group:7");
        TextView title = sheet.findViewById(R.id.titleContactEdit);
        // Surrounding spaces are ignored, so " Climbing " counts as the unchanged name and the
        // sheet closes without asking the server.
        title.setText(" Climbing ");
        sheet.dismiss();
        assertFalse("unchanged closes at once", sheet.isShowing());

        sheet = open("group:7");
        title = sheet.findViewById(R.id.titleContactEdit);
        // A one-letter name is refused; the alert's text is formatted with a minimum length of 2
        // and the sheet stays open.
        title.setText("A");
        sheet.dismiss();
        assertTrue(sheet.isShowing());
        AlertDialog tooShort = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.info_group_name_length_text, 2), text(tooShort, android.R.id.message));
        // OK only closes the alert; no other dialog follows, so the user is back in the still-open
        // sheet.
        tooShort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("OK goes back to editing", tooShort, ShadowDialog.getLatestDialog());
        assertFalse(tooShort.isShowing());

        title.setText("Bouldering");
        sheet.dismiss();
        // A valid new name keeps the sheet open behind a progress dialog until the server confirms
        // the rename.
        assertTrue(sheet.isShowing() && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ContactDetailSheet renaming = sheet;
        await("renamed", () -> !renaming.isShowing());
        assertEquals(app.getString(R.string.info_group_renamed_text), ShadowToast.getTextOfLatestToast());
        assertEquals("Bouldering", GroupsCache.getInstance().getGroupName(7));
    }

    private ContactDetailSheet open(String msisdn) {
        ContactDetailSheet.showContactSheet(activity, msisdn);
        // Showing the sheet can be delayed, so the wait requires both the right type and that it
        // is showing.
        await("sheet", () -> ShadowDialog.getLatestDialog() instanceof ContactDetailSheet
                && ShadowDialog.getLatestDialog().isShowing());
        return (ContactDetailSheet) ShadowDialog.getLatestDialog();
    }

    /**
     * The progress dialogs are alerts too, so the alert is known by its message.
     */
    private void awaitAlert(int message) {
        await(app.getString(message), () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(message)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    private Dialog awaitDialog(String what) {
        // The dialog showing before the action is kept, so the wait ends only when a new
        // AlertDialog has appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        await(what, () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private void assertStarted(String className, String msisdn) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(className, next.getComponent().getClassName());
        assertEquals(msisdn, next.getStringExtra("msisdn"));
    }

    private static List<Integer> ids(ContactDetailSheet sheet) {
        List<Integer> ids = new ArrayList<Integer>();
        // Ids are collected in the sheet's menu order, which is also the order of the grid
        // positions.
        for (MenuItem item : sheet.getMenuItems()) {
            ids.add(item.id);
        }
        return ids;
    }

    private static void tap(ContactDetailSheet sheet, int id) {
        GridView list = sheet.findViewById(R.id.bottom_sheet_gridview);
        // The id's index in the menu item list is used as the grid position to click.
        list.performItemClick(null, ids(sheet).indexOf(id), 0);
    }

    private static String text(Dialog dialog, int id) {
        // Views are looked up inside the dialog's content view.
        return text(dialog.findViewById(android.R.id.content), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int headerColor(Dialog dialog) {
        // The header background is expected to be a plain ColorDrawable, so its color can be
        // compared as an int.
        return ((ColorDrawable) dialog.findViewById(R.id.contactBottomSheetHeader).getBackground()).getColor();
    }
}
