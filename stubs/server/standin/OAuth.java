/*
 * Part of the stand-in for the app's API server and Google's sign-in endpoints (stubs/server).
 * The stand-in for Google's sign-in pages under /oauth/: authorize, token, userinfo and pictures.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers Google's sign-in flow from in-memory maps under the server's lock, with looser rules
 * than Google. Authorize redirects at once, with no sign-in page, carrying a code for the
 * login_hint account or else the first seeded one. No client_id, client secret or redirect_uri
 * match is checked at any step.
 */
final class OAuth {

    private static final long EXPIRES_IN = 3600;

    private record Grant(String email, long expires) {
    }

    private final StandInServer s;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();

    OAuth(StandInServer server) {
        this.s = server;
    }

    /** The Google account of a valid access token, or null. Call with the server's lock held. */
    String emailOf(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        return grant != null && grant.expires() > System.currentTimeMillis() ? grant.email() : null;
    }

    private String issue(String email) {
        String token = "ya29." + s.newToken();
        accessTokens.put(token, new Grant(email, System.currentTimeMillis() + EXPIRES_IN * 1000));
        return token;
    }

    Map<String, Object> handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/oauth/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (s) {
            if (path.equals("authorize")) {
                return authorize(ex);
            }
            if (path.equals("token") && ex.getRequestMethod().equals("POST")) {
                return token(ex, StandInServer.form(body));
            }
            if (path.equals("userinfo")) {
                String header = ex.getRequestHeaders().getFirst("Authorization");
                String email = header != null && header.startsWith("Bearer ") ? emailOf(header.substring(7).trim()) : null;
                if (email == null) {
                    return StandInServer.reply(ex, 401, Json.obj("error", "invalid_token"));
                }
                return Json.obj("email", email, "name", s.googleAccounts.get(email),
                        "picture", "http://127.0.0.1:" + s.port() + "/oauth/picture/" + email);
            }
            if (path.startsWith("picture/") && s.googleAccounts.containsKey(path.substring(8))) {
                String email = path.substring(8);
                StandInServer.send(ex, 200, "image/png", Images.avatar(s.googleAccounts.get(email), email));
                return null;
            }
            return StandInServer.reply(ex, 404, Json.obj("error", "not found"));
        }
    }

    private Map<String, Object> authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.form(ex.getRequestURI().getRawQuery());
        String uri = q.get("redirect_uri");
        if (uri == null || uri.isEmpty() || s.googleAccounts.isEmpty()) {
            return StandInServer.reply(ex, 400, Json.obj("error", "invalid_request"));
        }
        String email = q.get("login_hint");
        if (email == null || !s.googleAccounts.containsKey(email)) {
            email = s.googleAccounts.keySet().iterator().next();
        }
        String code = s.newToken();
        codes.put(code, email);
        String location = uri + (uri.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        if (q.get("state") != null) {
            location += "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        return null;
    }

    private Map<String, Object> token(HttpExchange ex, Map<String, String> f) throws IOException {
        String grantType = String.valueOf(f.get("grant_type"));
        String email;
        switch (grantType) {
            case "authorization_code":
                email = f.get("code") == null ? null : codes.remove(f.get("code"));
                if (email != null) {
                    String refresh = s.newToken();
                    refreshTokens.put(refresh, email);
                    return Json.obj("access_token", issue(email), "refresh_token", refresh, "expires_in", EXPIRES_IN);
                }
                break;
            case "refresh_token":
                email = f.get("refresh_token") == null ? null : refreshTokens.get(f.get("refresh_token"));
                break;
            // device_account is not a grant type Google accepts, and Google answers
            // unsupported_grant_type for it. Here it issues an access token for any seeded Google
            // account named in the form.
            case "device_account":
                email = s.googleAccounts.containsKey(f.get("account")) ? f.get("account") : null;
                break;
            default:
                return StandInServer.reply(ex, 400, Json.obj("error", "unsupported_grant_type"));
        }
        if (email == null) {
            return StandInServer.reply(ex, 400, Json.obj("error", "invalid_grant"));
        }
        return Json.obj("access_token", issue(email), "expires_in", EXPIRES_IN);
    }
}
