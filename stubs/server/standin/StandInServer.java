/*
 * Part of the stand-in for the app's API server and Google's sign-in endpoints (stubs/server).
 * The HTTP wiring (/api/, /oauth/, /phone/), the seed, the shared state, the event streams and the
 * phone's side (what happens on the account's phone, for a person at the command line or a test).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StandInServer {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    public interface Handler {
        Map<String, Object> handle(Account account, Map<String, Object> request);
    }

    static final class EventStream {
        final Account account;
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        EventStream(Account account) {
            this.account = account;
        }
    }

    private static final String CLOSE = new String("close");

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Map<Integer, Map<String, Object>> groups = new LinkedHashMap<>();
    final Map<String, String> googleAccounts = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    final OAuth oauth = new OAuth(this);
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private int nextId;
    int nextDeviceId = 1;
    private boolean stopped;

    private StandInServer(int port, String seedPath) throws IOException {
        loadSeed(Files.readString(Path.of(seedPath)));
        new Api(this).register(handlers);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/api/", ex -> serve(ex, this::api));
        http.createContext("/oauth/", ex -> serve(ex, oauth::handle));
        http.createContext("/phone/", ex -> serve(ex, this::phone));
        http.start();
    }

    public static StandInServer start(int port) {
        return start(port, DEFAULT_SEED);
    }

    public static StandInServer start(int port, String seedPath) {
        try {
            return new StandInServer(port, seedPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086,
                args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("stand-in server on http://127.0.0.1:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    /**
     * Google serves its authorize, token and userinfo endpoints over HTTPS on its own hosts. Here
     * all of them sit under this single plain-HTTP loopback prefix.
     */
    public String oauthUrl() {
        return "http://127.0.0.1:" + port() + "/oauth/";
    }

    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            for (Account a : accounts.values()) {
                for (EventStream s : a.streams) {
                    s.queue.add(CLOSE);
                }
            }
            long end = System.currentTimeMillis() + 1000;
            try {
                while (accounts.values().stream().anyMatch(a -> !a.streams.isEmpty()) && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (Account a : accounts.values()) {
                a.streams.clear();
            }
        }
        http.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Replaces the handler of one API path (e.g. "subscription/get"). */
    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public synchronized Account account(String msisdn) {
        return accounts.get(msisdn);
    }

    public synchronized int openStreams(String msisdn) {
        Account a = accounts.get(msisdn);
        return a == null ? 0 : a.streams.size();
    }

    // ---- the phone's side

    public synchronized Map<String, Object> phoneReceive(String account, String from, String body) {
        Account a = need(account);
        Map<String, Object> message = addMessage(a, from, body, true, 0, new ArrayList<>());
        emit(a, "MessageReceivedEvent", "message", message);
        return message;
    }

    public synchronized void phoneConnectGoogle(String account, String email) {
        Account a = need(account);
        if (!googleAccounts.containsKey(email)) {
            throw new IllegalArgumentException("unknown Google account " + email);
        }
        connectGoogle(a, email);
    }

    public synchronized Map<String, Object> phoneCall(String account, String from) {
        Account a = need(account);
        Map<String, Object> call = newCall(from, true);
        a.calls.add(call);
        emitCall(a, call);
        return call;
    }

    public synchronized void phoneCallStatus(String account, int callId, int status) {
        Account a = need(account);
        if (status < 1 || status > 4) {
            throw new IllegalArgumentException("status must be 1..4");
        }
        for (Map<String, Object> call : a.calls) {
            if (num(call.get("id")) == callId) {
                call.put("status", status);
                if (status == 3) {
                    call.put("duration", Math.max(0, (System.currentTimeMillis() - lng(call.get("date"))) / 1000));
                } else if (status == 4) {
                    call.put("duration", 0L);
                }
                emitCall(a, call);
                return;
            }
        }
        throw new IllegalArgumentException("unknown call " + callId);
    }

    /** The password changed on the phone: the tablet's sessions and event streams end. */
    public synchronized void phoneChangePassword(String account, String password) {
        Account a = need(account);
        a.password = password;
        sessions.values().removeIf(a::equals);
        for (EventStream s : a.streams) {
            s.queue.add(CLOSE);
        }
    }

    public synchronized void phoneDeviceEvent(String account, String type, boolean initializing) {
        Account a = need(account);
        if ("DeviceInitializingEvent".equals(type)) {
            emit(a, type, "initializing", initializing);
        } else if ("DevicePushErrorEvent".equals(type)) {
            emit(a, type);
        } else {
            throw new IllegalArgumentException("unknown device event " + type);
        }
    }

    private Map<String, Object> phone(HttpExchange ex) throws IOException {
        Map<String, Object> r = body(ex);
        String account = str(r.get("account"));
        Map<String, Object> answer = Json.obj("errorCode", 0);
        synchronized (this) {
            switch (ex.getRequestURI().getPath()) {
                case "/phone/receive":
                    answer.put("message", phoneReceive(account, str(r.get("from")), str(r.get("body"))));
                    break;
                case "/phone/connect-google":
                    phoneConnectGoogle(account, str(r.get("email")));
                    break;
                case "/phone/call":
                    if (r.get("callId") != null) {
                        phoneCallStatus(account, num(r.get("callId")), num(r.get("status")));
                    } else {
                        answer.put("call", phoneCall(account, str(r.get("from"))));
                    }
                    break;
                case "/phone/password":
                    phoneChangePassword(account, str(r.get("password")));
                    break;
                case "/phone/device-event":
                    phoneDeviceEvent(account, str(r.get("type")), Boolean.TRUE.equals(r.get("initializing")));
                    break;
                default:
                    return reply(ex, 404, Json.obj("error", "not found"));
            }
            return snapshot(answer);
        }
    }

    private Account need(String msisdn) {
        Account a = accounts.get(msisdn);
        if (a == null) {
            throw new IllegalArgumentException("unknown account " + msisdn);
        }
        return a;
    }

    // ---- state helpers (called with the lock held)

    int nextId() {
        return nextId++;
    }

    String newToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    void connectGoogle(Account a, String email) {
        for (Account other : accounts.values()) {
            if (email.equals(other.google)) {
                other.google = null;
            }
        }
        a.google = email;
    }

    Map<String, Object> addMessage(Account a, String address, String body, boolean incoming, long scheduled,
                                   List<Object> attachments) {
        Map<String, Object> conversation = a.conversation(address);
        if (conversation == null) {
            conversation = Json.obj("id", nextId(), "address", address, "messages", new ArrayList<>());
            a.conversations.add(conversation);
        }
        Map<String, Object> m = Json.obj("id", nextId(), "conversationId", conversation.get("id"), "address", address,
                "body", body == null ? "" : body, "date", System.currentTimeMillis(), "incoming", incoming,
                "read", !incoming, "scheduledDate", scheduled, "attachments", attachments);
        Account.messages(conversation).add(m);
        return m;
    }

    Map<String, Object> newCall(String address, boolean incoming) {
        return Json.obj("id", nextId(), "address", address, "date", System.currentTimeMillis(), "duration", 0L,
                "status", 1, "read", !incoming, "incoming", incoming);
    }

    void emitCall(Account a, Map<String, Object> call) {
        emit(a, "CallChangedEvent", "callId", call.get("id"), "dateCall", call.get("date"), "duration", call.get("duration"),
                "address", call.get("address"), "status", call.get("status"), "read", call.get("read"),
                "incoming", call.get("incoming"), "badgeCount",
                a.calls.stream().filter(c -> num(c.get("status")) == 4 && !Boolean.TRUE.equals(c.get("read"))).count());
    }

    void emit(Account a, String type, Object... fields) {
        Map<String, Object> event = Json.obj("type", type);
        event.putAll(Json.obj(fields));
        String line = Json.write(event);
        for (EventStream s : a.streams) {
            s.queue.add(line);
        }
    }

    static final Comparator<Map<String, Object>> BY_DATE =
            Comparator.<Map<String, Object>>comparingLong(m -> lng(m.get("date"))).thenComparingInt(m -> num(m.get("id")));

    // ---- HTTP

    interface Route {
        Map<String, Object> answer(HttpExchange ex) throws IOException;
    }

    private void serve(HttpExchange ex, Route route) {
        try (ex) {
            Map<String, Object> answer;
            try {
                answer = route.answer(ex);
            } catch (IllegalArgumentException e) {
                answer = reply(ex, 400, Json.obj("error", e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = reply(ex, 500, Json.obj("error", String.valueOf(e)));
            }
            if (answer != null) {
                reply(ex, 200, answer);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private Map<String, Object> api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        if (path.equals("events")) {
            events(ex);
            return null;
        }
        Handler handler = handlers.get(path);
        if (handler == null) {
            return reply(ex, 404, Json.obj("error", "unknown path " + path));
        }
        if (!ex.getRequestMethod().equals("POST")) {
            return reply(ex, 405, Json.obj("error", "use POST"));
        }
        Map<String, Object> request = body(ex);
        synchronized (this) {
            Map<String, Object> answer = handler.handle(sessions.get(str(request.get("authToken"))), request);
            Map<String, Object> out = Json.obj("errorCode", 0);
            if (answer != null) {
                out.putAll(answer);
            }
            return snapshot(out);
        }
    }

    /** A deep copy, so that the answer can be written after the lock is released. */
    static Map<String, Object> snapshot(Map<String, Object> live) {
        return live == null ? null : map(Json.parse(Json.write(live)));
    }

    private void events(HttpExchange ex) throws IOException {
        EventStream stream;
        synchronized (this) {
            Account a = sessions.get(form(ex.getRequestURI().getRawQuery()).get("authToken"));
            if (a == null || stopped) {
                reply(ex, 401, Json.obj("errorCode", 100));
                return;
            }
            stream = new EventStream(a);
            stream.queue.add(Json.write(Json.obj("type", "ConnectedEvent")));
            a.streams.add(stream);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (String line = stream.queue.take(); line != CLOSE; line = stream.queue.take()) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the tablet went away or the server stops: drop the stream
        } finally {
            ex.close();
            synchronized (this) {
                stream.account.streams.remove(stream);
                notifyAll();
            }
        }
    }

    static Map<String, Object> reply(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
        return null;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    static Map<String, Object> body(HttpExchange ex) {
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (text.isBlank()) {
                return new LinkedHashMap<>();
            }
            Object parsed = Json.parse(text);
            if (!(parsed instanceof Map)) {
                throw new IllegalArgumentException("the body must be a JSON object");
            }
            return map(parsed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    // ---- seed

    private void loadSeed(String text) {
        Map<String, Object> seed = map(Json.parse(text));
        int max = 0;
        for (Object o : list(seed.get("googleAccounts"))) {
            googleAccounts.put(str(map(o).get("email")), str(map(o).get("name")));
        }
        for (Object o : list(seed.get("accounts"))) {
            Map<String, Object> s = map(o);
            Account a = new Account(str(s.get("msisdn")), str(s.get("password")), str(s.get("countryCode")),
                    str(s.get("google")));
            accounts.put(a.msisdn, a);
            for (Object c : list(s.get("contacts"))) {
                List<Object> numbers = new ArrayList<>();
                for (Object n : list(map(c).get("numbers"))) {
                    numbers.add(Json.obj("msisdn", str(map(n).get("msisdn")), "type", str(map(n).get("type"))));
                }
                a.contacts.add(Json.obj("id", num(map(c).get("id")), "name", str(map(c).get("name")), "numbers", numbers));
                max = Math.max(max, num(map(c).get("id")));
            }
            for (Object f : list(s.get("friends"))) {
                a.friends.add(str(f));
            }
            for (Object g : list(s.get("groups"))) {
                int id = num(map(g).get("id"));
                Map<String, Object> group = groups.computeIfAbsent(id,
                        k -> Json.obj("id", id, "name", str(map(g).get("name")), "users", new ArrayList<>()));
                for (Object u : list(map(g).get("users"))) {
                    Long n = apiNumber(u);
                    if (n != null && !list(group.get("users")).contains(n)) {
                        list(group.get("users")).add(n);
                    }
                }
                max = Math.max(max, id);
            }
            for (Object c : list(s.get("conversations"))) {
                int id = num(map(c).get("id"));
                String address = str(map(c).get("address"));
                List<Map<String, Object>> messages = new ArrayList<>();
                for (Object m : list(map(c).get("messages"))) {
                    Map<String, Object> sm = map(m);
                    messages.add(Json.obj("id", num(sm.get("id")), "conversationId", id, "address", address,
                            "body", sm.get("body") == null ? "" : str(sm.get("body")), "date", lng(sm.get("date")),
                            "incoming", Boolean.TRUE.equals(sm.get("incoming")), "read", Boolean.TRUE.equals(sm.get("read")),
                            "scheduledDate", lng(sm.get("scheduledDate")),
                            "attachments", new ArrayList<>(list(sm.get("attachments")))));
                    max = Math.max(max, num(sm.get("id")));
                }
                messages.sort(BY_DATE);
                a.conversations.add(Json.obj("id", id, "address", address, "messages", messages));
                max = Math.max(max, id);
            }
            for (Object c : list(s.get("calls"))) {
                Map<String, Object> sc = map(c);
                a.calls.add(Json.obj("id", num(sc.get("id")), "address", str(sc.get("address")), "date", lng(sc.get("date")),
                        "duration", lng(sc.get("duration")), "status", num(sc.get("status")),
                        "read", Boolean.TRUE.equals(sc.get("read")), "incoming", Boolean.TRUE.equals(sc.get("incoming"))));
                max = Math.max(max, num(sc.get("id")));
            }
        }
        nextId = max + 1;
    }

    // ---- loose typing of parsed JSON

    static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    static long lng(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static boolean validNumber(String s) {
        return s != null && s.matches("\\+[0-9]{5,15}");
    }

    /** A number in API form (JSON integer, or a string of digits with or without the plus), or null. */
    static Long apiNumber(Object o) {
        String s = o instanceof Number ? String.valueOf(((Number) o).longValue()) : o == null ? "" : o.toString();
        s = s.startsWith("+") ? s : "+" + s;
        return validNumber(s) ? Long.valueOf(s.substring(1)) : null;
    }
}
