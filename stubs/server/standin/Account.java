/*
 * Part of the stand-in for the app's API server and Google's sign-in endpoints (stubs/server).
 * The state of one account (a phone): address book, friends, conversations, calls, devices and what
 * the tablet did. Guarded by the StandInServer's lock; maps have the JSON shapes of the protocol.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Account {

    public final String msisdn;
    public String password;
    public final String countryCode;
    /** Email of the connected Google account, or null. */
    public String google;
    /** {id, name, numbers:[{msisdn, type}]} */
    public final List<Map<String, Object>> contacts = new ArrayList<>();
    public final List<String> friends = new ArrayList<>();
    /** {id, address, messages:[message…]} in the order of creation. */
    public final List<Map<String, Object>> conversations = new ArrayList<>();
    /** call maps in the order of creation. */
    public final List<Map<String, Object>> calls = new ArrayList<>();
    /** device id → push id (may be null). */
    public final Map<Integer, String> devices = new LinkedHashMap<>();
    /** invited number (+digits) → text of the sponsored SMS. */
    public final Map<String, String> invitations = new LinkedHashMap<>();
    /** Events the tablet sent with events/send. */
    public final List<Map<String, Object>> receivedEvents = new ArrayList<>();
    public int subscriptionLaunches;

    final List<StandInServer.EventStream> streams = new ArrayList<>();

    Account(String msisdn, String password, String countryCode, String google) {
        this.msisdn = msisdn;
        this.password = password;
        this.countryCode = countryCode;
        this.google = google;
    }

    /** The number in API form: digits without the plus, as a Long. */
    public long apiNumber() {
        return Long.parseLong(msisdn.substring(1));
    }

    public Map<String, Object> conversation(int id) {
        for (Map<String, Object> c : conversations) {
            if (StandInServer.num(c.get("id")) == id) {
                return c;
            }
        }
        return null;
    }

    public Map<String, Object> conversation(String address) {
        for (Map<String, Object> c : conversations) {
            if (address.equals(c.get("address"))) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> messages(Map<String, Object> conversation) {
        return (List<Map<String, Object>>) conversation.get("messages");
    }

    public Map<String, Object> contactOf(String number) {
        for (Map<String, Object> c : contacts) {
            for (Object n : StandInServer.list(c.get("numbers"))) {
                if (number.equals(StandInServer.map(n).get("msisdn"))) {
                    return c;
                }
            }
        }
        return null;
    }
}
