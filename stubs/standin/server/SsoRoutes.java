/*
 * Stand-in (not the real service): a plain sign-in server in place of the SSO/OAuth2 server the app talks to
 * (SsoService, LoginHelper). Users and their passwords come from stubs/standin/data/users.json; a wrong
 * password is refused, access tokens expire (accessLifeMillis) and are renewed with the refresh token.
 * It also hands out the login ticket and the login cookies web pages use, and takes the QR-code login of a
 * desktop (create, confirm, cancel).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SsoRoutes {
    /** Life of an access token; a test may shorten it. */
    public static volatile long accessLifeMillis = 2 * 3600 * 1000L;

    /** The users of users.json by userId (state "users"), shared with the other areas. */
    public static Map<String, JSONObject> users(StandInServer server) {
        synchronized (server) {
            Map<String, JSONObject> users = server.state("users", new LinkedHashMap<String, JSONObject>());
            if (users.isEmpty()) {
                try {
                    JSONArray list = new JSONObject(StandInServer.readData("users.json")).getJSONArray("users");
                    long now = System.currentTimeMillis();
                    for (int i = 0; i < list.length(); i++)
                        users.put(list.getJSONObject(i).getString("userId"), list.getJSONObject(i).put("lastUpdatedDate", now));
                } catch (Exception e) {
                    throw new IllegalStateException("users.json", e);
                }
            }
            return users;
        }
    }

    public static JSONObject userByLoginId(StandInServer server, String loginId) {
        for (JSONObject user : users(server).values())
            if (user.optString("loginId").equalsIgnoreCase(loginId))
                return user;
        return null;
    }

    /** Refresh token -> userId. */
    static Map<String, String> refreshTokens(StandInServer server) {
        return server.state("sso.refresh", new java.util.concurrent.ConcurrentHashMap<String, String>());
    }

    public static void register(final StandInServer server) {
        server.route("POST", "/sso/oauth2/token", ex -> {
            String grant = ex.form("grant_type");
            String userId = null;
            if ("password".equals(grant)) {
                if ("sm2".equals(ex.form("encrypt_type"))) {
                    // the app encrypts with the real server's SM2 key, which this stand-in does not hold
                    refuse(ex, "invalid_request", "SM2-encrypted passwords cannot be read by this server");
                    return;
                }
                JSONObject user = userByLoginId(server, ex.form("username"));
                if (user == null || !user.optString("password").equals(ex.form("password"))) {
                    refuse(ex, "invalid_grant", "Wrong user name or password");
                    return;
                }
                userId = user.getString("userId");
            } else if ("refresh_token".equals(grant)) {
                String refresh = ex.form("refresh_token");
                userId = refresh == null ? null : refreshTokens(server).remove(refresh);
                if (userId == null) {
                    refuse(ex, "invalid_grant", "The refresh token is not valid");
                    return;
                }
            } else if ("parent_access_token".equals(grant)) {
                userId = server.userOfToken(ex.form("access_token"));
                if (userId == null) {
                    refuse(ex, "invalid_token", "The access token is not valid");
                    return;
                }
            } else {
                ex.json(400, new JSONObject().put("error", "unsupported_grant_type").put("error_description", "grant_type " + grant));
                return;
            }
            String refresh = UUID.randomUUID().toString().replace("-", "");
            refreshTokens(server).put(refresh, userId);
            ex.json(200, new JSONObject().put("access_token", server.issueToken(userId, accessLifeMillis))
                    .put("refresh_token", refresh).put("token_type", "bearer").put("expires_in", accessLifeMillis / 1000));
        });
        // the login ticket that the QR-code login and web pages hand on
        server.route("GET", "/sso/oauth2/logintoken", ex -> {
            String userId = server.userOfToken(ex.query("access_token"));
            if (userId == null) {
                refuse(ex, "invalid_token", "The access token is not valid");
                return;
            }
            String ticket = UUID.randomUUID().toString().replace("-", "");
            loginTickets(server).put(ticket, userId);
            ex.json(200, new JSONObject().put("login_token", ticket));
        });
        server.route("GET", "/sso/oauth2/authzcode", ex -> {
            if (ex.user() == null) {
                refuse(ex, "invalid_token", "The access token is not valid");
                return;
            }
            ex.json(200, new JSONObject().put("code", UUID.randomUUID().toString().replace("-", "")));
        });
        // the session cookies of web pages (LoginCookiesManager)
        server.route("GET", "/sso/oauth2/authorize", ex -> {
            String userId = server.userOfToken(ex.query("access_token"));
            if (userId == null) {
                refuse(ex, "invalid_token", "The access token is not valid");
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            server.state("sso.sessions", new java.util.concurrent.ConcurrentHashMap<String, String>()).put(session, userId);
            JSONObject cookie = new JSONObject().put("name", "SSO_SESSION").put("value", session)
                    .put("domain", "127.0.0.1").put("path", "/").put("expiresIn", 3600);
            ex.json(200, new JSONObject().put("tokens", new JSONArray().put(cookie)));
        });
        // QR-code login of a desktop: the phone registers the scanned key with its login ticket, then confirms or cancels
        server.route("POST", "/sso/qrcode/(create|confirm|cancel)", ex -> {
            Map<String, JSONObject> codes = qrCodes(server);
            String key = ex.form("key");
            if (key == null || key.isEmpty()) {
                ex.json(400, new JSONObject().put("error", "No QR code key"));
                return;
            }
            if ("create".equals(ex.group(1))) {
                String userId = ex.form("loginTicket") == null ? null : loginTickets(server).remove(ex.form("loginTicket"));
                if (userId == null) {
                    ex.json(400, new JSONObject().put("error", "The login ticket is not valid"));
                    return;
                }
                String nonce = UUID.randomUUID().toString().replace("-", "");
                codes.put(key, new JSONObject().put("userId", userId).put("nonce", nonce).put("status", "0"));
                ex.json(200, new JSONObject().put("status", "0").put("nonce", nonce));
                return;
            }
            JSONObject code = codes.get(key);
            if (code == null || !code.getString("nonce").equals(ex.form("nonce")) || !"0".equals(code.getString("status"))) {
                ex.json(400, new JSONObject().put("error", "The QR code has expired"));
                return;
            }
            String status = "confirm".equals(ex.group(1)) ? "1" : "10";
            code.put("status", status);
            ex.json(200, new JSONObject().put("status", status));
        });
    }

    /** QR-code key -> {userId, nonce, status ("0" scanned, "1" confirmed, "10" cancelled)}. */
    public static Map<String, JSONObject> qrCodes(StandInServer server) {
        return server.state("sso.qrcodes", new java.util.concurrent.ConcurrentHashMap<String, JSONObject>());
    }

    static Map<String, String> loginTickets(StandInServer server) {
        return server.state("sso.tickets", new java.util.concurrent.ConcurrentHashMap<String, String>());
    }

    static void refuse(StandInServer.Exchange ex, String error, String description) throws Exception {
        ex.json(401, new JSONObject().put("error", error).put("error_description", description));
    }
}
