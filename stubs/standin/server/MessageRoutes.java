/*
 * Stand-in for the UAM message-centre HTTP calls (not the real service): the server-side history of a chat, read from
 * the messages the TCP stand-in routed, and the chats stuck to the top. Registering it also starts the TCP message
 * server stand-in, so server.tcpAddress is set before the server-config endpoint hands it out.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageRoutes {
    public static void register(final StandInServer server) {
        final TcpMessageServer tcp = TcpMessageServer.start(server);
        // user -> (talkWithId -> stick time)
        final Map<String, Map<String, Long>> sticks = server.state("msgSticks", new java.util.concurrent.ConcurrentHashMap<String, Map<String, Long>>());

        // Older messages of one chat of the signed-in user, newest first, as the app's DMessageModel fields.
        server.route("GET", "/uam/message/history", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.json(401, new JSONObject().put("error", "not signed in"));
                return;
            }
            int talkType = Integer.parseInt(ex.query("talkWithType"));
            String talkId = ex.query("talkWithId");
            String before = ex.query("beforeTime");
            long beforeTime = before == null || before.isEmpty() ? Long.MAX_VALUE : Long.parseLong(before);
            int count = ex.query("count") == null ? 20 : Integer.parseInt(ex.query("count"));
            List<JSONObject> all;
            synchronized (tcp.messages) {
                all = new ArrayList<JSONObject>(tcp.messages.values());
            }
            Collections.reverse(all);
            JSONArray result = new JSONArray();
            for (JSONObject m : all) {
                if (result.length() >= count)
                    break;
                int type = m.optInt("msg_type");
                if (type == 0 || type == 66 || type == 95 || m.optBoolean("revoked") || m.optLong("send_time") >= beforeTime)
                    continue;
                String from = m.optString("from_id"), to = m.optString("to_id");
                boolean group = m.optInt("to_type") == 2 || m.optInt("to_type") == 4;
                boolean inChat = group ? m.optInt("to_type") == talkType && to.equals(talkId)
                        : talkType == m.optInt("to_type") && (from.equals(user) && to.equals(talkId) || from.equals(talkId) && to.equals(user));
                if (!inChat)
                    continue;
                boolean mine = from.equals(user);
                JSONObject d = new JSONObject();
                for (String key : new String[]{"msg_id", "from_id", "from_name", "from_type", "to_id", "to_name", "to_type",
                        "msg_type", "send_time", "from_company", "to_company", "at_user_ids", "reply_msg_id"})
                    if (m.has(key))
                        d.put(key, m.get(key));
                d.put("content", TcpMessageServer.decode(m.optString("content")));
                d.put("talk_with_id", group || mine ? to : from);
                d.put("talk_with_name", group ? m.optString("to_name") : mine ? m.optString("to_name") : m.optString("from_name"));
                d.put("talk_with_type", talkType);
                d.put("is_read", true).put("is_received", !mine).put("send_status", 3).put("is_readed_on_screen", 1);
                result.put(d);
            }
            ex.dataResult(true, "", result);
        });

        server.route("GET", "/uam/message/sticks", ex -> {
            Map<String, Long> mine = ex.user() == null ? null : sticks.get(ex.user());
            JSONArray result = new JSONArray();
            if (mine != null)
                for (Map.Entry<String, Long> e : mine.entrySet())
                    result.put(new JSONObject().put("stickId", e.getKey()).put("stickTime", e.getValue()));
            ex.dataResult(true, "", result);
        });
        server.route("POST", "/uam/message/sticks", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult(false, "not signed in", null);
                return;
            }
            Map<String, Long> mine = sticks.get(user);
            if (mine == null)
                sticks.put(user, mine = Collections.synchronizedMap(new LinkedHashMap<String, Long>()));
            mine.put(ex.form("talkWithId"), System.currentTimeMillis());
            ex.dataResult(true, "", null);
        });
        server.route("DELETE", "/uam/message/sticks", ex -> {
            Map<String, Long> mine = ex.user() == null ? null : sticks.get(ex.user());
            if (mine != null)
                mine.remove(ex.query("talkWithId"));
            ex.dataResult(true, "", null);
        });
    }
}
