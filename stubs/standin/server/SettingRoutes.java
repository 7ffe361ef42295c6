/*
 * Stand-in for the settings-related UAM calls (not the real service): the system configuration rows
 * (/uam/odata/allconfigs), feedback (/uam/odata/saveAdvice) and the usage-analytics log upload
 * (/uam/analysisLoging/commitAnalysisLogs, a multipart file of JSON lines), and crash reports posted as plain text
 * (/uam/bugreports, the report URL the app is given as its setting), and each user's own settings (sound, vibration,
 * do-not-disturb, chat backgrounds) set by one device and read back by the others (/uam/odata/setUserSetts,
 * /uam/odata/getUserSetts). What arrives is kept in memory.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingRoutes {

    public static void register(StandInServer server) {
        // rows {key, value, ...} of the system configuration; empty until a test or an administrator sets some
        final List<JSONObject> configs = server.state("uam.systemConfigs", Collections.synchronizedList(new ArrayList<JSONObject>()));
        // {user, userName, content}
        final List<JSONObject> advices = server.state("uam.advices", Collections.synchronizedList(new ArrayList<JSONObject>()));
        // the analytics events received, one JSON object per line of the uploaded files
        final List<JSONObject> events = server.state("uam.analysisLogs", Collections.synchronizedList(new ArrayList<JSONObject>()));

        // {file, text}
        final List<JSONObject> bugs = server.state("uam.bugReports", Collections.synchronizedList(new ArrayList<JSONObject>()));

        server.route("POST", "/uam/bugreports", ex -> {
            String text = new String(ex.body(), StandardCharsets.UTF_8);
            if (text.trim().isEmpty()) {
                ex.json(400, new JSONObject().put("error", "empty report"));
                return;
            }
            bugs.add(new JSONObject().put("file", ex.header("X-Report-File")).put("text", text));
            ex.json(200, new JSONObject().put("success", true));
        });

        server.route("GET", "/uam/odata/allconfigs", ex -> {
            if (ex.user() == null) {
                ex.json(401, new JSONObject().put("error", "not signed in"));
                return;
            }
            JSONObject result = new JSONObject().put("s", 1).put("m", "").put("r", new JSONArray(new ArrayList<JSONObject>(configs)));
            ex.json(200, new JSONObject().put("d", new JSONObject().put("allconfigs", result.toString())));
        });

        server.route("POST", "/uam/odata/saveAdvice", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.json(401, new JSONObject().put("error", "not signed in"));
                return;
            }
            JSONObject body = ex.jsonBody();
            if (body.optString("content").trim().isEmpty()) {
                ex.json(200, new JSONObject().put("d", new JSONObject().put("error", "empty advice")));
                return;
            }
            advices.add(new JSONObject().put("user", user).put("userName", body.optString("userName")).put("content", body.optString("content")));
            ex.json(200, new JSONObject().put("d", new JSONObject().put("saveAdvice", true)));
        });

        server.route("POST", "/uam/analysisLoging/commitAnalysisLogs", ex -> {
            Map<String, byte[]> parts = new ConcurrentHashMap<String, byte[]>();
            SpecialRoutes.multipart(ex, parts, new ConcurrentHashMap<String, String>());
            if (!parts.containsKey("file")) {
                ex.json(200, new JSONObject().put("d", new JSONObject().put("s", 0).put("m", "no file").put("r", JSONObject.NULL)));
                return;
            }
            int n = 0;
            for (String line : new String(parts.get("file"), StandardCharsets.UTF_8).split("\r?\n")) {
                if (line.trim().isEmpty())
                    continue;
                events.add(new JSONObject(line));
                n++;
            }
            ex.json(200, new JSONObject().put("d", new JSONObject().put("s", 1).put("m", "").put("r", n)));
        });

        // user -> "settType/key" -> {dataType, dataKey, dataValue}
        final Map<String, Map<String, JSONObject>> userSetts = server.state("uam.userSetts", new ConcurrentHashMap<String, Map<String, JSONObject>>());

        server.route("POST", "/uam/odata/setUserSetts", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.json(401, new JSONObject().put("error", "not signed in"));
                return;
            }
            String type = ex.form("settType"), key = ex.form("key");
            if (type == null || key == null) {
                ex.json(200, new JSONObject().put("d", new JSONObject().put("s", 0).put("m", "settType and key are required").put("r", JSONObject.NULL)));
                return;
            }
            userSetts.computeIfAbsent(user, u -> new ConcurrentHashMap<String, JSONObject>()).put(type + "/" + key,
                    new JSONObject().put("dataType", type).put("dataKey", key).put("dataValue", ex.form("value") == null ? JSONObject.NULL : ex.form("value")));
            ex.json(200, new JSONObject().put("d", new JSONObject().put("s", 1).put("m", "").put("r", JSONObject.NULL)));
        });

        server.route("GET", "/uam/odata/getUserSetts", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.json(401, new JSONObject().put("error", "not signed in"));
                return;
            }
            JSONArray rows = new JSONArray();
            for (JSONObject row : userSetts.getOrDefault(user, Collections.<String, JSONObject>emptyMap()).values())
                if (row.getString("dataType").equals(ex.query("settType")))
                    rows.put(row);
            JSONObject result = new JSONObject().put("s", 1).put("m", "").put("r", rows.toString());
            ex.json(200, new JSONObject().put("d", new JSONObject().put("getUserSetts", result.toString())));
        });
    }
}
