/*
 * Stand-in for the "special" extension service, the location-share service and the video cloud (not the real
 * services): schedules synced per user (/special/ExtendSchedule/sync, /special/config/getScheduleRefreshTime),
 * live location-share sessions (/location/v1/locationshare/start|update|leave), each change told to the chat's other
 * members over the message link as a shared-location message (type 20), and short-video upload: a signed
 * upload ticket (/uam/api/v1/configs/video/signature) and the multipart upload itself (/vod/upload), whose
 * signature must be one this server handed out and has not expired.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpecialRoutes {
    /** How long an upload signature lasts. */
    public static final long SIGNATURE_LIFE_MS = 10 * 60 * 1000;

    public static void register(StandInServer server) {
        // user -> scheduleId -> schedule
        final Map<String, Map<String, JSONObject>> schedules = server.state("special.schedules", new ConcurrentHashMap<String, Map<String, JSONObject>>());
        // location-share session id -> user -> {userId, name, latitude, longitude}
        final Map<String, Map<String, JSONObject>> shares = server.state("location.sessions", new ConcurrentHashMap<String, Map<String, JSONObject>>());
        // upload signature -> [user, expiry]
        final Map<String, Object[]> signatures = server.state("vod.signatures", new ConcurrentHashMap<String, Object[]>());
        // file id -> {user, name, size, bytes}
        final Map<String, Object[]> videos = server.state("vod.videos", new ConcurrentHashMap<String, Object[]>());

        server.route("POST", "/special/ExtendSchedule/sync", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.json(401, new JSONObject().put("success", false).put("message", "not signed in"));
                return;
            }
            Map<String, JSONObject> mine = schedules.computeIfAbsent(user, u -> new ConcurrentHashMap<String, JSONObject>());
            JSONArray list = new JSONArray(new String(ex.body(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject schedule = list.getJSONObject(i);
                String id = schedule.optString("scheduleId", schedule.optString("id"));
                if (schedule.optBoolean("deleted"))
                    mine.remove(id);
                else
                    mine.put(id, schedule);
            }
            ex.json(200, new JSONObject().put("success", true).put("count", mine.size()));
        });

        server.route("GET", "/special/config/getScheduleRefreshTime", ex -> {
            if (ex.user() == null) {
                ex.json(401, new JSONObject().put("success", false));
                return;
            }
            ex.json(200, new JSONObject().put("success", true).put("refreshTime", 30));
        });

        server.route("POST", "/location/v1/locationshare/(start|update|leave)", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult2(401, "not signed in", null, 0);
                return;
            }
            JSONObject body = ex.jsonBody();
            String action = ex.group(1);
            if ("start".equals(action)) {
                // one share per chat: joining an existing one, or opening a new one
                String chat = body.optInt("toType") + ":" + key(user, body.optString("toId"), body.optInt("toType"));
                String sessionId = null;
                boolean opened, again;
                synchronized (shares) { // two starts that come together find one session
                    for (Map.Entry<String, Map<String, JSONObject>> e : shares.entrySet())
                        if (e.getValue().containsKey("#" + chat))
                            sessionId = e.getKey();
                    opened = sessionId == null;
                    if (opened) {
                        sessionId = UUID.randomUUID().toString();
                        Map<String, JSONObject> members = new ConcurrentHashMap<String, JSONObject>();
                        members.put("#" + chat, new JSONObject().put("from", user).put("toId", body.optString("toId")).put("toType", body.optInt("toType")));
                        shares.put(sessionId, members);
                    }
                    // a user's second start (a fix that came before the first answer) is no news to the others
                    again = shares.get(sessionId).put(user, member(server, sessionId, user, body)) != null;
                }
                if (!again)
                    tell(server, shares.get(sessionId), sessionId, user, opened ? 1 : 2, body);
                ex.dataResult2(200, "", members(shares.get(sessionId)), 0);
                return;
            }
            Map<String, JSONObject> members = shares.get(body.optString("sessionId"));
            if (members == null || !members.containsKey(user)) {
                ex.dataResult2(404, "no such share", null, 0);
                return;
            }
            tell(server, members, body.optString("sessionId"), user, "update".equals(action) ? 3 : 4, body);
            if ("update".equals(action)) {
                members.put(user, member(server, body.optString("sessionId"), user, body));
            } else {
                members.remove(user);
                if (members.size() <= 1)
                    shares.remove(body.optString("sessionId"));
            }
            ex.dataResult2(200, "", new JSONObject().put("members", members(members)), 0);
        });

        server.route("GET", "/uam/api/v1/configs/video/signature", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult2(401, "not signed in", null, 0);
                return;
            }
            String sign = UUID.randomUUID().toString().replace("-", "");
            signatures.put(sign, new Object[]{user, System.currentTimeMillis() + SIGNATURE_LIFE_MS});
            ex.dataResult2(200, "", new JSONObject().put("sign", sign), 0);
        });

        server.route("POST", "/vod/upload", ex -> {
            Map<String, byte[]> parts = new ConcurrentHashMap<String, byte[]>();
            Map<String, String> names = new ConcurrentHashMap<String, String>();
            multipart(ex, parts, names);
            String sign = parts.containsKey("signature") ? new String(parts.get("signature"), StandardCharsets.UTF_8) : "";
            Object[] ticket = signatures.get(sign);
            if (ticket == null || (Long) ticket[1] < System.currentTimeMillis()) {
                ex.json(200, new JSONObject().put("code", 1001).put("message", "invalid signature"));
                return;
            }
            if (!parts.containsKey("video")) {
                ex.json(200, new JSONObject().put("code", 1002).put("message", "no video"));
                return;
            }
            String fileId = UUID.randomUUID().toString().replace("-", "");
            videos.put(fileId, new Object[]{ticket[0], names.get("video"), parts.get("video").length, parts.get("video")});
            ex.json(200, new JSONObject().put("code", 0).put("message", "").put("fileId", fileId)
                    .put("videoUrl", ex.server.url() + "vod/" + fileId + ".mp4")
                    .put("coverUrl", parts.containsKey("cover") ? ex.server.url() + "vod/" + fileId + ".jpg" : ""));
        });

        server.route("GET", "/vod/([0-9a-f]+)\\.mp4", ex -> {
            Object[] video = videos.get(ex.group(1));
            if (video == null)
                ex.json(404, new JSONObject().put("error", "no such video"));
            else
                ex.send(200, "video/mp4", (byte[]) video[3]);
        });
    }

    /** A user chat is one between the two users, whoever started it. */
    static String key(String user, String toId, int toType) {
        if (toType != 1)
            return toId;
        return user.compareTo(toId) < 0 ? user + "|" + toId : toId + "|" + user;
    }

    static JSONObject member(StandInServer server, String sessionId, String user, JSONObject body) throws Exception {
        return new JSONObject().put("sessionId", sessionId).put("userId", user).put("name", nameOf(server, user))
                .put("latitude", body.optDouble("latitude")).put("longitude", body.optDouble("longitude"));
    }

    static String nameOf(StandInServer server, String user) {
        JSONObject known = SsoRoutes.users(server).get(user);
        return known == null ? user : known.optString("name", user);
    }

    /**
     * Tells the chat's other members over the message link what the user did, as the app's APNSMessageProcessor
     * reads it: a shared-location message (type 20) whose content holds the command (1 start, 2 join, 3 position,
     * 4 leave), the share's id and the position.
     */
    static void tell(StandInServer server, Map<String, JSONObject> members, String sessionId, String user, int cmd, JSONObject body) throws Exception {
        TcpMessageServer tcp = server.state("tcp", (TcpMessageServer) null);
        JSONObject chat = null;
        for (Map.Entry<String, JSONObject> e : members.entrySet())
            if (e.getKey().startsWith("#"))
                chat = e.getValue();
        if (tcp == null || chat == null)
            return;
        // in a user chat the other member is whichever of the two the user is not
        String toId = chat.getInt("toType") == 1 && user.equals(chat.getString("toId")) ? chat.getString("from") : chat.getString("toId");
        JSONObject content = new JSONObject().put("cmd", cmd).put("loc_share_id", sessionId)
                .put("latitude", body.opt("latitude")).put("longitude", body.opt("longitude"));
        JSONObject msg = new JSONObject().put("msg_type", 20).put("from_id", user).put("from_name", nameOf(server, user))
                .put("from_type", 1).put("to_id", toId).put("to_name", nameOf(server, toId)).put("to_type", chat.getInt("toType"))
                .put("send_time", System.currentTimeMillis()).put("is_read", 0)
                .put("content", java.util.Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8)));
        for (String to : tcp.recipients(msg))
            if (!to.equals(user))
                tcp.push(to, new JSONObject(msg.toString()).put("msg_id", UUID.randomUUID().toString().replace("-", "")));
    }

    static JSONArray members(Map<String, JSONObject> members) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Map.Entry<String, JSONObject> e : members.entrySet())
            if (!e.getKey().startsWith("#"))
                list.add(e.getValue());
        return new JSONArray(list);
    }

    /** The parts of a multipart/form-data body: name -> bytes, and name -> file name. */
    static void multipart(StandInServer.Exchange ex, Map<String, byte[]> parts, Map<String, String> names) throws Exception {
        String type = ex.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0)
            return;
        String boundary = type.substring(b + 9).replace("\"", "");
        byte[] body = ex.body();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int headerStart = pos + delimiter.length();
            if (text.startsWith("--", headerStart))
                break;
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            int next = text.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || next < 0)
                break;
            String headers = text.substring(headerStart, headerEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = new byte[next - headerEnd - 4];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                parts.put(name.group(1), data);
                if (file.find())
                    names.put(name.group(1), new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }
}
