/*
 * Stand-in for the app market and the service market (not the real services): the market's OData queries on UAM
 * (market.getApps, getAppTops, getAppsByKeywords, getAppRecommends), the REST calls on the UAM API (v1/apps,
 * v1/apps/preinstall, v1/apps/extends, v1/discovery/categories, v1/discovery/services and each user's favourite
 * services) and the download of app
 * packages (/appstore/packages/<file>). The catalogue starts from data/apps.json; publish() adds an app with its
 * package, the way an administrator uploads one. Also the unified file service (UFS) that light apps reach through
 * their UFSPlugin, under /ufs/ (the page names it as its server): an upload is signed, its bytes PUT to the signed
 * URL, then committed as a file; a file is looked up, signed for download, or deleted. Files live in memory. And a
 * small SOAP web service over the catalogue (appstore/ws/AppService.asmx, GetAppName) for HttpRequest.ajaxWSDL.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppRoutes {
    /** The OData $query path is shared by several areas: each puts its handlers here, by query name (q). */
    public static final String ODATA_QUERIES = "odata.queries";

    public static void register(final StandInServer server) {
        Map<String, StandInServer.Handler> queries = odataQueries(server);
        queries.put("market.getApps", ex -> odataResults(ex, page(ex, apps(server, null))));
        queries.put("market.getAppTops", ex -> {
            List<JSONObject> list = apps(server, null);
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return b.optInt("downloadNum") - a.optInt("downloadNum");
                }
            });
            odataResults(ex, page(ex, list));
        });
        queries.put("market.getAppsByKeywords", ex -> odataResults(ex, page(ex, apps(server, ex.query("keywords")))));
        queries.put("market.getAppRecommends", ex -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject app : apps(server, null))
                if (app.has("imagePath"))
                    list.add(new JSONObject().put("appId", app.getString("appId")).put("imagePath", app.getString("imagePath")));
            odataResults(ex, list);
        });
        // the path odata/$query itself is served by UamRoutes, which hands each query name to these handlers

        server.route("GET", "/uam/api/v1/apps", ex -> {
            if (ex.user() == null) {
                ex.json(401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            List<String> codes = split(ex.query("appCodes"));
            JSONArray data = new JSONArray();
            for (JSONObject app : apps(server, null))
                if (codes.contains(app.optString("code")))
                    data.put(app);
            ex.dataResult2(200, "", data, data.length());
        });
        server.route("GET", "/uam/api/v1/apps/preinstall", ex -> {
            JSONArray data = new JSONArray();
            for (JSONObject app : apps(server, null))
                if (app.optBoolean("preinstall"))
                    data.put(app);
            ex.dataResult2(200, "", data, data.length());
        });
        server.route("GET", "/uam/api/v1/apps/extends", ex -> {
            JSONArray data = catalogue(server).getJSONArray("extends");
            ex.dataResult2(200, "", data, data.length());
        });
        server.route("GET", "/uam/api/v1/discovery/categories", ex -> {
            JSONArray data = catalogue(server).getJSONArray("categories");
            ex.dataResult2(200, "", data, data.length());
        });
        final Map<String, List<String>> favorites = server.state("discovery.favorites", new ConcurrentHashMap<String, List<String>>());
        server.route("GET", "/uam/api/v1/discovery/services", ex -> {
            JSONArray data = new JSONArray(catalogue(server).getJSONArray("services").toString());
            List<String> mine = ex.user() == null ? null : favorites.get(ex.user());
            for (int i = 0; mine != null && i < data.length(); i++)
                data.getJSONObject(i).put("isFavorite", mine.contains(data.getJSONObject(i).getString("id")));
            ex.dataResult2(200, "", data, data.length());
        });
        // the user's favourite services: PUT .../favorite?isFavorite=true|false
        server.route("PUT", "/uam/api/v1/discovery/services/([^/]+)/favorite", ex -> {
            if (ex.user() == null) {
                ex.json(401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            List<String> mine = favorites.computeIfAbsent(ex.user(), k -> java.util.Collections.synchronizedList(new ArrayList<String>()));
            mine.remove(ex.group(1));
            if ("true".equals(ex.query("isFavorite")))
                mine.add(ex.group(1));
            ex.dataResult2(200, "", null, 0);
        });
        server.route("GET", "/appstore/packages/([^/]+)", ex -> {
            byte[] data = packages(server).get(ex.group(1));
            if (data == null)
                ex.json(404, new JSONObject().put("error", "no package " + ex.group(1)));
            else
                ex.send(200, "application/octet-stream", data);
        });
        registerUfs(server);
        // an ASMX-style SOAP web service a light app calls through HttpRequest.ajaxWSDL: GetAppName(appCode)
        server.route("POST", "/appstore/ws/AppService.asmx", ex -> {
            String request = new String(ex.body(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher code = java.util.regex.Pattern.compile("<appCode>([^<]*)</appCode>").matcher(request);
            String name = null;
            if (request.contains("<GetAppName xmlns=\"http://tempuri.org/\">") && code.find())
                for (JSONObject app : apps(server, null))
                    if (app.optString("code").equals(code.group(1)))
                        name = app.optString("name");
            String body = name != null ? "<GetAppNameResponse xmlns=\"http://tempuri.org/\"><GetAppNameResult>"
                    + name.replace("&", "&amp;").replace("<", "&lt;") + "</GetAppNameResult></GetAppNameResponse>"
                    : "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>no such app or method</faultstring></soap:Fault>";
            ex.send(name != null ? 200 : 500, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
                    + "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }

    /** The unified file service under /ufs/: signed uploads (id -> bytes), files (id -> record) and their bytes. */
    static void registerUfs(final StandInServer server) {
        final Map<String, JSONObject> uploads = server.state("ufs.uploads", new ConcurrentHashMap<String, JSONObject>());
        final Map<String, byte[]> sent = server.state("ufs.sent", new ConcurrentHashMap<String, byte[]>());
        final Map<String, JSONObject> files = server.state("ufs.files", new ConcurrentHashMap<String, JSONObject>());
        final Map<String, byte[]> contents = server.state("ufs.contents", new ConcurrentHashMap<String, byte[]>());
        server.route("POST", "/ufs/file/upload/sign", ex -> {
            if (ex.user() == null) {
                ex.json(401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            JSONObject body = ex.jsonBody();
            String id = java.util.UUID.randomUUID().toString();
            uploads.put(id, new JSONObject().put("name", body.getString("name")).put("size", body.getLong("size")));
            ex.json(200, new JSONObject().put("uploadId", id).put("url", server.url() + "ufs/upload/" + id).put("method", "PUT"));
        });
        server.route("PUT", "/ufs/upload/([^/]+)", ex -> {
            if (!uploads.containsKey(ex.group(1))) {
                ex.json(404, new JSONObject().put("error", "upload " + ex.group(1) + " was not signed"));
                return;
            }
            sent.put(ex.group(1), ex.body());
            ex.json(200, new JSONObject().put("uploadId", ex.group(1)));
        });
        server.route("*", "/ufs/file(/.*)?", ex -> {
            if (ex.user() == null) {
                ex.json(401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            String path = ex.group(1) == null ? "" : ex.group(1);
            String method = ex.method();
            JSONObject body = method.equals("GET") ? new JSONObject() : ex.jsonBody();
            String fileId = method.equals("GET") ? path.substring(1).split("/")[0] : body.optString("fileId");
            if (method.equals("POST") && path.equals("/upload/commit")) {
                String id = body.optString("uploadId");
                JSONObject upload = uploads.remove(id);
                byte[] data = sent.remove(id);
                if (upload == null || data == null || data.length != upload.getLong("size")) {
                    ex.json(400, new JSONObject().put("error", "upload " + id + " is not complete"));
                    return;
                }
                JSONObject file = upload.put("id", "f-" + id).put("storage", body.optString("storage", "default"))
                        .put("accessControl", body.optString("accessControl", "private")).put("owner", ex.user());
                files.put("f-" + id, file);
                contents.put("f-" + id, data);
                ex.json(200, file);
            } else if (!files.containsKey(fileId)) {
                ex.json(404, new JSONObject().put("error", "no file " + fileId));
            } else if (method.equals("POST") && path.equals("/download/sign")) {
                ex.json(200, new JSONObject().put("url", server.url() + "ufs/download/" + fileId));
            } else if (method.equals("DELETE") && path.isEmpty()) {
                files.remove(fileId);
                contents.remove(fileId);
                ex.json(200, new JSONObject().put("id", fileId).put("deleted", true));
            } else if (method.equals("GET") && path.equals("/" + fileId)) {
                ex.json(200, files.get(fileId));
            } else if (method.equals("GET") && path.equals("/" + fileId + "/metadata")) {
                JSONObject file = files.get(fileId);
                ex.json(200, new JSONObject().put("name", file.getString("name")).put("size", file.getLong("size")));
            } else if (method.equals("GET") && path.equals("/" + fileId + "/responseHeaders")) {
                ex.json(200, new JSONObject().put("Content-Type", "application/octet-stream")
                        .put("Content-Length", String.valueOf(files.get(fileId).getLong("size"))));
            } else {
                ex.json(404, new JSONObject().put("error", "no route " + method + " /ufs/file" + path));
            }
        });
        server.route("GET", "/ufs/download/([^/]+)", ex -> {
            byte[] data = contents.get(ex.group(1));
            if (data == null)
                ex.json(404, new JSONObject().put("error", "no file " + ex.group(1)));
            else
                ex.send(200, "application/octet-stream", data);
        });
    }

    /** Publishes an app (market fields of AppModel) with its package; its downloadUrl and size are set here. */
    public static JSONObject publish(StandInServer server, JSONObject app, byte[] pkg) throws Exception {
        String file = app.getString("code") + "_" + app.optString("versionCode", "1") + (app.optInt("appFrameworkType") == 1 ? ".apk" : ".zip");
        packages(server).put(file, pkg);
        app.put("downloadUrl", server.url() + "appstore/packages/" + file).put("size", pkg.length);
        if (!app.has("appId"))
            app.put("appId", app.getString("code"));
        JSONArray list = catalogue(server).getJSONArray("apps");
        synchronized (list) {
            for (int i = list.length() - 1; i >= 0; i--)
                if (app.getString("code").equals(list.getJSONObject(i).optString("code")))
                    list.remove(i);
            list.put(app);
        }
        return app;
    }

    @SuppressWarnings("unchecked")
    static Map<String, StandInServer.Handler> odataQueries(StandInServer server) {
        return server.state(ODATA_QUERIES, new ConcurrentHashMap<String, StandInServer.Handler>());
    }

    static Map<String, byte[]> packages(StandInServer server) {
        return server.state("app.packages", new ConcurrentHashMap<String, byte[]>());
    }

    static synchronized JSONObject catalogue(StandInServer server) throws Exception {
        Object[] holder = server.state("app.catalogue", new Object[1]);
        if (holder[0] == null)
            holder[0] = new JSONObject(StandInServer.readData("apps.json"));
        return (JSONObject) holder[0];
    }

    /** The market's apps (copies), those whose name or code holds the keywords when given. */
    static List<JSONObject> apps(StandInServer server, String keywords) throws Exception {
        JSONArray list = catalogue(server).getJSONArray("apps");
        List<JSONObject> result = new ArrayList<JSONObject>();
        synchronized (list) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                String k = keywords == null ? null : keywords.trim().toLowerCase();
                if (k == null || app.optString("name").toLowerCase().contains(k) || app.optString("code").toLowerCase().contains(k))
                    result.add(new JSONObject(app.toString()));
            }
        }
        return result;
    }

    static List<JSONObject> page(StandInServer.Exchange ex, List<JSONObject> list) {
        int skip = ex.query("$skip") == null ? 0 : Integer.parseInt(ex.query("$skip"));
        int top = ex.query("$top") == null ? list.size() : Integer.parseInt(ex.query("$top"));
        List<JSONObject> page = new ArrayList<JSONObject>();
        for (int i = skip; i < list.size() && i < skip + (long) top; i++)
            page.add(list.get(i));
        return page;
    }

    static void odataResults(StandInServer.Exchange ex, List<JSONObject> results) throws Exception {
        ex.json(200, new JSONObject().put("d", new JSONObject().put("results", new JSONArray(results)).put("__count", results.size())));
    }

    static List<String> split(String text) {
        List<String> list = new ArrayList<String>();
        if (text != null)
            for (String s : text.split(","))
                if (!s.trim().isEmpty())
                    list.add(s.trim());
        return list;
    }
}
