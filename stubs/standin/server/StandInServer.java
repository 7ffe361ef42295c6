/*
 * Stand-in backend (not part of the app): the servers the app talks to (server config, SSO, UAM, blog, disk, file
 * store, to-do, ...) cannot be had, so this one small HTTP server on loopback answers the calls the app makes, with
 * real state kept in memory. Each area registers its routes from a class of its own in this package (ROUTES); a
 * class that is not there is skipped. Started by the tests and by the README's start command; main() runs it alone.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    /** The route classes, one per area; each has {@code public static void register(StandInServer server)}. */
    static final String[] ROUTES = {"ConfigRoutes", "SsoRoutes", "UamRoutes", "ContactRoutes", "MessageRoutes",
            "MailRoutes", "DiskRoutes", "StoreRoutes", "TodoRoutes", "BlogRoutes", "AppRoutes", "SpecialRoutes",
            "IslabRoutes", "SettingRoutes", "SoapRoutes", "SignInRoutes"};

    public interface Handler {
        void handle(Exchange exchange) throws Exception;
    }

    static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private static StandInServer running;

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<Route>();
    /** Access token -> [userId, expiry in ms]. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<String, Object[]>();
    /** Shared state of the areas, by name. */
    private final Map<String, Object> state = new ConcurrentHashMap<String, Object>();
    /** Where the TCP message server listens ("host:port"), when one runs. */
    public String tcpAddress = "";

    /** The running server, started on a free loopback port the first time. */
    public static synchronized StandInServer get() {
        if (running == null)
            running = start(0);
        return running;
    }

    public static synchronized StandInServer start(int port) {
        try {
            StandInServer server = new StandInServer(port);
            for (String name : ROUTES) {
                Class<?> cls;
                try {
                    cls = Class.forName("standin.server." + name);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                cls.getMethod("register", StandInServer.class).invoke(null, server);
            }
            server.http.start();
            running = server;
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at " + server.url() + " tcp " + server.tcpAddress);
    }

    StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::dispatch);
    }

    /** http://127.0.0.1:port/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        synchronized (StandInServer.class) {
            if (running == this)
                running = null;
        }
    }

    /** Adds a route; pathRegex is matched against the whole path (without the query), groups go to the exchange. */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T state(String name, T initial) {
        Object value = state.get(name);
        if (value == null) {
            state.put(name, initial);
            value = initial;
        }
        return (T) value;
    }

    public String issueToken(String userId, long lifeMillis) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[]{userId, System.currentTimeMillis() + lifeMillis});
        return token;
    }

    /** The user an access token stands for, or null when it is unknown or expired. */
    public String userOfToken(String token) {
        Object[] entry = token == null ? null : tokens.get(token);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis())
            return null;
        return (String) entry[0];
    }

    public void revokeToken(String token) {
        if (token != null)
            tokens.remove(token);
    }

    /** A data file of stubs/standin/data (the folder can be moved with -Dstandin.data=...). */
    public static String readData(String name) throws IOException {
        File file = new File(System.getProperty("standin.data", "stubs/standin/data"), name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void dispatch(HttpExchange raw) throws IOException {
        try {
            String path = raw.getRequestURI().getRawPath();
            for (Route route : routes) {
                if (!route.method.equals("*") && !route.method.equalsIgnoreCase(raw.getRequestMethod()))
                    continue;
                Matcher matcher = route.path.matcher(path);
                if (matcher.matches()) {
                    route.handler.handle(new Exchange(this, raw, matcher));
                    return;
                }
            }
            new Exchange(this, raw, null).json(404, new JSONObject().put("error", "no route " + raw.getRequestMethod() + " " + path));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new Exchange(this, raw, null).json(500, new JSONObject().put("error", String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            raw.close();
        }
    }

    /** One request: its parameters and body, and the answer. */
    public static class Exchange {
        public final StandInServer server;
        public final HttpExchange raw;
        private final Matcher matcher;
        private byte[] body;
        private Map<String, String> query;
        private Map<String, String> form;

        Exchange(StandInServer server, HttpExchange raw, Matcher matcher) {
            this.server = server;
            this.raw = raw;
            this.matcher = matcher;
        }

        public String method() {
            return raw.getRequestMethod();
        }

        public String group(int i) {
            return matcher.group(i);
        }

        public String header(String name) {
            return raw.getRequestHeaders().getFirst(name);
        }

        public String query(String name) {
            if (query == null)
                query = parse(raw.getRequestURI().getRawQuery());
            return query.get(name);
        }

        /** A field of a form-encoded body, or of the query. */
        public String form(String name) throws IOException {
            if (form == null)
                form = parse(new String(body(), StandardCharsets.UTF_8));
            String value = form.get(name);
            return value != null ? value : query(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                InputStream in = raw.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                body = out.toByteArray();
            }
            return body;
        }

        public JSONObject jsonBody() throws Exception {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        /** The bearer access token of the request ("Authorization: Bearer <token>", or ?access_token=). */
        public String token() {
            String auth = header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7))
                return auth.substring("Bearer ".length()).trim();
            return query("access_token");
        }

        /** The signed-in user, or null. */
        public String user() {
            return server.userOfToken(token());
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            raw.getResponseHeaders().set("Content-Type", contentType);
            raw.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                OutputStream out = raw.getResponseBody();
                out.write(data);
                out.close();
            }
        }

        /** Answers a JSONObject, JSONArray, Map, List or a plain value as JSON. */
        public void json(int status, Object value) throws IOException {
            String text = value instanceof JSONObject || value instanceof JSONArray ? value.toString()
                    : value instanceof Map ? new JSONObject((Map<?, ?>) value).toString()
                    : value instanceof List ? new JSONArray((List<?>) value).toString()
                    : JSONObject.quote(String.valueOf(value));
            send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** The legacy envelope {s, m, r}. */
        public void dataResult(boolean ok, String message, Object result) throws Exception {
            json(200, new JSONObject().put("s", ok ? 1 : 0).put("m", message == null ? "" : message).put("r", result == null ? JSONObject.NULL : result));
        }

        /** The newer envelope {code, success, message, data, total}. */
        public void dataResult2(int code, String message, Object data, int total) throws Exception {
            json(200, new JSONObject().put("code", code).put("success", code == 200).put("message", message == null ? "" : message)
                    .put("data", data == null ? JSONObject.NULL : data).put("total", total));
        }

        private static Map<String, String> parse(String text) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            if (text == null || text.isEmpty())
                return map;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception ignored) {
                }
            }
            return map;
        }
    }
}
