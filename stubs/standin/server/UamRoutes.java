/*
 * Stand-in (not the real service): the UAM calls of sign-in and the account, in place of the UAM server
 * (HttpRequestClient's odata calls, UamApiService, AuthService): the signed-in user, the devices bound to a
 * user (status, bind, unbind, list), changing a password and the password-reset mail (the enterprise is
 * ContactRoutes'), the face check of the app lock (FaceAuthenticationService): a plain likeness of the photo
 * to the face enrolled for the user, no face recognition; and the interaction nodes of the unified search
 * (interaction-nodes.json); and the upload of files (/uam/ui/upload, e.g. a service account's photo), kept in memory.
 * Users come from users.json (SsoRoutes.users); devices, mails, passwords and enrolled faces are kept in memory.
 * The odata $query path is shared: each area puts its query names into the map of state "odata.queries"
 * (AppRoutes.ODATA_QUERIES).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class UamRoutes {
    /** Device states as the app reads them (LoginThread.bindDeviceStatus). */
    public static final int DEVICE_UNBOUND = 0, DEVICE_OK = 1, DEVICE_FORBIDDEN = 3, DEVICE_LOST = 4, DEVICE_TOO_MANY = 5;
    /** Devices one user may have bound. */
    public static final int MAX_DEVICES = 3;

    /** Registers the answer to "odata/$query?q=<name>" (the path is shared by several areas). */
    public static void query(StandInServer server, String name, StandInServer.Handler handler) {
        queries(server).put(name, handler);
    }

    static Map<String, StandInServer.Handler> queries(StandInServer server) {
        return server.state("odata.queries", new ConcurrentHashMap<String, StandInServer.Handler>());
    }

    /** userId -> (deviceId -> {id, userId, userName, deviceId, deviceType, bindDate, status}). */
    public static Map<String, JSONObject> devices(StandInServer server, String userId) {
        Map<String, Map<String, JSONObject>> all = server.state("uam.devices", new ConcurrentHashMap<String, Map<String, JSONObject>>());
        synchronized (all) {
            Map<String, JSONObject> own = all.get(userId);
            if (own == null)
                all.put(userId, own = new LinkedHashMap<String, JSONObject>());
            return own;
        }
    }

    /** The mails the server sent: {to, subject, text}. */
    public static List<JSONObject> mails(StandInServer server) {
        return server.state("uam.mails", java.util.Collections.synchronizedList(new ArrayList<JSONObject>()));
    }

    /** userId -> the photo (JPEG or PNG) of the face enrolled for the user (by an administrator: no app call). */
    public static Map<String, byte[]> faces(StandInServer server) {
        return server.state("uam.faces", new ConcurrentHashMap<String, byte[]>());
    }

    /** Mean grey difference (0 to 255) under which a photo counts as the enrolled face. */
    static final int FACE_LIKENESS = 24;

    public static void register(final StandInServer server) {
        // files sent through HttpRequestClient.uploadFile (a multipart "file"), handed back at getFileUrl's address
        // (both join UAM_URL, which ends with "/", and "/ui/upload")
        final Map<String, byte[]> files = server.state("uam.files", new ConcurrentHashMap<String, byte[]>());
        server.route("POST", "/uam/+ui/upload", ex -> {
            Map<String, byte[]> parts = new HashMap<String, byte[]>();
            SpecialRoutes.multipart(ex, parts, new HashMap<String, String>());
            if (!parts.containsKey("file")) {
                ex.json(400, new JSONObject().put("success", false).put("msg", "no file"));
                return;
            }
            String path = "upload/" + UUID.randomUUID();
            files.put(path, parts.get("file"));
            ex.json(200, new JSONObject().put("success", true).put("filePath", path));
        });
        server.route("GET", "/uam/+ui/upload", ex -> {
            byte[] data = ex.query("filepath") == null ? null : files.get(ex.query("filepath"));
            if (data == null)
                ex.json(404, new JSONObject().put("success", false).put("msg", "no such file"));
            else
                ex.send(200, "application/octet-stream", data);
        });
        server.route("GET", "/uam/odata/(?:\\$|%24)query", ex -> {
            StandInServer.Handler handler = queries(server).get(String.valueOf(ex.query("q")));
            if (handler == null)
                ex.json(404, new JSONObject().put("error", "no query " + ex.query("q")));
            else
                handler.handle(ex);
        });
        query(server, "getContextUser", ex -> {
            JSONObject user = signedIn(ex);
            if (user == null)
                return;
            user = publicUser(user);
            ex.json(200, new JSONObject().put("d", new JSONObject().put("results", new JSONArray().put(user)).put("__count", 1)));
        });

        // devices
        server.route("GET", "/uam/api/v1/devices/([^/]+)/status", ex -> {
            JSONObject user = signedIn(ex);
            if (user != null)
                ex.dataResult2(200, "", new JSONObject().put("status", deviceStatus(server, user, ex.group(1))), 0);
        });
        server.route("GET", "/uam/odata/getDeviceStatus", ex -> {
            JSONObject user = signedIn(ex);
            if (user != null)
                d(ex, "getDeviceStatus", String.valueOf(deviceStatus(server, user, ex.query("deviceId"))));
        });
        server.route("GET", "/uam/odata/bindDevice", ex -> {
            JSONObject user = signedIn(ex);
            if (user != null)
                d(ex, "bindDevice", bind(server, user, ex.query("deviceId"), ex.query("deviceType")) != null);
        });
        server.route("POST", "/uam/odata/bindDeviceWithStatus", ex -> {
            JSONObject user = signedIn(ex);
            if (user == null)
                return;
            JSONObject body = ex.jsonBody();
            boolean first = devices(server, user.getString("userId")).isEmpty() && !user.optBoolean("hasLoggedIn");
            JSONObject device = bind(server, user, body.optString("deviceId"), body.optString("deviceType"));
            JSONObject result = new JSONObject().put("s", device != null ? 1 : 0)
                    .put("m", device != null ? "" : "This device may not be bound").put("r", first ? "firstLogin" : "");
            user.put("hasLoggedIn", true);
            d(ex, "bindDeviceWithStatus", result.toString());
        });
        server.route("GET", "/uam/odata/unbindDevice", ex -> {
            JSONObject user = signedIn(ex);
            if (user != null)
                d(ex, "unbindDevice", devices(server, user.getString("userId")).remove(ex.query("deviceId")) != null);
        });
        server.route("GET", "/uam/odata/listDevice", ex -> {
            JSONObject user = signedIn(ex);
            if (user == null)
                return;
            JSONArray list = new JSONArray();
            for (JSONObject device : devices(server, user.getString("userId")).values())
                if (ex.query("status") == null || ex.query("status").equals(device.optString("status")))
                    list.put(device);
            d(ex, "listDevice", list.toString());
        });

        // passwords
        server.route("POST", "/uam/odata/resetpassword", ex -> {
            JSONObject user = signedIn(ex);
            if (user == null)
                return;
            JSONObject body = ex.jsonBody();
            if (!user.optString("password").equals(body.optString("oldPassword")))
                d(ex, "error", "The old password is wrong");
            else if (body.optString("newPassword").length() < 6)
                d(ex, "error", "The new password needs at least 6 characters");
            else {
                user.put("password", body.getString("newPassword"));
                d(ex, "resetpassword", true);
            }
        });
        // face check of the app lock: the photo (multipart "image") against the face enrolled for the user
        server.route("POST", "/uam/api/v1/face/verify", ex -> {
            JSONObject user = signedIn(ex);
            if (user == null)
                return;
            Map<String, byte[]> parts = new HashMap<String, byte[]>();
            SpecialRoutes.multipart(ex, parts, new HashMap<String, String>());
            byte[] enrolled = faces(server).get(user.getString("userId"));
            int[] photo = parts.containsKey("image") ? grey(parts.get("image")) : null;
            if (enrolled == null)
                ex.dataResult2(404, "No face is enrolled for this user", null, 0);
            else if (photo == null)
                ex.dataResult2(400, "The photo cannot be read", null, 0);
            else
                ex.dataResult2(200, "", difference(grey(enrolled), photo) < FACE_LIKENESS, 0);
        });

        // the servers of the interconnected enterprises (CommonServiceApi.syncInteractionNodes)
        server.route("GET", "/uam/api/interaction/nodes", ex -> {
            if (signedIn(ex) != null)
                ex.dataResult(true, "", new JSONObject(StandInServer.readData("interaction-nodes.json")).getJSONArray("nodes"));
        });

        // forgot password: a new password is mailed to the account's address
        server.route("POST", "/uam/auth/resetPwdByEmail", ex -> {
            JSONObject user = SsoRoutes.userByLoginId(server, ex.form("loginId"));
            if (user == null || !user.optString("email").equalsIgnoreCase(ex.form("email"))) {
                // a refusal is an HTTP error: ForgetPwdActivity takes every answer it can read as sent
                ex.json(400, new JSONObject().put("s", 0).put("m", "The user name and e-mail address do not match"));
                return;
            }
            String password = UUID.randomUUID().toString().substring(0, 8);
            user.put("password", password);
            mails(server).add(new JSONObject().put("to", user.getString("email")).put("subject", "Password reset")
                    .put("text", "Your new password is " + password));
            ex.dataResult(true, "A new password was sent to " + user.getString("email"), null);
        });
    }

    /** The picture as 16 x 16 grey levels (the mean of each block), or null when it cannot be read. */
    static int[] grey(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null)
            return null;
        int n = 16, w = image.getWidth(), h = image.getHeight();
        long[] sum = new long[n * n];
        int[] count = new int[n * n];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y), i = (y * n / h) * n + x * n / w;
                sum[i] += (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
                count[i]++;
            }
        int[] grey = new int[n * n];
        for (int i = 0; i < grey.length; i++)
            grey[i] = count[i] == 0 ? 0 : (int) (sum[i] / count[i]);
        return grey;
    }

    /** The mean difference of two grey pictures: 0 alike, 255 opposite. */
    static int difference(int[] a, int[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++)
            sum += Math.abs(a[i] - b[i]);
        return (int) (sum / a.length);
    }

    /** The signed-in user, or null after answering 401. */
    static JSONObject signedIn(StandInServer.Exchange ex) throws Exception {
        String userId = ex.user();
        JSONObject user = userId == null ? null : SsoRoutes.users(ex.server).get(userId);
        if (user == null)
            ex.json(401, new JSONObject().put("error", "invalid_token").put("error_description", "Not signed in or the token expired"));
        return user;
    }

    static int deviceStatus(StandInServer server, JSONObject user, String deviceId) throws Exception {
        Map<String, JSONObject> own = devices(server, user.getString("userId"));
        JSONObject device = own.get(deviceId);
        if (device != null)
            return device.getInt("status");
        return own.size() >= MAX_DEVICES ? DEVICE_TOO_MANY : DEVICE_UNBOUND;
    }

    /** Binds the device (status OK), or null when it is forbidden, lost or one too many. */
    static JSONObject bind(StandInServer server, JSONObject user, String deviceId, String deviceType) throws Exception {
        if (deviceId == null || deviceId.isEmpty())
            return null;
        int status = deviceStatus(server, user, deviceId);
        Map<String, JSONObject> own = devices(server, user.getString("userId"));
        if (status == DEVICE_OK)
            return own.get(deviceId);
        if (status != DEVICE_UNBOUND)
            return null;
        JSONObject device = new JSONObject().put("id", UUID.randomUUID().toString()).put("userId", user.getString("userId"))
                .put("userName", user.optString("name")).put("deviceId", deviceId).put("deviceType", deviceType == null ? "" : deviceType)
                .put("bindDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("status", DEVICE_OK);
        own.put(deviceId, device);
        return device;
    }

    /** The user as UAM hands it out: without the password. */
    public static JSONObject publicUser(JSONObject user) throws Exception {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("hasLoggedIn");
        return copy;
    }

    /** The odata envelope {"d": {name: value}}. */
    static void d(StandInServer.Exchange ex, String name, Object value) throws Exception {
        ex.json(200, new JSONObject().put("d", new JSONObject().put(name, value)));
    }
}
