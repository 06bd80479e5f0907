/*
 * Part of the stand-in for the app's API server and Google's sign-in endpoints (stubs/server).
 * The handlers of the API calls (POST /api/<path>); they run with the server's lock held.
 */
package standin;

import static standin.StandInServer.apiNumber;
import static standin.StandInServer.list;
import static standin.StandInServer.lng;
import static standin.StandInServer.map;
import static standin.StandInServer.num;
import static standin.StandInServer.str;
import static standin.StandInServer.validNumber;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Api {

    private final StandInServer s;

    Api(StandInServer server) {
        this.s = server;
    }

    void register(Map<String, StandInServer.Handler> h) {
        h.put("user/login", this::login);
        h.put("user/login/google", this::loginGoogle);
        h.put("user/connect/google", auth(this::connectGoogle));
        h.put("subscription/get", auth((a, r) -> Json.obj("status", 0, "expiryDate", 0L, "credit", 0)));
        h.put("subscription/launch", auth(this::subscriptionLaunch));
        h.put("device/get", auth(this::deviceGet));
        h.put("device/update", auth(this::deviceUpdate));
        h.put("contacts/get", auth((a, r) -> Json.obj("contacts", a.contacts)));
        h.put("contact/avatar", auth(this::avatar));
        h.put("friends/get", auth((a, r) -> Json.obj("friends", a.friends)));
        h.put("groups/get", auth(this::groupsGet));
        h.put("group/users", auth(this::groupUsers));
        h.put("group/add", auth(this::groupAdd));
        h.put("group/leave", auth(this::groupLeave));
        h.put("group/rename", auth(this::groupRename));
        h.put("conversations/get", auth(this::conversationsGet));
        h.put("conversations/delete", auth(this::conversationsDelete));
        h.put("conversation/read", auth(this::conversationRead));
        h.put("messages/get", auth(this::messagesGet));
        h.put("message/send", auth(this::messageSend));
        h.put("search", auth(this::search));
        h.put("calls/place", auth(this::callsPlace));
        h.put("calls/get", auth(this::callsGet));
        h.put("calls/read", auth(this::callsRead));
        h.put("sms/sponsored", auth(this::sponsoredSms));
        h.put("events/send", auth(this::eventsSend));
    }

    private static StandInServer.Handler auth(StandInServer.Handler handler) {
        return (a, r) -> a == null ? error(100) : handler.handle(a, r);
    }

    private static Map<String, Object> error(int code) {
        return Json.obj("errorCode", code);
    }

    // ---- user

    private Map<String, Object> login(Account unused, Map<String, Object> r) {
        Account a = s.accounts.get(str(r.get("msisdn")));
        if (a == null) {
            return error(107);
        }
        return a.password.equals(str(r.get("password"))) ? session(a) : error(101);
    }

    private Map<String, Object> loginGoogle(Account unused, Map<String, Object> r) {
        String email = s.oauth.emailOf(str(r.get("accessToken")));
        if (email == null) {
            return error(101);
        }
        for (Account a : s.accounts.values()) {
            if (email.equals(a.google)) {
                return session(a);
            }
        }
        return error(1101);
    }

    private Map<String, Object> session(Account a) {
        String token = s.newToken();
        s.sessions.put(token, a);
        return Json.obj("errorCode", 0, "authToken", token, "msisdn", a.msisdn, "countryCode", a.countryCode);
    }

    private Map<String, Object> connectGoogle(Account a, Map<String, Object> r) {
        String email = s.oauth.emailOf(str(r.get("accessToken")));
        if (email == null) {
            return error(101);
        }
        s.connectGoogle(a, email);
        return Json.obj();
    }

    private Map<String, Object> subscriptionLaunch(Account a, Map<String, Object> r) {
        a.subscriptionLaunches++;
        return Json.obj();
    }

    // ---- devices

    private Map<String, Object> deviceGet(Account a, Map<String, Object> r) {
        int id = s.nextDeviceId++;
        a.devices.put(id, str(r.get("pushId")));
        s.emit(a, "DeviceInitializingEvent", "initializing", true);
        return Json.obj("deviceId", id);
    }

    private Map<String, Object> deviceUpdate(Account a, Map<String, Object> r) {
        int id = num(r.get("deviceId"));
        if (!a.devices.containsKey(id)) {
            return error(107);
        }
        a.devices.put(id, str(r.get("pushId")));
        return Json.obj();
    }

    // ---- contacts and groups

    private Map<String, Object> avatar(Account a, Map<String, Object> r) {
        String number = str(r.get("msisdn"));
        Map<String, Object> contact = number == null ? null : a.contactOf(number);
        if (contact == null) {
            return error(107);
        }
        byte[] png = Images.avatar(str(contact.get("name")), number);
        return Json.obj("image", Base64.getEncoder().encodeToString(png));
    }

    private boolean member(Map<String, Object> group, Account a) {
        return list(group.get("users")).contains(a.apiNumber());
    }

    private Map<String, Object> groupOf(Account a, Object id) {
        Map<String, Object> group = s.groups.get(num(id));
        return group != null && member(group, a) ? group : null;
    }

    private void groupsChanged(Account a, Map<String, Object> group) {
        for (Account other : s.accounts.values()) {
            if (other == a || member(group, other)) {
                s.emit(other, "GroupsChangedEvent");
            }
        }
    }

    private Map<String, Object> groupsGet(Account a, Map<String, Object> r) {
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> group : s.groups.values()) {
            if (member(group, a)) {
                groups.add(group);
            }
        }
        return Json.obj("groups", groups);
    }

    private Map<String, Object> groupUsers(Account a, Map<String, Object> r) {
        Map<String, Object> group = groupOf(a, r.get("groupId"));
        return group == null ? error(1000) : Json.obj("group", group);
    }

    private Map<String, Object> groupAdd(Account a, Map<String, Object> r) {
        Map<String, Object> group = groupOf(a, r.get("groupId"));
        if (group == null) {
            return error(1000);
        }
        List<Long> numbers = new ArrayList<>();
        for (Object o : list(r.get("msisdns"))) {
            Long n = apiNumber(o);
            if (n == null) {
                return error(500);
            }
            numbers.add(n);
        }
        List<Object> users = list(group.get("users"));
        for (Long n : numbers) {
            if (!users.contains(n)) {
                users.add(n);
            }
        }
        groupsChanged(a, group);
        return Json.obj("group", group);
    }

    private Map<String, Object> groupLeave(Account a, Map<String, Object> r) {
        List<Object> codes = new ArrayList<>();
        boolean deleted = false;
        for (Object id : list(r.get("groupIds"))) {
            Map<String, Object> group = groupOf(a, id);
            if (group == null) {
                codes.add(1000);
                continue;
            }
            list(group.get("users")).remove(Long.valueOf(a.apiNumber()));
            codes.add(0);
            groupsChanged(a, group);
            if (Boolean.TRUE.equals(r.get("deleteConversation"))) {
                deleted |= a.conversations.remove(a.conversation("group:" + num(id)));
            }
        }
        if (deleted) {
            s.emit(a, "ConversationsChangedEvent");
        }
        return Json.obj("errorCodes", codes);
    }

    private Map<String, Object> groupRename(Account a, Map<String, Object> r) {
        Map<String, Object> group = groupOf(a, r.get("groupId"));
        if (group == null) {
            return error(1000);
        }
        String name = r.get("name") == null ? "" : str(r.get("name")).trim();
        if (name.length() < 2) {
            return error(102);
        }
        group.put("name", name);
        groupsChanged(a, group);
        return Json.obj("group", group);
    }

    // ---- conversations and messages

    private static List<Map<String, Object>> sortedMessages(Map<String, Object> conversation) {
        List<Map<String, Object>> messages = new ArrayList<>(Account.messages(conversation));
        messages.sort(StandInServer.BY_DATE);
        return messages;
    }

    private static long lastDate(Map<String, Object> conversation) {
        long last = 0;
        for (Map<String, Object> m : Account.messages(conversation)) {
            last = Math.max(last, lng(m.get("date")));
        }
        return last;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> conversations) {
        List<Map<String, Object>> sorted = new ArrayList<>(conversations);
        sorted.sort((x, y) -> lastDate(x) != lastDate(y) ? Long.compare(lastDate(y), lastDate(x))
                : Integer.compare(num(y.get("id")), num(x.get("id"))));
        return sorted;
    }

    private Map<String, Object> conversationsGet(Account a, Map<String, Object> r) {
        List<Object> answer = new ArrayList<>();
        for (Map<String, Object> c : newestFirst(a.conversations)) {
            List<Map<String, Object>> messages = sortedMessages(c);
            Map<String, Object> last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            int unread = 0;
            for (Map<String, Object> m : messages) {
                if (Boolean.TRUE.equals(m.get("incoming")) && !Boolean.TRUE.equals(m.get("read"))) {
                    unread++;
                }
            }
            answer.add(Json.obj("id", c.get("id"), "address", c.get("address"),
                    "snippet", last == null ? "" : last.get("body"), "date", last == null ? 0L : last.get("date"),
                    "unread", unread));
        }
        return Json.obj("conversations", answer);
    }

    private Map<String, Object> conversationsDelete(Account a, Map<String, Object> r) {
        Set<Integer> ids = new HashSet<>();
        for (Object id : list(r.get("conversationIds"))) {
            ids.add(num(id));
        }
        a.conversations.removeIf(c -> ids.contains(num(c.get("id"))));
        s.emit(a, "ConversationsChangedEvent");
        return Json.obj();
    }

    private Map<String, Object> conversationRead(Account a, Map<String, Object> r) {
        Map<String, Object> c = a.conversation(num(r.get("conversationId")));
        if (c == null) {
            return error(107);
        }
        for (Map<String, Object> m : Account.messages(c)) {
            if (Boolean.TRUE.equals(m.get("incoming"))) {
                m.put("read", true);
            }
        }
        s.emit(a, "ConversationsChangedEvent");
        return Json.obj();
    }

    private Map<String, Object> messagesGet(Account a, Map<String, Object> r) {
        Map<String, Object> c = a.conversation(num(r.get("conversationId")));
        return c == null ? error(107) : Json.obj("messages", sortedMessages(c));
    }

    private boolean validAddress(Account a, String address) {
        if (address == null) {
            return false;
        }
        if (validNumber(address) || address.equals("echo")) {
            return true;
        }
        if (address.startsWith("group:")) {
            return address.substring(6).matches("[0-9]{1,9}") && groupOf(a, Integer.parseInt(address.substring(6))) != null;
        }
        String[] parts = address.split(";", -1);
        if (parts.length < 2) {
            return false;
        }
        for (String part : parts) {
            if (!validNumber(part)) {
                return false;
            }
        }
        return true;
    }

    private Map<String, Object> messageSend(Account a, Map<String, Object> r) {
        String address = str(r.get("address"));
        if (!validAddress(a, address)) {
            return error(500);
        }
        String body = str(r.get("body"));
        Map<String, Object> m = s.addMessage(a, address, body, false, lng(r.get("scheduledDate")), attachments(r));
        s.emit(a, "MessageSentEvent", "message", m);
        if (address.equals("echo")) {
            Map<String, Object> echo = s.addMessage(a, address, body, true, 0, attachments(r));
            s.emit(a, "MessageReceivedEvent", "message", echo);
        }
        return Json.obj("message", m, "conversationId", m.get("conversationId"));
    }

    private static List<Object> attachments(Map<String, Object> r) {
        List<Object> attachments = new ArrayList<>();
        for (Object o : list(r.get("attachments"))) {
            Map<String, Object> at = map(o);
            attachments.add(Json.obj("name", str(at.get("name")), "mimeType", str(at.get("mimeType")),
                    "data", str(at.get("data"))));
        }
        return attachments;
    }

    private Map<String, Object> search(Account a, Map<String, Object> r) {
        String query = r.get("query") == null ? "" : str(r.get("query")).toLowerCase(Locale.ROOT);
        List<Object> results = new ArrayList<>();
        if (query.isEmpty()) {
            return Json.obj("results", results);
        }
        for (Map<String, Object> c : newestFirst(a.conversations)) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> m : sortedMessages(c)) {
                if (str(m.get("body")).toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(m);
                }
            }
            if (!found.isEmpty()) {
                results.add(Json.obj("address", c.get("address"), "messages", found));
            }
        }
        return Json.obj("results", results);
    }

    // ---- calls, invitations, events

    private Map<String, Object> callsPlace(Account a, Map<String, Object> r) {
        String number = str(r.get("msisdn"));
        if (!validNumber(number)) {
            return error(500);
        }
        Map<String, Object> call = s.newCall(number, false);
        a.calls.add(call);
        s.emitCall(a, call);
        return Json.obj("call", call);
    }

    private Map<String, Object> callsGet(Account a, Map<String, Object> r) {
        List<Map<String, Object>> calls = new ArrayList<>(a.calls);
        calls.sort(StandInServer.BY_DATE.reversed());
        return Json.obj("calls", calls);
    }

    private Map<String, Object> callsRead(Account a, Map<String, Object> r) {
        for (Map<String, Object> call : a.calls) {
            call.put("read", true);
        }
        s.emit(a, "CallsReadEvent");
        return Json.obj();
    }

    private Map<String, Object> sponsoredSms(Account a, Map<String, Object> r) {
        Long n = apiNumber(r.get("msisdn"));
        if (n == null) {
            return error(500);
        }
        String number = "+" + n;
        if (a.invitations.containsKey(number)) {
            return error(204);
        }
        a.invitations.put(number, str(r.get("text")));
        return Json.obj();
    }

    private Map<String, Object> eventsSend(Account a, Map<String, Object> r) {
        if (!(r.get("event") instanceof Map)) {
            return error(500);
        }
        a.receivedEvents.add(map(r.get("event")));
        return Json.obj();
    }
}
