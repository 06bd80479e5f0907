/*
 * Works out how a conversation's address is shown: as a contact name, a group name, a list of
 * member names or the address itself. getDisplayDetails reads the contacts and groups caches and
 * packs the outcome into DisplayDetails. The MMS helpers split a semicolon-separated address list
 * and either normalize each entry or map it to a contact name, joining names with a comma and a
 * space.
 */
package com.zenmevia.android.tablet.util;

import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

public class ContactDisplayUtil {
    /**
     * The echo address is never looked up and always shows the echo name. Otherwise a cached
     * contact wins, even for group addresses. Without one, a friends group uses its cached group
     * name if present, an MMS group shows its joined member names and count, and anything else
     * keeps the raw address. The friends check runs first, so an address matching both kinds is
     * treated as a friends group.
     */
    public static DisplayDetails getDisplayDetails(Conversation conversation) {
        final boolean isEcho = Contact.ECHO_CONTACT_ADDRESS.equals(conversation.getMsisdn());
        final boolean isFriendsGroupChat = Contact.isGroupChat(conversation.getMsisdn());
        final boolean isMmsGroupChat = Contact.isMmsGroupChat(conversation.getMsisdn());
        /*
         * Use local contact with priority. Otherwise fall back to (in this
         * order) group name for friend's group chats, msisdns for mms group
         * chats or the unchanged msisdn.
         */
        final Contact contact =
            isEcho ? null
                : ContactsCache.getInstance().getContact(conversation.getMsisdn());
        CharSequence displayName = conversation.getMsisdn();
        // Stays 1 unless the address is an MMS group with no cached contact.
        int mmsGroupCount = 1;
        if (contact != null) {
            displayName = contact.getName();
        } else if (!isEcho) {
            if (isFriendsGroupChat) {
                final String groupName =
                    GroupsCache.getInstance().getGroupName(
                        Contact.getGroupId(conversation.getMsisdn()));
                if (groupName != null) {
                    displayName = groupName;
                }
            } else {
                if (isMmsGroupChat) {
                    final GroupNameResult result =
                        ContactDisplayUtil.getMmsGroupNameByMsisdns(conversation
                            .getMsisdn());
                    displayName = result.getConcatenatedName();
                    mmsGroupCount = result.getContactCount();
                }
            }
        } else {
            displayName = Contact.ECHO_CONTACT_NAME;
        }
        return new DisplayDetails(contact, displayName, isEcho,
            isFriendsGroupChat, isMmsGroupChat, mmsGroupCount);
    }

    /**
     * Result of getDisplayDetails with no setters; contact is null for echo conversations and
     * whenever the cache has no match.
     */
    public static class DisplayDetails {
        private Contact contact;
        private CharSequence displayName;
        private boolean echo;
        private boolean friendsGroupChat;
        private boolean mmsGroupChat;
        private int mmsGroupCount;

        public DisplayDetails(Contact contact, CharSequence displayName, boolean echo,
                boolean friendsGroupChat, boolean mmsGroupChat,
                final int mmsGroupCount) {
            this.contact = contact;
            this.displayName = displayName;
            this.echo = echo;
            this.friendsGroupChat = friendsGroupChat;
            this.mmsGroupChat = mmsGroupChat;
            this.mmsGroupCount = mmsGroupCount;
        }

        public Contact getContact() {
            return this.contact;
        }

        public CharSequence getDisplayName() {
            return this.displayName;
        }

        public boolean isEcho() {
            return this.echo;
        }

        public boolean isFriendsGroupChat() {
            return this.friendsGroupChat;
        }

        public boolean isMmsGroupChat() {
            return this.mmsGroupChat;
        }
    }

    /**
     * Each entry is normalized to API form and parsed as a long, so an entry that does not
     * normalize to digits throws NumberFormatException. String.split drops trailing empty pieces,
     * so "111;222;" gives two members.
     */
    public static List<Long> getMmsGroupMembers(final String msisdns) {
        final String[] tmpMsisdns = msisdns.split(";");
        final List<Long> members = new ArrayList<Long>();
        for (final String m : tmpMsisdns) {
            members.add(Long.valueOf(I18n.normalizeMsisdnApi(m)));
        }
        return members;
    }

    /**
     * Uses the same split as getMmsGroupMembers but keeps each entry as a normalized string.
     */
    public static List<String> getMmsGroupMembersStrings(final String msisdns) {
        final String[] tmpMsisdns = msisdns.split(";");
        final List<String> members = new ArrayList<String>();
        for (final String m : tmpMsisdns) {
            members.add(I18n.normalizeMsisdn(m));
        }
        return members;
    }

    /**
     * Example: for "111;222", where only 111 is a cached contact named Ann, the result has count 2
     * and name "Ann, 222". The count is the number of split entries, duplicates included.
     */
    public static GroupNameResult getMmsGroupNameByMsisdns(final String msisdns) {
        final String[] tmpMsisdns = msisdns.split(";");
        final ContactsCache cache = ContactsCache.getInstance();
        final List<String> memberNames = new ArrayList<String>();
        for (final String msisdn : tmpMsisdns) {
            final Contact contact = cache.getContact(msisdn);
            if (contact != null) {
                memberNames.add(contact.getName());
            } else {
                memberNames.add(msisdn);
            }
        }
        return new GroupNameResult(memberNames.size(), join(memberNames.toArray(), ", "));
    }

    /**
     * Returns null for a null array and "" for an empty one. A null element leaves an empty slot,
     * so [a, null, b] gives "a, , b". Sixteen characters per element is only the starting
     * capacity.
     */
    private static String join(final Object[] array, final String separator) {
        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return "";
        }
        final StringBuilder buf = new StringBuilder(array.length * 16);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            final Object element = array[i];
            if (element != null) {
                buf.append(element);
            }
        }
        return buf.toString();
    }

    public static class GroupNameResult {
        private int contactCount;
        private String concatenatedName;

        public String getConcatenatedName() {
            return concatenatedName;
        }

        public int getContactCount() {
            return contactCount;
        }

        private GroupNameResult(final int contactCount, final String concatenatedName) {
            this.contactCount = contactCount;
            this.concatenatedName = concatenatedName;
        }
    }

    /**
     * Array form of the lookup above: entries are used as given, without splitting, and only the
     * joined name is returned.
     */
    public static String getMmsGroupNameByMsisdns(String[] msisdns) {
        final ContactsCache cache = ContactsCache.getInstance();
        final List<String> memberNames = new ArrayList<String>();
        for (final String msisdn : msisdns) {
            final Contact contact = cache.getContact(msisdn);
            if (contact != null) {
                memberNames.add(contact.getName());
            } else {
                memberNames.add(msisdn);
            }
        }
        return join(memberNames.toArray(), ", ");
    }
}
