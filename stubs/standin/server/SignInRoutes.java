/*
 * Stand-in for the check-in (sign-in) service of the UAM API (not the real service): a signed-in user checks in at a
 * place (longitude, latitude, address) with a note, sent to the users and groups of a chat when it starts there; one's
 * own check-ins, or those sent to a group, are listed newest first, and one is read by its id (by its author or the
 * users it was sent to). Kept in memory.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SignInRoutes {
    static final String API = "/uam/api/+v1/checkins";

    public static void register(final StandInServer server) {
        final List<JSONObject> checkIns = server.state("signin.checkins", Collections.synchronizedList(new ArrayList<JSONObject>()));
        server.route("POST", API, ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult2(401, "unauthorized", null, 0);
                return;
            }
            JSONObject in = ex.jsonBody();
            if (in.optString("address").trim().isEmpty() || !in.has("longitude") || !in.has("latitude")) {
                ex.dataResult2(400, "The place is missing", null, 0);
                return;
            }
            JSONObject author = SsoRoutes.users(server).get(user);
            JSONObject c = new JSONObject().put("checkinId", UUID.randomUUID().toString()).put("userId", user)
                    .put("userName", author == null ? user : author.optString("name", user)).put("time", System.currentTimeMillis())
                    .put("longitude", in.getDouble("longitude")).put("latitude", in.getDouble("latitude"))
                    .put("address", in.getString("address")).put("content", in.optString("content"))
                    .put("toUsers", in.optJSONArray("toUsers") == null ? new JSONArray() : in.getJSONArray("toUsers"))
                    .put("toGroups", in.optJSONArray("toGroups") == null ? new JSONArray() : in.getJSONArray("toGroups"));
            checkIns.add(0, c);
            ex.dataResult2(200, "", c, 1);
        });
        server.route("GET", API, ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult2(401, "unauthorized", null, 0);
                return;
            }
            String group = ex.query("groupId");
            JSONArray list = new JSONArray();
            synchronized (checkIns) {
                for (JSONObject c : checkIns)
                    if (group == null || group.isEmpty() ? user.equals(c.getString("userId")) : contains(c.getJSONArray("toGroups"), group))
                        list.put(c);
            }
            ex.dataResult2(200, "", list, list.length());
        });
        server.route("GET", API + "/([^/]+)", ex -> {
            String user = ex.user();
            synchronized (checkIns) {
                for (JSONObject c : checkIns)
                    if (c.getString("checkinId").equals(ex.group(1)) && user != null
                            && (user.equals(c.getString("userId")) || contains(c.getJSONArray("toUsers"), user))) {
                        ex.dataResult2(200, "", c, 1);
                        return;
                    }
            }
            ex.dataResult2(404, "No such check-in", null, 0);
        });
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++)
            if (value.equals(array.optString(i)))
                return true;
        return false;
    }
}
