/*
 * Stand-in for the unified to-do service and the favourites ("collections") of the UAM API (not the
 * real services): each signed-in user starts with the to-do and to-read items of data/todo.json;
 * quick deal approves a waiting item (status 1) and moves it to the done list, done/update moves an
 * item finished elsewhere; lists page backwards from a creation-time cursor and filter by time and
 * title; each item has a small page of its source system, and opening a to-read item's page reads it
 * (status 4, as its source system would). Favourites are kept per user, added, listed
 * (cursor, types, keyword) and removed.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TodoRoutes {
    static final String TODO = "/todo/";

    /** One user's lists: name ("todos", "toreads", "done") -> items, newest first. */
    static class Lists {
        final Map<String, List<JSONObject>> lists = new HashMap<String, List<JSONObject>>();
    }

    public static void register(final StandInServer server) throws Exception {
        final Map<String, Lists> users = server.state("todo", new HashMap<String, Lists>());
        final Map<String, List<JSONObject>> favorites = server.state("favorites", new HashMap<String, List<JSONObject>>());

        server.route("GET", TODO + "(v1/api/todos|v1/api/toreads|api/todo/done_list)", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult2(401, "unauthorized", null, 0);
                return;
            }
            String name = ex.group(1).endsWith("todos") ? "todos" : ex.group(1).endsWith("toreads") ? "toreads" : "done";
            synchronized (users) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject item : lists(server, users, user).lists.get(name)) {
                    long created = item.getLong("createdTime");
                    String title = ex.query("title");
                    if (ex.query("startTime") != null && created < Long.parseLong(ex.query("startTime"))
                            || ex.query("endTime") != null && created > Long.parseLong(ex.query("endTime"))
                            || title != null && !item.getString("title").toLowerCase().contains(title.toLowerCase()))
                        continue;
                    found.add(item);
                }
                int total = found.size();
                List<JSONObject> page = new ArrayList<JSONObject>();
                long cursor = ex.query("cursor") == null ? Long.MAX_VALUE : Long.parseLong(ex.query("cursor"));
                int limit = ex.query("limit") == null ? 20 : Integer.parseInt(ex.query("limit"));
                for (JSONObject item : found)
                    if (item.getLong("createdTime") < cursor && page.size() < limit)
                        page.add(item);
                ex.dataResult2(200, "", new JSONArray(page), "true".equals(ex.query("total")) ? total : 0);
            }
        });
        server.route("GET", TODO + "page/([^/]+)", ex -> {
            String user = ex.user();
            synchronized (users) {
                // a web page may come without the token: any user's item of that id
                JSONObject item = user != null ? find(lists(server, users, user), ex.group(1)) : null;
                for (Lists other : users.values())
                    item = item != null ? item : find(other, ex.group(1));
                String html = item == null ? "<html><body>No such task</body></html>"
                        : "<html><body><h3>" + item.getString("title").replace("<", "&lt;") + "</h3><p>" + item.optString("source")
                        + " / " + item.optString("creatorName").replace("<", "&lt;") + "</p></body></html>";
                if (item != null && item.getInt("status") == 2)
                    for (Lists other : users.values())
                        if (other.lists.get("toreads").contains(item))
                            item.put("status", 4);
                ex.send(item == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        });
        server.route("GET", TODO + "api/todo/info/([^/]+)", ex -> {
            String user = ex.user();
            synchronized (users) {
                JSONObject item = user == null ? null : find(lists(server, users, user), ex.group(1));
                if (item == null)
                    ex.dataResult2(404, "no such task", null, 0);
                else
                    ex.dataResult2(200, "", item, 1);
            }
        });
        server.route("POST", TODO + "api/todo/quick_deal", ex -> {
            String user = ex.user();
            JSONObject body = ex.jsonBody();
            JSONArray ids = body.optJSONArray("todoTaskIds");
            synchronized (users) {
                if (user == null || ids == null || ids.length() == 0) {
                    ex.dataResult2(400, "no tasks", null, 0);
                    return;
                }
                Lists lists = lists(server, users, user);
                List<JSONObject> chosen = new ArrayList<JSONObject>();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject item = find(lists, ids.getString(i));
                    if (item == null || !lists.lists.get("todos").contains(item) || !item.optBoolean("isQuickDeal") || item.getInt("status") != 2) {
                        ex.dataResult2(400, "task " + ids.getString(i) + " cannot be dealt with quickly", null, 0);
                        return;
                    }
                    chosen.add(item);
                }
                for (JSONObject item : chosen) {
                    item.put("status", 1).put("endResult", body.optString("endResult")).put("endComment", body.optString("endComment"));
                    moveToDone(lists, item);
                }
                ex.dataResult2(200, "", null, chosen.size());
            }
        });
        server.route("PUT", TODO + "api/done/update", ex -> {
            String user = ex.user();
            JSONObject body = ex.jsonBody();
            synchronized (users) {
                Lists lists = user == null ? null : lists(server, users, user);
                JSONObject item = lists == null ? null : find(lists, body.optString("todoTaskId"));
                if (item == null || item.getInt("status") != 1 && item.getInt("status") != 4) {
                    ex.dataResult2(400, "task is not finished", null, 0);
                    return;
                }
                item.put("endLocation", body.optInt("endLocation"));
                moveToDone(lists, item);
                ex.dataResult2(200, "", null, 1);
            }
        });

        // ---- favourites (UAM API v1)
        server.route("GET", "/uam/api/v1/favorites", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult2(401, "unauthorized", null, 0);
                return;
            }
            synchronized (favorites) {
                List<JSONObject> mine = favorites.containsKey(user) ? favorites.get(user) : new ArrayList<JSONObject>();
                long cursor = ex.query("cursor") == null ? Long.MAX_VALUE : Long.parseLong(ex.query("cursor"));
                int limit = ex.query("limit") == null ? 20 : Integer.parseInt(ex.query("limit"));
                String types = ex.query("contentTypes") == null ? null : "," + ex.query("contentTypes") + ",";
                String keyword = ex.query("keyword") == null ? null : ex.query("keyword").toLowerCase();
                JSONArray page = new JSONArray();
                for (JSONObject f : mine) {
                    if (page.length() >= limit || f.getLong("createdDate") >= cursor
                            || types != null && !types.contains("," + f.optInt("contentType") + ",")
                            || keyword != null && !(f.optString("keyword") + " " + f.optString("content")).toLowerCase().contains(keyword))
                        continue;
                    page.put(f);
                }
                ex.dataResult2(200, "", page, mine.size());
            }
        });
        server.route("POST", "/uam/api/v1/favorites", ex -> {
            String user = ex.user();
            JSONObject f = ex.jsonBody();
            if (user == null || f.optString("content").isEmpty()) {
                ex.dataResult2(400, user == null ? "unauthorized" : "nothing to keep", null, 0);
                return;
            }
            synchronized (favorites) {
                List<JSONObject> mine = favorites.get(user);
                if (mine == null)
                    favorites.put(user, mine = new ArrayList<JSONObject>());
                if (f.optString("itemId").isEmpty())
                    f.put("itemId", UUID.randomUUID().toString());
                for (JSONObject old : new ArrayList<JSONObject>(mine))
                    if (old.getString("itemId").equals(f.getString("itemId")))
                        mine.remove(old);
                // a strictly newer time than the newest, so the cursor of a page never skips one
                long now = Math.max(System.currentTimeMillis(), mine.isEmpty() ? 0 : mine.get(0).getLong("createdDate") + 1);
                f.put("createdDate", now);
                mine.add(0, f);
                ex.dataResult2(200, "", new JSONObject().put("itemId", f.getString("itemId")), mine.size());
            }
        });
        server.route("DELETE", "/uam/api/v1/favorites/([^/]+)", ex -> {
            String user = ex.user();
            synchronized (favorites) {
                List<JSONObject> mine = user == null ? null : favorites.get(user);
                boolean removed = false;
                for (JSONObject f : mine == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(mine))
                    if (f.getString("itemId").equals(ex.group(1)))
                        removed = mine.remove(f);
                if (removed)
                    ex.dataResult2(200, "", null, mine.size());
                else
                    ex.dataResult2(404, "no such favourite", null, 0);
            }
        });
    }

    /** The user's lists, made from data/todo.json on the first call. */
    static Lists lists(StandInServer server, Map<String, Lists> users, String user) throws Exception {
        Lists lists = users.get(user);
        if (lists == null) {
            lists = new Lists();
            JSONObject data = new JSONObject(StandInServer.readData("todo.json"));
            long now = System.currentTimeMillis();
            for (String name : new String[]{"todos", "toreads"}) {
                List<JSONObject> items = new ArrayList<JSONObject>();
                JSONArray seed = data.getJSONArray(name);
                for (int i = 0; i < seed.length(); i++) {
                    JSONObject item = new JSONObject(seed.getJSONObject(i).toString());
                    item.put("createdTime", now - item.getLong("createdMinutesAgo") * 60000L);
                    item.remove("createdMinutesAgo");
                    // the item's page in its source system (served below), on this server
                    item.put("url", server.url() + item.getString("url"));
                    items.add(item);
                }
                sort(items);
                lists.lists.put(name, items);
            }
            lists.lists.put("done", new ArrayList<JSONObject>());
            users.put(user, lists);
        }
        return lists;
    }

    static JSONObject find(Lists lists, String id) throws Exception {
        for (List<JSONObject> items : lists.lists.values())
            for (JSONObject item : items)
                if (item.getString("id").equals(id))
                    return item;
        return null;
    }

    static void moveToDone(Lists lists, JSONObject item) {
        lists.lists.get("todos").remove(item);
        lists.lists.get("toreads").remove(item);
        if (!lists.lists.get("done").contains(item))
            lists.lists.get("done").add(item);
        sort(lists.lists.get("done"));
    }

    static void sort(List<JSONObject> items) {
        Collections.sort(items, (a, b) -> Long.compare(b.optLong("createdTime"), a.optLong("createdTime")));
    }
}
