/*
 * Stand-in for the microblog service (not the real one): the blog REST API v1/v2 under "blog/" (BlogServiceV1,
 * BlogService) and the microblog odata calls under "uam/" (SquareData, MicroblogBusiness), with real state kept in
 * memory: posts, comments and replies, praises, forwards, follows, labels, tops, topics and projects; a blog's
 * favourite mark comes from the favourites TodoRoutes keeps. The group bulletins are answered under
 * "uam/api/v1/bulletins" (seeded from bulletins.json), with the service accounts' bulletins to an audience; a new
 * bulletin is told to its audience over the TCP message stand-in. Blog visibility ranges are stored and handed back,
 * not enforced.
 * Comments, replies, praises, forwards and @-mentions are told to the user concerned over the TCP message stand-in
 * (the blog account's command 98).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BlogRoutes {
    /** All of the blog area's state; every handler locks it. */
    static class State {
        final Map<String, JSONObject> blogs = new LinkedHashMap<String, JSONObject>();
        final Map<String, JSONObject> comments = new LinkedHashMap<String, JSONObject>();
        /** follower -> followed account ids */
        final Map<String, List<String>> follows = new LinkedHashMap<String, List<String>>();
        final Map<String, JSONObject> topics = new LinkedHashMap<String, JSONObject>();
        final Map<String, JSONObject> bulletins = new LinkedHashMap<String, JSONObject>();
        final JSONArray labels;
        /** user -> when they last read what was written about them */
        final Map<String, Long> readTimes = new LinkedHashMap<String, Long>();
        long clock;
        int seq;

        final StandInServer server;

        State(StandInServer server, JSONArray labels) {
            this.server = server;
            this.labels = labels;
        }

        /** Whether the user keeps the blog among the favourites (TodoRoutes' "favorites", content type 8). */
        boolean isFavor(String user, String blogId) {
            Map<String, List<JSONObject>> favorites = server.state("favorites", new java.util.HashMap<String, List<JSONObject>>());
            synchronized (favorites) {
                List<JSONObject> mine = favorites.get(user);
                for (JSONObject f : mine == null ? new ArrayList<JSONObject>() : mine)
                    if (blogId.equals(f.optString("itemId")) && f.optInt("contentType") == 8)
                        return true;
            }
            return false;
        }

        /** Strictly increasing times, so that a time is a usable paging cursor. */
        long now() {
            clock = Math.max(clock + 1, System.currentTimeMillis());
            return clock;
        }

        String id(String prefix) {
            return prefix + (++seq);
        }
    }

    static State state(StandInServer server) {
        return server.state("blog", new State(server, readLabels()));
    }

    static JSONArray readLabels() {
        try {
            return new JSONObject(StandInServer.readData("blog-labels.json")).getJSONArray("labels");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The users of users.json (SsoRoutes), for the names shown beside posts and comments. */
    static Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();

    static String nameOf(String userId) {
        JSONObject user = users.get(userId);
        return user == null ? userId : user.optString("name", userId);
    }

    interface Body {
        void handle(StandInServer.Exchange ex, State s, String me) throws Exception;
    }

    /** A signed-in route: 401 without a valid token; the state is locked while it runs. */
    static void route(final StandInServer server, String method, String path, final Body body) {
        server.route(method, path, new StandInServer.Handler() {
            @Override
            public void handle(StandInServer.Exchange ex) throws Exception {
                String me = ex.user();
                if (me == null) {
                    ex.json(401, new JSONObject().put("error", "invalid_token").put("error_description", "token invalid"));
                    return;
                }
                State s = state(server);
                synchronized (s) {
                    body.handle(ex, s, me);
                }
            }
        });
    }

    static void ok(StandInServer.Exchange ex, Object data) throws Exception {
        ex.dataResult2(200, "", data, data instanceof JSONArray ? ((JSONArray) data).length() : 0);
    }

    static void fail(StandInServer.Exchange ex, int code, String message) throws Exception {
        ex.dataResult2(code, message, null, 0);
    }

    static int intArg(StandInServer.Exchange ex, String name, int dflt) {
        try {
            String v = ex.query(name);
            return v == null || v.isEmpty() ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.optString(i));
        return list;
    }

    static JSONObject person(String userId, long time) throws Exception {
        return new JSONObject().put("userId", userId).put("userName", nameOf(userId)).put("icon", "").put("publishTime", time);
    }

    // ------------------------------------------------------------------ blogs

    static JSONObject newBlog(State s, String me, JSONObject in, String accountId, int accountType) throws Exception {
        JSONObject b = new JSONObject();
        b.put("blogId", s.id("blog"));
        b.put("content", in.optString("content", ""));
        b.put("accountId", accountId);
        b.put("accountName", nameOf(accountId));
        b.put("accountType", accountType);
        b.put("authorId", me);
        b.put("publishTime", s.now());
        b.put("blogScopeType", in.optInt("blogScopeType", 1));
        b.put("scopes", in.opt("scopes") instanceof JSONArray ? in.getJSONArray("scopes") : new JSONArray());
        b.put("resources", in.optJSONArray("resources") == null ? new JSONArray() : in.getJSONArray("resources"));
        b.put("topics", in.optJSONArray("topics") == null ? new JSONArray() : in.getJSONArray("topics"));
        b.put("atAccountIds", in.optJSONArray("atAccountIds") == null ? new JSONArray() : in.getJSONArray("atAccountIds"));
        b.put("labels", in.optJSONArray("labels") == null ? new JSONArray() : in.getJSONArray("labels"));
        for (String key : new String[]{"location", "groupId", "sourceId", "sourceName", "sourceLink", "sourceModule"})
            if (in.has(key))
                b.put(key, in.get(key));
        String from = in.optString("forwardFrom", "");
        if (!from.isEmpty()) {
            // a blog, or a comment (its blog is then the base)
            JSONObject src = s.blogs.get(from);
            JSONObject comment = src == null ? s.comments.get(from) : null;
            if (comment != null)
                src = s.blogs.get(comment.getString("blogId"));
            if (src == null || src.getBoolean("isDeleted"))
                return null;
            String base = comment != null ? src.getString("blogId") : src.optString("baseBlogId", "");
            b.put("forwardFrom", from);
            b.put("baseBlogId", base.isEmpty() ? from : base);
            (comment != null ? comment : src).getJSONArray("forwards").put(person(me, b.getLong("publishTime")).put("blogId", b.get("blogId")));
            notice(s, comment != null ? comment.getString("userId") : src.getString("authorId"), me, 0, src, comment == null ? "" : from, b.getString("content"));
        }
        b.put("praises", new JSONArray());
        b.put("forwards", new JSONArray());
        b.put("isDeleted", false);
        b.put("level", 0);
        for (String topic : strings(b.getJSONArray("topics")))
            touchTopic(s, me, topic);
        s.blogs.put(b.getString("blogId"), b);
        for (String at : strings(b.getJSONArray("atAccountIds")))
            notice(s, at, me, 4, b, "", b.getString("content"));
        return b;
    }

    /** The blog account that sends the notices about a user's blogs. */
    static final String BLOG_ACCOUNT = "a-blog";

    /**
     * Tells a user (not the doer) over the message link what someone did to a blog (BlogMessageModel.actionType:
     * 0 forward, 1 comment, 2 reply, 3 praise, 4 @, 6 praise of a comment): the blog account's control command 98,
     * as the app's AccountProcessor receives it.
     */
    static void notice(State s, String to, String from, int actionType, JSONObject blog, String commentId, String text) throws Exception {
        TcpMessageServer tcp = s.server.state("tcp", (TcpMessageServer) null);
        if (tcp == null || to.equals(from) || blog == null)
            return;
        JSONObject content = new JSONObject().put("cmd", 98).put("blogId", blog.get("blogId")).put("blogBrief", blog.optString("content"))
                .put("commentId", commentId).put("fromId", from).put("fromName", nameOf(from)).put("actionType", actionType)
                .put("text", text).put("time", s.now());
        tcp.push(to, new JSONObject().put("msg_id", java.util.UUID.randomUUID().toString().replace("-", "")).put("msg_type", 0)
                .put("from_id", BLOG_ACCOUNT).put("from_name", "Blog").put("from_type", 5).put("to_id", to).put("to_name", nameOf(to))
                .put("to_type", 1).put("send_time", System.currentTimeMillis()).put("is_read", 0)
                .put("content", java.util.Base64.getEncoder().encodeToString(content.toString().getBytes("UTF-8"))));
    }

    static void touchTopic(State s, String me, String title) throws Exception {
        for (JSONObject t : s.topics.values())
            if (t.getString("title").equals(title) && t.getInt("topicType") == 0) {
                t.put("totalCount", t.getInt("totalCount") + 1).put("lastUpdateTime", s.now());
                return;
            }
        JSONObject t = newTopic(s, me, title, 0);
        t.put("totalCount", 1);
    }

    static JSONObject newTopic(State s, String me, String title, int type) throws Exception {
        long now = s.now();
        JSONObject t = new JSONObject().put("topicId", s.id("topic")).put("title", title).put("topicStartTime", now)
                .put("totalCount", 0).put("lastUpdateTime", now).put("topicType", type).put("typeId", "")
                .put("authorId", me).put("accountInstanceId", me).put("accountType", 0).put("topicDescription", "")
                .put("participants", new JSONArray());
        s.topics.put(t.getString("topicId"), t);
        return t;
    }

    static JSONObject baseInfo(JSONObject b) throws Exception {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"blogId", "content", "accountId", "accountName", "accountType", "publishTime",
                "forwardFrom", "baseBlogId", "blogScopeType", "location", "sourceId", "sourceName", "isDeleted"})
            if (b.has(key))
                info.put(key, b.get(key));
        info.put("accountImage", "");
        JSONArray res = b.getJSONArray("resources");
        for (int i = 0; i < res.length(); i++)
            if (res.getJSONObject(i).optInt("resourceType") == 0) {
                info.put("firstPicture", res.getJSONObject(i));
                break;
            }
        return info;
    }

    static boolean contains(JSONArray list, String field, String value) {
        for (int i = 0; i < list.length(); i++)
            if (value.equals(list.optJSONObject(i).optString(field)))
                return true;
        return false;
    }

    static List<JSONObject> commentsOf(State s, String blogId, boolean repliesToo) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : s.comments.values())
            if (c.optString("blogId").equals(blogId) && (repliesToo || c.optString("replyCommentId").isEmpty()))
                list.add(c);
        return list;
    }

    static JSONArray last(JSONArray people, int n) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, people.length() - n); i < people.length(); i++)
            out.put(people.opt(i));
        return out;
    }

    static JSONArray labelsOf(State s, JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : strings(ids))
            for (int i = 0; i < s.labels.length(); i++)
                if (id.equals(s.labels.getJSONObject(i).optString("id")))
                    out.put(s.labels.getJSONObject(i));
        return out;
    }

    /** A flat comment of the lists (BlogCommentModel). */
    static JSONObject flatComment(State s, JSONObject c) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"commentId", "blogId", "content", "userId", "userName", "publishTime", "replyCommentId"})
            out.put(key, c.opt(key));
        JSONObject replied = s.comments.get(c.optString("repliedCommentId"));
        if (replied != null)
            out.put("repliedUserId", replied.get("userId")).put("repliedUserName", replied.get("userName"));
        return out;
    }

    /** A comment with its replies, praises and labels (BlogCommentV2Model). */
    static JSONObject fullComment(State s, JSONObject c, String me) throws Exception {
        JSONObject out = flatComment(s, c);
        JSONArray replies = new JSONArray();
        for (JSONObject r : s.comments.values())
            if (c.getString("commentId").equals(r.optString("replyCommentId"))) {
                JSONObject reply = flatComment(s, r);
                reply.put("replyCommentId", c.getString("commentId"));
                replies.put(reply);
            }
        JSONArray praises = c.getJSONArray("praises");
        out.put("replyList", replies).put("replyCount", replies.length())
                .put("praiseList", praises).put("praiseCount", praises.length()).put("isPraise", contains(praises, "userId", me))
                .put("forwardList", c.getJSONArray("forwards")).put("forwardCount", c.getJSONArray("forwards").length())
                .put("labelList", labelsOf(s, c.getJSONArray("labels")));
        JSONObject blog = s.blogs.get(c.getString("blogId"));
        if (blog != null)
            out.put("blogInfo", baseInfo(blog));
        return out;
    }

    /** A blog as the lists and the detail read it (BlogModelV1); v2 carries full comments. */
    static JSONObject render(State s, JSONObject b, String me, int commentNum, int forwardNum, int praiseNum, boolean v2) throws Exception {
        JSONObject out = new JSONObject();
        out.put("blogInfo", baseInfo(b));
        JSONObject base = s.blogs.get(b.optString("baseBlogId"));
        if (base != null)
            out.put("baseBlog", baseInfo(base));
        List<JSONObject> all = commentsOf(s, b.getString("blogId"), true);
        List<JSONObject> top = commentsOf(s, b.getString("blogId"), false);
        JSONArray comments = new JSONArray();
        List<JSONObject> shown = v2 ? top : all;
        for (int i = 0; i < shown.size() && i < commentNum; i++)
            comments.put(v2 ? fullComment(s, shown.get(i), me) : flatComment(s, shown.get(i)));
        JSONArray praises = b.getJSONArray("praises");
        JSONArray resources = new JSONArray();
        JSONArray res = b.getJSONArray("resources");
        for (int i = 0; i < res.length(); i++)
            resources.put(new JSONObject(res.getJSONObject(i).toString()).put("blogId", b.get("blogId"))
                    .put("resourceId", b.get("blogId") + "-" + i));
        JSONArray topics = new JSONArray();
        for (String title : strings(b.getJSONArray("topics")))
            topics.put(new JSONObject().put("title", title));
        out.put("commentCount", v2 ? top.size() : all.size()).put("commentAndReplyCount", all.size())
                .put("forwardCount", b.getJSONArray("forwards").length()).put("praiseCount", praises.length())
                .put("isFavor", s.isFavor(me, b.getString("blogId"))).put("isPraise", contains(praises, "userId", me))
                .put("praiseList", last(praises, praiseNum)).put("forwardList", last(b.getJSONArray("forwards"), forwardNum))
                .put("commentList", comments).put("topicList", topics).put("labelList", labelsOf(s, b.getJSONArray("labels")))
                .put("hotCommentList", new JSONArray()).put("resourceList", resources)
                .put("isTop", b.getInt("level") > 0).put("level", b.getInt("level"));
        return out;
    }

    static boolean follows(State s, String me, String account) {
        List<String> list = s.follows.get(me);
        return list != null && list.contains(account);
    }

    /** Whether the blog belongs in the list of the given kind for the signed-in user. */
    static boolean inList(State s, String kind, JSONObject b, String me, StandInServer.Exchange ex) throws Exception {
        String author = b.getString("accountId");
        String keyword = ex.query("keyword");
        if (keyword != null && !keyword.isEmpty() && !b.getString("content").contains(keyword))
            return false;
        if ("all".equals(kind) || "search".equals(kind) || "org".equals(kind) || "share".equals(kind))
            return true;
        if ("navigation".equals(kind))
            return strings(b.getJSONArray("labels")).contains(firstOf(ex, "navigationId"));
        if ("attention".equals(kind))
            return author.equals(me) || follows(s, me, author);
        if ("mine".equals(kind))
            return author.equals(me);
        if ("profile".equals(kind))
            return author.equals(firstOf(ex, "accountId", "accountInstanceId", "userId"));
        if ("favor".equals(kind))
            return s.isFavor(me, b.getString("blogId"));
        if ("group".equals(kind))
            return b.optString("groupId").equals(firstOf(ex, "groupId", "objectNo"));
        if ("project".equals(kind))
            return !b.optString("sourceId").isEmpty() && (firstOf(ex, "projectId", "topicId", "sourceId") == null
                    || b.optString("sourceId").equals(firstOf(ex, "projectId", "topicId", "sourceId")));
        if ("topic".equals(kind))
            return strings(b.getJSONArray("topics")).contains(firstOf(ex, "topic", "topicName", "title"));
        if ("detail".equals(kind))
            return b.getString("blogId").equals(firstOf(ex, "blogId"));
        return false;
    }

    static String firstOf(StandInServer.Exchange ex, String... names) {
        for (String name : names) {
            String v = ex.query(name);
            if (v != null && !v.isEmpty())
                return v;
        }
        return null;
    }

    static JSONObject mustBlog(State s, StandInServer.Exchange ex, String id) throws Exception {
        JSONObject b = s.blogs.get(id);
        if (b == null || b.getBoolean("isDeleted")) {
            fail(ex, 400, "The post has been deleted");
            return null;
        }
        return b;
    }

    public static void register(final StandInServer server) {
        users = SsoRoutes.users(server);
        String blog = "/blog/+";
        for (final String[] send : new String[][]{{"user", "0"}, {"group", "0"}, {"project", "0"}, {"service", "3"}}) {
            route(server, "POST", blog + "v1/blogs/" + send[0], new Body() {
                public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                    JSONObject in = ex.jsonBody();
                    if (in.optString("content").trim().isEmpty() && in.optJSONArray("resources") == null && !in.has("forwardFrom")) {
                        fail(ex, 500, "The content is empty");
                        return;
                    }
                    if ("group".equals(send[0]) && in.optString("groupId").isEmpty()) {
                        fail(ex, 500, "groupId is required");
                        return;
                    }
                    String account = in.optString("accountId", "");
                    JSONObject b = newBlog(s, me, in, account.isEmpty() ? me : account,
                            account.isEmpty() ? Integer.parseInt(send[1]) : in.optInt("accountType", 3));
                    if (b == null) {
                        fail(ex, 400, "The post has been deleted");
                        return;
                    }
                    ok(ex, render(s, b, me, 0, 0, 0, false));
                }
            });
        }
        route(server, "GET", blog + "v1/blogs/top", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONArray levels = new JSONArray();
                for (int level = 1; level <= 2; level++) {
                    JSONArray list = new JSONArray();
                    for (JSONObject b : s.blogs.values())
                        if (b.getInt("level") == level && !b.getBoolean("isDeleted") && (b.optLong("topEnd") == 0 || b.optLong("topEnd") > System.currentTimeMillis()))
                            list.put(render(s, b, me, 3, 10, 10, false));
                    if (list.length() > 0)
                        levels.put(new JSONObject().put("level", level).put("blogList", list));
                }
                ok(ex, levels);
            }
        });
        route(server, "PUT", blog + "v1/blogs/scope", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject in = ex.jsonBody();
                JSONObject b = mustBlog(s, ex, in.optString("blogId"));
                if (b == null)
                    return;
                if (!b.getString("authorId").equals(me)) {
                    fail(ex, 403, "Not allowed");
                    return;
                }
                b.put("blogScopeType", in.optInt("blogScopeType", 1));
                b.put("scopes", in.optJSONArray("scopes") == null ? new JSONArray() : in.getJSONArray("scopes"));
                ok(ex, null);
            }
        });
        route(server, "GET", blog + "v1/blogs/(all|attention|org|share|project|profile|mine|group|topic|favor|search|detail|navigation)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                String kind = ex.group(1);
                int limit = intArg(ex, "limit", 10);
                String cursor = ex.query("cursor");
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject b : s.blogs.values())
                    if (!b.getBoolean("isDeleted") && inList(s, kind, b, me, ex)
                            && (cursor == null || b.getLong("publishTime") < Long.parseLong(cursor)))
                        found.add(0, b);
                JSONArray page = new JSONArray();
                for (int i = 0; i < found.size() && i < limit; i++)
                    page.put(render(s, found.get(i), me, intArg(ex, "commentNum", 3), intArg(ex, "forwardNum", 10), intArg(ex, "praiseNum", 10), false));
                ex.dataResult2(200, "", page, found.size());
            }
        });
        route(server, "GET", blog + "v(1|2)/blogs/([^/]+)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = mustBlog(s, ex, ex.group(2));
                if (b != null)
                    ok(ex, render(s, b, me, intArg(ex, "commentSize", 3), intArg(ex, "forwardSize", 10), intArg(ex, "praiseSize", 10), "2".equals(ex.group(1))));
            }
        });
        route(server, "DELETE", blog + "v1/blogs/([^/]+)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = mustBlog(s, ex, ex.group(1));
                if (b == null)
                    return;
                if (!b.getString("authorId").equals(me)) {
                    fail(ex, 403, "Only the author can delete a post");
                    return;
                }
                b.put("isDeleted", true);
                ok(ex, null);
            }
        });
        for (final String method : new String[]{"POST", "DELETE"}) {
            route(server, method, blog + "v1/blogs/([^/]+)/praise", new Body() {
                public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                    JSONObject b = mustBlog(s, ex, ex.group(1));
                    if (b != null) {
                        praise(b.getJSONArray("praises"), me, "POST".equals(ex.method()), s.now());
                        if ("POST".equals(ex.method()))
                            notice(s, b.getString("authorId"), me, 3, b, "", "");
                        ok(ex, null);
                    }
                }
            });
        }
        route(server, "PUT", blog + "v1/blogs/([^/]+)/top", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = mustBlog(s, ex, ex.group(1));
                if (b != null) {
                    b.put("level", 1).put("topEnd", ex.jsonBody().optLong("endTime"));
                    ok(ex, null);
                }
            }
        });
        route(server, "DELETE", blog + "v1/blogs/([^/]+)/top", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = mustBlog(s, ex, ex.group(1));
                if (b != null) {
                    b.put("level", 0);
                    ok(ex, null);
                }
            }
        });
        route(server, "GET", blog + "v1/blogs/([^/]+)/securities", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = mustBlog(s, ex, ex.group(1));
                if (b != null)
                    ok(ex, b.getJSONArray("scopes"));
            }
        });
        route(server, "GET", blog + "v1/(blogs|comments)/([^/]+)/(forwards|praises)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject item = "blogs".equals(ex.group(1)) ? mustBlog(s, ex, ex.group(2)) : s.comments.get(ex.group(2));
                if (item == null) {
                    if ("comments".equals(ex.group(1)))
                        fail(ex, 400, "The comment has been deleted");
                    return;
                }
                JSONArray people = item.optJSONArray(ex.group(3));
                ok(ex, page(people == null ? new JSONArray() : people, ex.query("lastQueryTime"), intArg(ex, "pageSize", 10), true));
            }
        });
        route(server, "POST", blog + "v1/blogs/labels", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = mustBlog(s, ex, ex.form("blogId"));
                if (b != null) {
                    b.put("labels", splitIds(ex.form("labelIds")));
                    ok(ex, null);
                }
            }
        });
        route(server, "GET", blog + "v2/labels", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                ok(ex, s.labels);
            }
        });
        registerComments(server, blog);
        registerAccounts(server, blog);
        registerSquare(server);
        registerBulletins(server);
    }

    static JSONArray splitIds(String ids) {
        JSONArray out = new JSONArray();
        if (ids == null)
            return out;
        String text = ids.trim();
        try {
            if (text.startsWith("["))
                return new JSONArray(text);
        } catch (Exception ignored) {
        }
        for (String id : text.split(","))
            if (!id.trim().isEmpty())
                out.put(id.trim());
        return out;
    }

    static void praise(JSONArray praises, String me, boolean on, long time) throws Exception {
        for (int i = praises.length() - 1; i >= 0; i--)
            if (me.equals(praises.getJSONObject(i).optString("userId")))
                praises.remove(i);
        if (on)
            praises.put(person(me, time));
    }

    /** Items by publishTime: after the cursor when ascending, before it when not; cursor "0" (the app's first page) is none. */
    static JSONArray page(JSONArray items, String lastQueryTime, int size, boolean newestFirst) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++)
            if (newestFirst) list.add(0, items.getJSONObject(i)); else list.add(items.getJSONObject(i));
        JSONArray out = new JSONArray();
        for (JSONObject item : list) {
            long t = item.optLong("publishTime");
            if (lastQueryTime != null && !lastQueryTime.isEmpty() && !"0".equals(lastQueryTime)
                    && (newestFirst ? t >= Long.parseLong(lastQueryTime) : t <= Long.parseLong(lastQueryTime)))
                continue;
            if (out.length() >= size)
                break;
            out.put(item);
        }
        return out;
    }

    // ------------------------------------------------------------------ comments

    static void registerComments(final StandInServer server, String blog) {
        route(server, "POST", blog + "v1/comments", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject in = ex.jsonBody();
                JSONObject b = mustBlog(s, ex, in.optString("blogId"));
                if (b == null)
                    return;
                if (in.optString("content").trim().isEmpty()) {
                    fail(ex, 500, "The comment is empty");
                    return;
                }
                String replyTo = in.optString("replyCommentId", "");
                JSONObject replied = replyTo.isEmpty() ? null : s.comments.get(replyTo);
                if (!replyTo.isEmpty() && replied == null) {
                    fail(ex, 400, "The comment has been deleted");
                    return;
                }
                String id = in.optString("commentId", "");
                if (id.isEmpty() || s.comments.containsKey(id))
                    id = s.id("comment");
                JSONObject c = new JSONObject().put("commentId", id).put("blogId", b.get("blogId"))
                        .put("content", in.getString("content")).put("userId", me).put("userName", nameOf(me))
                        .put("publishTime", s.now()).put("praises", new JSONArray()).put("forwards", new JSONArray()).put("labels", new JSONArray())
                        .put("atAccountIds", in.optJSONArray("atAccountIds") == null ? new JSONArray() : in.getJSONArray("atAccountIds"));
                if (replied != null) {
                    // a reply hangs under the top comment of its thread
                    String top = replied.optString("replyCommentId", "");
                    c.put("replyCommentId", top.isEmpty() ? replyTo : top).put("repliedCommentId", replyTo);
                }
                s.comments.put(id, c);
                if (replied != null)
                    notice(s, replied.getString("userId"), me, 2, b, id, c.getString("content"));
                else
                    notice(s, b.getString("authorId"), me, 1, b, id, c.getString("content"));
                for (String at : strings(c.getJSONArray("atAccountIds")))
                    notice(s, at, me, 4, b, id, c.getString("content"));
                ok(ex, fullComment(s, c, me));
            }
        });
        route(server, "DELETE", blog + "v1/comments/([^/]+)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject c = s.comments.get(ex.group(1));
                if (c == null) {
                    fail(ex, 400, "The comment has been deleted");
                    return;
                }
                JSONObject b = s.blogs.get(c.getString("blogId"));
                if (!c.getString("userId").equals(me) && (b == null || !b.getString("authorId").equals(me))) {
                    fail(ex, 403, "Not allowed");
                    return;
                }
                for (Iterator<JSONObject> it = s.comments.values().iterator(); it.hasNext(); )
                    if (it.next().optString("replyCommentId").equals(ex.group(1)))
                        it.remove();
                s.comments.remove(ex.group(1));
                ok(ex, null);
            }
        });
        route(server, "GET", blog + "v1/comments/([^/]+)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject c = s.comments.get(ex.group(1));
                if (c == null)
                    fail(ex, 400, "The comment has been deleted");
                else
                    ok(ex, fullComment(s, c, me));
            }
        });
        for (final String method : new String[]{"POST", "DELETE"}) {
            route(server, method, blog + "v1/comments/([^/]+)/praise", new Body() {
                public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                    JSONObject c = s.comments.get(ex.group(1));
                    if (c == null) {
                        fail(ex, 400, "The comment has been deleted");
                        return;
                    }
                    praise(c.getJSONArray("praises"), me, "POST".equals(ex.method()), s.now());
                    if ("POST".equals(ex.method()))
                        notice(s, c.getString("userId"), me, 6, s.blogs.get(c.getString("blogId")), c.getString("commentId"), c.getString("content"));
                    ok(ex, null);
                }
            });
        }
        route(server, "GET", blog + "v2/blogs/([^/]+)/comments", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                if (mustBlog(s, ex, ex.group(1)) == null)
                    return;
                JSONArray all = new JSONArray();
                for (JSONObject c : commentsOf(s, ex.group(1), false))
                    all.put(fullComment(s, c, me));
                ok(ex, page(all, ex.query("lastQueryTime"), intArg(ex, "pageSize", Integer.MAX_VALUE), false));
            }
        });
        route(server, "GET", blog + "v1/comments/([^/]+)/replies", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject c = s.comments.get(ex.group(1));
                if (c == null) {
                    fail(ex, 400, "The comment has been deleted");
                    return;
                }
                ok(ex, page(fullComment(s, c, me).getJSONArray("replyList"), ex.query("lastQueryTime"), intArg(ex, "pageSize", Integer.MAX_VALUE), false));
            }
        });
        route(server, "POST", blog + "v1/comments/labels", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject c = s.comments.get(ex.form("blogId"));
                if (c == null) {
                    fail(ex, 400, "The comment has been deleted");
                    return;
                }
                c.put("labels", splitIds(ex.form("labelIds")));
                ok(ex, null);
            }
        });
    }

    // ------------------------------------------------------------------ accounts and follows

    static JSONObject account(State s, String id, String me) throws Exception {
        int blogs = 0, fans = 0;
        for (JSONObject b : s.blogs.values())
            if (b.getString("accountId").equals(id) && !b.getBoolean("isDeleted"))
                blogs++;
        for (List<String> followed : s.follows.values())
            if (followed.contains(id))
                fans++;
        List<String> mine = s.follows.get(id);
        return new JSONObject().put("accountId", id).put("accountInstanceId", id).put("accountName", nameOf(id))
                .put("accountType", 0).put("accountImage", "").put("accountBackground", "")
                .put("blogCount", blogs).put("followCount", mine == null ? 0 : mine.size()).put("funsCount", fans)
                .put("isFollow", follows(s, me, id) ? 1 : 0).put("isSelf", id.equals(me) ? 1 : 0).put("belongUserId", id);
    }

    static void registerAccounts(final StandInServer server, String blog) {
        route(server, "GET", blog + "v1/accounts/([^/]+)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                ok(ex, account(s, ex.group(1), me));
            }
        });
        route(server, "*", blog + "v1/accounts/([^/]+)/follow", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                String id = ex.group(1);
                List<String> list = s.follows.get(me);
                if (list == null)
                    s.follows.put(me, list = new ArrayList<String>());
                if ("GET".equals(ex.method())) {
                    ok(ex, list.contains(id));
                } else if (id.equals(me)) {
                    fail(ex, 500, "You cannot follow yourself");
                } else {
                    list.remove(id);
                    if ("POST".equals(ex.method()))
                        list.add(id);
                    ok(ex, null);
                }
            }
        });
        route(server, "GET", blog + "blog/account/managed", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                ex.dataResult(true, "", new JSONArray().put(account(s, me, me)));
            }
        });
        route(server, "GET", blog + "v1/projects/([^/]+)/isMember", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject t = s.topics.get(ex.group(1));
                if (t == null)
                    fail(ex, 400, "No such project");
                else
                    ok(ex, isMember(t, me));
            }
        });
    }

    // ------------------------------------------------------------------ square, topics and projects (UAM odata)

    /** Answers an odata method call: {"d": {name: "<json text>"}}. */
    static void odata(StandInServer.Exchange ex, String name, Object value) throws Exception {
        ex.json(200, new JSONObject().put("d", new JSONObject().put(name, value.toString())));
    }

    static JSONObject sv(boolean ok, String message) throws Exception {
        return new JSONObject().put("s", ok ? 1 : 0).put("m", message == null ? "" : message);
    }

    static boolean isMember(JSONObject project, String user) throws Exception {
        return project.getString("authorId").equals(user) || contains(project.getJSONArray("participants"), "accountInstanceId", user);
    }

    static JSONObject topicRow(JSONObject t) throws Exception {
        JSONObject row = new JSONObject(t.toString());
        row.remove("participants");
        for (String key : new String[]{"topicStartTime", "totalCount", "lastUpdateTime", "topicType", "accountType"})
            row.put(key, String.valueOf(row.get(key)));
        return row;
    }

    /** Topics (type "2", topicType 0), projects ("1", topicType 1), people ("3") and blogs ("4") matching title. */
    static JSONArray search(State s, String me, String title, JSONArray types) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            String kind = type.optString("type");
            int top = type.optInt("top", 10);
            JSONArray rows = new JSONArray();
            if ("1".equals(kind) || "2".equals(kind)) {
                List<JSONObject> list = new ArrayList<JSONObject>(s.topics.values());
                java.util.Collections.sort(list, new java.util.Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return b.optInt("totalCount") - a.optInt("totalCount");
                    }
                });
                for (JSONObject t : list)
                    if (rows.length() < top && t.getInt("topicType") == ("1".equals(kind) ? 1 : 0) && t.getString("title").contains(title))
                        rows.put(topicRow(t));
            } else if ("3".equals(kind)) {
                List<String> seen = new ArrayList<String>();
                for (JSONObject b : s.blogs.values()) {
                    String id = b.getString("accountId");
                    if (rows.length() < top && !seen.contains(id) && nameOf(id).contains(title)) {
                        seen.add(id);
                        rows.put(new JSONObject().put("accountName", nameOf(id)).put("accountImage", "")
                                .put("accountType", b.get("accountType")).put("accountInstanceId", id));
                    }
                }
            } else if ("4".equals(kind)) {
                for (JSONObject b : s.blogs.values())
                    if (rows.length() < top && !b.getBoolean("isDeleted") && b.getString("content").contains(title))
                        rows.put(render(s, b, me, 0, 0, 0, false));
            }
            out.put(new JSONObject().put("type", Integer.parseInt(kind.isEmpty() ? "0" : kind)).put("result", rows));
        }
        return out;
    }

    static List<String> participants(String text) throws Exception {
        List<String> ids = new ArrayList<String>();
        JSONArray array = text == null || text.isEmpty() ? new JSONArray() : new JSONArray(text);
        for (int i = 0; i < array.length(); i++)
            ids.add(array.getJSONObject(i).getString("accountInstanceId"));
        return ids;
    }

    static JSONObject project(State s, String id) throws Exception {
        JSONObject t = s.topics.get(id);
        return t != null && t.getInt("topicType") == 1 ? t : null;
    }

    static void registerSquare(final StandInServer server) {
        String odata = "/uam/+odata/";
        for (final String q : new String[]{"blog.getHotTopic", "blog.getAllowParticipantProject"}) {
            UamRoutes.query(server, q, new StandInServer.Handler() {
                public void handle(StandInServer.Exchange ex) throws Exception {
                    State s = state(server);
                    JSONArray results = new JSONArray();
                    synchronized (s) {
                        for (JSONObject t : s.topics.values())
                            if ("blog.getHotTopic".equals(q) ? t.getInt("topicType") == 0 : t.getInt("topicType") == 1 && isMember(t, ex.user()))
                                results.put(topicRow(t));
                    }
                    ex.json(200, new JSONObject().put("d", new JSONObject().put("results", results).put("__count", results.length())));
                }
            });
        }
        route(server, "POST", odata + "searchBlogContext", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject in = ex.jsonBody();
                odata(ex, "searchBlogContext", search(s, me, in.optString("title", ""), new JSONArray(in.optString("types", "[]"))));
            }
        });
        route(server, "POST", odata + "getSquareInfo", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                odata(ex, "getSquareInfo", search(s, me, "", new JSONArray(ex.jsonBody().optString("types", "[]"))));
            }
        });
        route(server, "POST", odata + "getProjectDetail", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject t = project(s, ex.jsonBody().optString("topicId"));
                if (t == null)
                    ex.json(200, new JSONObject().put("d", new JSONObject()));
                else
                    odata(ex, "getProjectDetail", new JSONObject().put("participants", t.getJSONArray("participants")).put("projectTopic", topicRow(t)));
            }
        });
        route(server, "GET", odata + "getProjectDetailByTitle", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                for (JSONObject t : s.topics.values())
                    if (t.getInt("topicType") == 1 && t.getString("title").equals(ex.query("title"))) {
                        odata(ex, "getProjectDetailByTitle", sv(true, null).put("r", new JSONObject().put("topicId", t.get("topicId"))));
                        return;
                    }
                odata(ex, "getProjectDetailByTitle", sv(false, "No such project"));
            }
        });
        route(server, "POST", odata + "createProject", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject in = ex.jsonBody();
                String title = in.optString("title", "").trim();
                for (JSONObject t : s.topics.values())
                    if (t.getInt("topicType") == 1 && t.getString("title").equals(title)) {
                        odata(ex, "createProject", sv(false, "Project name cannot be repeated"));
                        return;
                    }
                if (title.isEmpty()) {
                    odata(ex, "createProject", sv(false, "The project name is empty"));
                    return;
                }
                JSONObject t = newTopic(s, me, title, 1);
                for (String id : participants(in.optString("participant")))
                    t.getJSONArray("participants").put(new JSONObject().put("accountInstanceId", id).put("accountType", 0));
                odata(ex, "createProject", sv(true, null).put("r", t.get("topicId")));
            }
        });
        route(server, "POST", odata + "getMyNotReadMsgCount", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                Long read = s.readTimes.get(me);
                long since = read == null ? 0 : read;
                int comments = 0, mentions = 0;
                for (JSONObject c : s.comments.values()) {
                    JSONObject b = s.blogs.get(c.getString("blogId"));
                    if (c.getLong("publishTime") > since && !c.getString("userId").equals(me) && b != null && b.getString("authorId").equals(me))
                        comments++;
                    if (c.getLong("publishTime") > since && strings(c.getJSONArray("atAccountIds")).contains(me))
                        mentions++;
                }
                for (JSONObject b : s.blogs.values())
                    if (b.getLong("publishTime") > since && !b.getBoolean("isDeleted") && strings(b.getJSONArray("atAccountIds")).contains(me))
                        mentions++;
                JSONObject row = new JSONObject().put("accountInstanceId", me).put("accountType", "0")
                        .put("commentMeCount", String.valueOf(comments)).put("mentionMeCount", String.valueOf(mentions));
                ex.json(200, new JSONObject().put("d", new JSONObject().put("result", new JSONArray().put(row))));
            }
        });
        route(server, "POST", odata + "readCommentMeBlogByAccount", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                s.readTimes.put(me, s.now());
                odata(ex, "readCommentMeBlogByAccount", sv(true, null));
            }
        });
        for (final String name : new String[]{"updateProject", "editProjectParticipant", "DelProjectParticipant", "delProject"}) {
            route(server, "POST", odata + name, new Body() {
                public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                    JSONObject in = ex.jsonBody();
                    JSONObject t = project(s, in.optString("topicId"));
                    if (t == null) {
                        odata(ex, name, sv(false, "No such project"));
                        return;
                    }
                    if (!t.getString("authorId").equals(me)) {
                        odata(ex, name, sv(false, "Only the project's creator can change it"));
                        return;
                    }
                    JSONArray members = t.getJSONArray("participants");
                    if ("updateProject".equals(name)) {
                        if (in.has("title"))
                            t.put("title", in.getString("title"));
                        if (in.has("topicDescription"))
                            t.put("topicDescription", in.getString("topicDescription"));
                        t.put("lastUpdateTime", s.now());
                    } else if ("delProject".equals(name)) {
                        s.topics.remove(t.getString("topicId"));
                    } else {
                        for (String id : participants(in.optString("participant"))) {
                            for (int i = members.length() - 1; i >= 0; i--)
                                if (id.equals(members.getJSONObject(i).optString("accountInstanceId")))
                                    members.remove(i);
                            if ("editProjectParticipant".equals(name))
                                members.put(new JSONObject().put("accountInstanceId", id).put("accountType", 0));
                        }
                    }
                    odata(ex, name, sv(true, null));
                }
            });
        }
    }

    // ------------------------------------------------------------------ bulletins (UAM api)

    static JSONObject group(StandInServer server, String groupId) throws Exception {
        JSONArray groups = server.state("contacts", new JSONObject()).optJSONArray("groups");
        if (groups == null)
            groups = new JSONObject(StandInServer.readData("contacts.json")).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++)
            if (groups.getJSONObject(i).optString("groupId").equals(groupId))
                return groups.getJSONObject(i);
        return null;
    }

    static boolean member(StandInServer server, String groupId, String user) throws Exception {
        JSONObject group = group(server, groupId);
        return group != null && strings(group.optJSONArray("members")).contains(user);
    }

    /** The bulletin when the user may see it, else null after answering why. */
    static JSONObject visibleBulletin(StandInServer server, StandInServer.Exchange ex, State s, String me, String id) throws Exception {
        if (s.bulletins.isEmpty()) {
            JSONArray seed = new JSONObject(StandInServer.readData("bulletins.json")).getJSONArray("bulletins");
            for (int i = 0; i < seed.length(); i++)
                s.bulletins.put(seed.getJSONObject(i).getString("bulletinId"), seed.getJSONObject(i));
        }
        if (id == null)
            return null;
        JSONObject b = s.bulletins.get(id);
        if (b == null) {
            fail(ex, 404, "The bulletin has been deleted");
            return null;
        }
        if (b.has("audience") ? !me.equals(b.optString("createdBy")) && !strings(b.getJSONArray("audience")).contains(me)
                : !member(server, b.getString("groupId"), me)) {
            fail(ex, 403, "Only the group's members see its bulletins");
            return null;
        }
        return b;
    }

    /**
     * Tells the bulletin's audience (a group's members, or an account's audience) over the message link: a bulletin
     * message (msg_type 12) in the group's chat, or from the account.
     */
    static void deliverBulletin(State s, JSONObject b, String me, boolean update) throws Exception {
        TcpMessageServer tcp = s.server.state("tcp", (TcpMessageServer) null);
        if (tcp == null)
            return;
        boolean group = !b.has("audience");
        JSONObject content = new JSONObject().put("bulletinId", b.get("bulletinId")).put("title", b.get("title"))
                .put("isImportant", b.optBoolean("isImportant")).put("isUpdate", update);
        List<String> to = group ? strings(group(s.server, b.getString("groupId")).optJSONArray("members")) : strings(b.getJSONArray("audience"));
        for (String user : to)
            if (!user.equals(me))
                tcp.push(user, new JSONObject().put("msg_id", java.util.UUID.randomUUID().toString().replace("-", "")).put("msg_type", 12)
                        .put("from_id", group ? me : b.getString("accountId")).put("from_name", group ? nameOf(me) : b.getString("accountId"))
                        .put("from_type", group ? 1 : 5).put("to_id", group ? b.getString("groupId") : user)
                        .put("to_name", "").put("to_type", group ? 2 : 1).put("send_time", System.currentTimeMillis()).put("is_read", 0)
                        .put("content", java.util.Base64.getEncoder().encodeToString(content.toString().getBytes("UTF-8"))));
    }

    /**
     * The users an account's bulletin goes to (AnnouncementSelectVisibleRangeFragment's receiveScope): everyone for
     * 0 (all), the account's followers for 1 (fans), else the listed users (accountType 0) and the
     * members of the listed groups (1, 9); organisations are not expanded.
     */
    static List<String> audience(State s, JSONObject in, String account) throws Exception {
        List<String> users = new ArrayList<String>();
        int scope = in.optInt("receiveScope", 1);
        if (scope == 0)
            users.addAll(SsoRoutes.users(s.server).keySet());
        for (Map.Entry<String, List<String>> follow : s.follows.entrySet())
            if (scope == 1 && follow.getValue().contains(account))
                users.add(follow.getKey());
        JSONArray receivers = in.optJSONArray("receivers");
        for (int i = 0; receivers != null && i < receivers.length(); i++) {
            JSONObject r = receivers.getJSONObject(i);
            JSONObject group = r.optInt("accountType") == 0 ? null : group(s.server, r.optString("accountInstanceId"));
            for (String id : r.optInt("accountType") == 0 ? java.util.Collections.singletonList(r.optString("accountInstanceId"))
                    : group == null ? new ArrayList<String>() : strings(group.optJSONArray("members")))
                if (!users.contains(id))
                    users.add(id);
        }
        return users;
    }

    static JSONObject newBulletin(State s, String me, JSONObject in) throws Exception {
        JSONObject b = new JSONObject().put("bulletinId", s.id("bulletin")).put("title", in.getString("title"))
                .put("content", in.optString("content")).put("createdBy", me).put("createdName", nameOf(me))
                .put("createdDate", s.now()).put("isImportant", false)
                .put("resources", in.optJSONArray("resources") == null ? new JSONArray() : in.getJSONArray("resources"));
        s.bulletins.put(b.getString("bulletinId"), b);
        return b;
    }

    static void registerBulletins(final StandInServer server) {
        String api = "/uam/api/+v1/bulletins";
        route(server, "POST", api, new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                visibleBulletin(server, ex, s, me, null);
                JSONObject in = ex.jsonBody();
                if (!member(server, in.optString("groupId"), me)) {
                    fail(ex, 403, "Only the group's members post its bulletins");
                } else if (in.optString("title").trim().isEmpty()) {
                    fail(ex, 500, "The title is empty");
                } else {
                    JSONObject b = newBulletin(s, me, in).put("groupId", in.getString("groupId"));
                    deliverBulletin(s, b, me, false);
                    ok(ex, b);
                }
            }
        });
        route(server, "POST", "/uam/api/+v1/accounts/([^/]+)/bulletins", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                visibleBulletin(server, ex, s, me, null);
                JSONObject in = ex.jsonBody();
                List<String> audience = audience(s, in, ex.group(1));
                if (in.optString("title").trim().isEmpty()) {
                    fail(ex, 500, "The title is empty");
                } else if (audience.isEmpty()) {
                    fail(ex, 500, "Select the receivers");
                } else {
                    JSONObject b = newBulletin(s, me, in).put("accountId", ex.group(1)).put("receiveScope", in.optInt("receiveScope"))
                            .put("audience", new JSONArray(audience));
                    deliverBulletin(s, b, me, false);
                    ok(ex, b);
                }
            }
        });
        route(server, "GET", api, new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                visibleBulletin(server, ex, s, me, null);
                String groupId = ex.query("groupId");
                if (!member(server, groupId, me)) {
                    fail(ex, 403, "Only the group's members see its bulletins");
                    return;
                }
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject b : s.bulletins.values())
                    if (b.optString("groupId").equals(groupId))
                        list.add(b);
                java.util.Collections.sort(list, new java.util.Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(b.optLong("createdDate"), a.optLong("createdDate"));
                    }
                });
                ok(ex, new JSONArray(list));
            }
        });
        route(server, "GET", api + "/([^/]+)", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = visibleBulletin(server, ex, s, me, ex.group(1));
                if (b != null)
                    ok(ex, b);
            }
        });
        route(server, "*", api + "/([^/]+)(/important)?", new Body() {
            public void handle(StandInServer.Exchange ex, State s, String me) throws Exception {
                JSONObject b = visibleBulletin(server, ex, s, me, ex.group(1));
                if (b == null)
                    return;
                JSONObject group = group(server, b.optString("groupId"));
                if (!me.equals(b.getString("createdBy")) && (group == null || !me.equals(group.optString("ownerId")))) {
                    fail(ex, 403, "Only the author or the group's owner may change a bulletin");
                } else if ("DELETE".equals(ex.method()) && ex.group(2) == null) {
                    s.bulletins.remove(ex.group(1));
                    ok(ex, null);
                } else if ("PUT".equals(ex.method()) && ex.group(2) != null) {
                    b.put("isImportant", Boolean.parseBoolean(ex.query("important")));
                    ok(ex, new JSONObject());
                } else if ("PUT".equals(ex.method())) {
                    JSONObject in = ex.jsonBody();
                    if (in.optString("title").trim().isEmpty()) {
                        fail(ex, 500, "The title is empty");
                        return;
                    }
                    b.put("title", in.getString("title")).put("content", in.optString("content"));
                    deliverBulletin(s, b, me, true);
                    ok(ex, b);
                } else {
                    fail(ex, 405, "Method not allowed");
                }
            }
        });
    }
}
