/*
 * Stand-in for the UAM contact service (not the real service): the enterprise, units, users, groups, service
 * accounts, user fields, labels and friend companies that the app's contact sync, selectors and contact screens ask
 * for. Units, groups, accounts, fields, labels, friend companies, friends, friend requests and the invitations into
 * groups and enterprises are seeded from stubs/standin/data/contacts.json into state "contacts" (groups keep their
 * "members", which the TCP stand-in reads) and kept in memory: a unit added, a group created or joined, a request
 * agreed to or an account applied for stays. Whom a user follows is the microblog's state (BlogRoutes). The users
 * and enterprises are those of users.json (SsoRoutes), the projects those of the microblog (BlogRoutes). Also a plain web page (/web/...) for the in-app browser. Contact calls need a valid
 * access token.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ContactRoutes {

    /** The contact data, loaded once; changes are made under its lock. */
    static JSONObject data(StandInServer server) throws Exception {
        synchronized (ContactRoutes.class) {
            JSONObject data = server.state("contacts", new JSONObject());
            if (data.length() == 0) {
                JSONObject loaded = new JSONObject(StandInServer.readData("contacts.json"));
                long now = System.currentTimeMillis();
                for (String list : new String[]{"organizations", "groups"})
                    for (JSONObject item : items(loaded, list))
                        item.put("lastUpdatedDate", now);
                for (java.util.Iterator<String> keys = loaded.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, loaded.get(key));
                }
                // the accounts' "isFollow" of the data file: each user's follows, kept with the microblog's (one state)
                for (String userId : SsoRoutes.users(server).keySet())
                    for (JSONObject account : items(loaded, "accounts"))
                        if (account.optBoolean("isFollow"))
                            follow(server, userId, account.getString("accountId"), true);
            }
            return data;
        }
    }

    static List<JSONObject> items(JSONObject data, String list) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray array = data.optJSONArray(list);
        for (int i = 0; array != null && i < array.length(); i++)
            result.add(array.optJSONObject(i));
        return result;
    }

    /** The users of the caller's enterprise, as UAM hands them out. */
    static List<JSONObject> users(StandInServer server, String caller) throws Exception {
        JSONObject self = SsoRoutes.users(server).get(caller);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject user : SsoRoutes.users(server).values())
            if (self != null && self.optString("eCode").equals(user.optString("eCode")))
                result.add(UamRoutes.publicUser(user));
        return result;
    }

    /** A user as UAM hands it to the caller: isFriend tells whether the two are friends. */
    static JSONObject user(StandInServer server, JSONObject user, String caller) throws Exception {
        return UamRoutes.publicUser(user).put("isFriend", isFriend(server, caller, user.getString("userId")));
    }

    static boolean isFriend(StandInServer server, String a, String b) throws Exception {
        for (JSONObject pair : items(data(server), "friends"))
            if ((pair.optString("a").equals(a) && pair.optString("b").equals(b)) || (pair.optString("a").equals(b) && pair.optString("b").equals(a)))
                return true;
        return false;
    }

    /** The list of the contact data, made when missing. */
    static JSONArray list(JSONObject data, String name) throws Exception {
        if (data.optJSONArray(name) == null)
            data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    static void remove(JSONArray array, JSONObject item) {
        for (int i = array.length() - 1; i >= 0; i--)
            if (array.opt(i) == item)
                array.remove(i);
    }

    /** Makes the user follow the service account, or stop following it (the microblog's follows). */
    public static void follow(StandInServer server, String userId, String accountId, boolean follow) {
        BlogRoutes.State s = BlogRoutes.state(server);
        synchronized (s) {
            List<String> follows = s.follows.get(userId);
            if (follows == null)
                s.follows.put(userId, follows = new ArrayList<String>());
            follows.remove(accountId);
            if (follow)
                follows.add(accountId);
        }
    }

    /** The service account as the caller sees it: followed or not, as the microblog's follows (BlogRoutes) say. */
    static JSONObject account(StandInServer server, JSONObject account, String caller) throws Exception {
        BlogRoutes.State s = BlogRoutes.state(server);
        synchronized (s) {
            List<String> follows = s.follows.get(caller);
            return new JSONObject(account.toString()).put("isFollow", follows != null && follows.contains(account.getString("accountId")));
        }
    }

    static JSONObject find(JSONObject data, String list, String key, String value) {
        for (JSONObject item : items(data, list))
            if (value != null && value.equals(item.optString(key)))
                return item;
        return null;
    }

    /** The odata envelope: {"d": {name: "<{s,m,r} as text>"}}. */
    static void odata(StandInServer.Exchange ex, String name, boolean ok, String message, Object r) throws Exception {
        JSONObject result = new JSONObject().put("s", ok ? 1 : 0).put("m", message == null ? "" : message).put("r", r == null ? JSONObject.NULL : r);
        ex.json(200, new JSONObject().put("d", new JSONObject().put(name, result.toString())));
    }

    /** The caller's user id, or null after answering 401. */
    static String auth(StandInServer.Exchange ex) throws Exception {
        String user = ex.user();
        if (user == null)
            ex.json(401, new JSONObject().put("error", "invalid_token").put("error_description", "access token missing or expired"));
        return user;
    }

    static JSONObject group(JSONObject item) throws Exception {
        JSONObject group = new JSONObject(item.toString());
        group.remove("members");
        return group;
    }

    static JSONArray relations(JSONObject group) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            String userId = members.getString(i);
            result.put(new JSONObject().put("id", group.getString("groupId") + "_" + userId)
                    .put("groupId", group.getString("groupId")).put("userId", userId)
                    .put("memberRole", userId.equals(group.optString("ownerId")) ? 1 : 0)
                    .put("isDeleted", false).put("lastUpdatedDate", group.optLong("lastUpdatedDate")));
        }
        return result;
    }

    static boolean isMember(JSONObject group, String userId) {
        return group.optJSONArray("members") != null && group.optJSONArray("members").toString().contains("\"" + userId + "\"");
    }

    static long since(StandInServer.Exchange ex) {
        String value = ex.query("lastUpdatedDate");
        return value == null || value.isEmpty() ? Long.MIN_VALUE : Long.parseLong(value);
    }

    static JSONArray page(List<JSONObject> all, int page, int pageSize) {
        JSONArray result = new JSONArray();
        int from = Math.max(0, (page - 1) * pageSize);
        for (int i = from; i < all.size() && i < from + pageSize; i++)
            result.put(all.get(i));
        return result;
    }

    static int intQuery(StandInServer.Exchange ex, String name, int otherwise) {
        String value = ex.query(name);
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    static boolean matches(JSONObject item, String keyword, String... fields) {
        if (keyword == null || keyword.isEmpty())
            return true;
        for (String field : fields)
            if (item.optString(field).toLowerCase().contains(keyword.toLowerCase()))
                return true;
        return false;
    }

    public static void register(final StandInServer server) throws Exception {
        data(server);
        // ---- enterprise, fields, friend companies (ContactEnterpriseSync, ContactFieldsSync, ContactFriendCompanySync)
        StandInServer.Handler enterprise = ex -> {
            if (auth(ex) == null)
                return;
            JSONObject found = null;
            for (JSONObject item : items(new JSONObject(StandInServer.readData("users.json")), "enterprises"))
                if (item.getString("eCode").equals(ex.query("eCode")))
                    found = item;
            if (found == null)
                ex.dataResult(false, "enterprise not found", null);
            else
                ex.dataResult(true, null, new JSONArray().put(found));
        };
        server.route("GET", "/uam/api/enterprise/info", enterprise);
        server.route("GET", "/uam/contact/enterprise/info", enterprise);
        server.route("GET", "/uam/api/user/meta/fields", ex -> {
            if (auth(ex) != null)
                ex.dataResult(true, null, data(server).getJSONArray("fields"));
        });
        server.route("GET", "/uam/odata/getEnterpriseFriends", ex -> {
            if (auth(ex) != null)
                odata(ex, "getEnterpriseFriends", true, null, data(server).getJSONArray("friendCompanies"));
        });

        // ---- units and users (ContactApi.syncOrganizationData / syncUserData), search, adding a unit
        server.route("GET", "/uam/contact/context/organizations", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            List<JSONObject> orgs = items(data(server), "organizations");
            for (JSONObject org : orgs) {
                int childOrgs = 0, childUsers = 0;
                for (JSONObject other : orgs)
                    if (org.getString("orgId").equals(other.optString("parentId")))
                        childOrgs++;
                for (JSONObject other : users(server, user))
                    if (org.getString("orgId").equals(other.optString("orgId")))
                        childUsers++;
                result.put(new JSONObject(org.toString()).put("childOrgCount", childOrgs).put("childUserCount", childUsers));
            }
            ex.dataResult(true, null, result);
        });
        server.route("GET", "/uam/contact/context/users", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray(users(server, user));
            for (JSONObject other : SsoRoutes.users(server).values())
                if (isFriend(server, user, other.getString("userId")))
                    result.put(user(server, other, user));
            ex.dataResult(true, null, result);
        });
        server.route("GET", "/uam/contact/user", ex -> {
            String caller = auth(ex);
            if (caller == null)
                return;
            JSONObject user = SsoRoutes.users(server).get(ex.query("userId"));
            ex.dataResult(user != null, user == null ? "user not found" : null, user == null ? null : user(server, user, caller));
        });
        server.route("GET", "/uam/contact/users/search", ex -> {
            String caller = auth(ex);
            if (caller == null)
                return;
            // searchScope 1 (ALL_USER): the users of every enterprise, else the caller's colleagues; a nodeId (an
            // interaction node of the unified search) keeps those of the node's enterprise
            String nodeId = ex.query("nodeId");
            JSONObject node = find(new JSONObject(StandInServer.readData("interaction-nodes.json")), "nodes", "nodeId", nodeId);
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject user : "1".equals(ex.query("searchScope")) ? new ArrayList<JSONObject>(SsoRoutes.users(server).values()) : users(server, caller))
                if (matches(user, ex.query("keyword"), "name", "loginId", "mobile", "email")
                        && (nodeId == null || node != null && node.optString("eCode").equals(user.optString("eCode"))))
                    found.add(user(server, user, caller));
            ex.dataResult(true, null, page(found, intQuery(ex, "page", 1), intQuery(ex, "pageSize", 20)));
        });
        server.route("POST", "/uam/contact/org/add", ex -> {
            if (auth(ex) == null)
                return;
            String name = ex.form("name"), parentId = ex.form("parentId");
            JSONObject data = data(server);
            synchronized (ContactRoutes.class) {
                if (name == null || name.trim().isEmpty()) {
                    ex.dataResult(false, "name is required", null);
                    return;
                }
                // no parent: a unit at the top of the enterprise
                if (parentId != null && !parentId.isEmpty() && find(data, "organizations", "orgId", parentId) == null) {
                    ex.dataResult(false, "parent unit not found", null);
                    return;
                }
                for (JSONObject org : items(data, "organizations"))
                    if (String.valueOf(parentId).equals(String.valueOf(org.opt("parentId"))) && name.equals(org.optString("name"))) {
                        ex.dataResult(false, "a unit of this name exists", null);
                        return;
                    }
                JSONObject org = new JSONObject().put("orgId", "org-" + java.util.UUID.randomUUID().toString().substring(0, 8))
                        .put("parentId", parentId == null || parentId.isEmpty() ? null : parentId).put("name", name)
                        .put("eCode", SsoRoutes.users(server).get(ex.user()).optString("eCode"))
                        .put("orderNo", data.getJSONArray("organizations").length() + 1)
                        .put("lastUpdatedDate", System.currentTimeMillis());
                data.getJSONArray("organizations").put(org);
                ex.dataResult(true, null, org);
            }
        });

        // ---- groups of the signed-in user (ContactGroupSync)
        server.route("GET", "/uam/contact/context/groups", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            for (JSONObject group : items(data(server), "groups"))
                if (isMember(group, user) && group.optLong("lastUpdatedDate") > since(ex))
                    result.put(group(group));
            ex.dataResult(true, null, result);
        });
        server.route("GET", "/uam/contact/context/groupUsers", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            for (JSONObject group : items(data(server), "groups"))
                if (isMember(group, user) && group.optLong("lastUpdatedDate") > since(ex)) {
                    JSONArray relations = relations(group);
                    for (int i = 0; i < relations.length(); i++)
                        result.put(relations.get(i));
                }
            ex.dataResult(true, null, result);
        });
        server.route("GET", "/uam/contact/group", ex -> {
            if (auth(ex) == null)
                return;
            JSONObject group = find(data(server), "groups", "groupId", ex.query("groupId"));
            ex.dataResult(group != null, group == null ? "group not found" : null, group == null ? null : group(group));
        });
        server.route("GET", "/uam/contact/group/relations", ex -> {
            if (auth(ex) == null)
                return;
            JSONObject group = find(data(server), "groups", "groupId", ex.query("groupId"));
            ex.dataResult(group != null, group == null ? "group not found" : null, group == null ? null : relations(group));
        });
        server.route("GET", "/uam/contact/group/users", ex -> {
            if (auth(ex) == null)
                return;
            JSONObject data = data(server);
            JSONObject group = find(data, "groups", "groupId", ex.query("groupId"));
            if (group == null) {
                ex.dataResult(false, "group not found", null);
                return;
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            JSONArray relations = relations(group);
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relation = relations.getJSONObject(i);
                JSONObject user = SsoRoutes.users(server).get(relation.getString("userId"));
                if (user == null || ("true".equals(ex.query("onlyAdmin")) && relation.getInt("memberRole") == 0)
                        || !matches(user, ex.query("keyword"), "name"))
                    continue;
                JSONObject org = find(data, "organizations", "orgId", user.optString("orgId"));
                found.add(new JSONObject().put("userId", user.getString("userId")).put("name", user.getString("name"))
                        .put("eCode", user.optString("eCode")).put("memberRole", relation.getInt("memberRole"))
                        .put("orgName", org == null ? "" : org.optString("name")));
            }
            ex.dataResult(true, null, page(found, intQuery(ex, "page", 1), intQuery(ex, "pageSize", 20)));
        });

        // ---- creating and joining groups (ContactApi), group invitations
        server.route("POST", "/uam/contact/group/create", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray members = new JSONArray().put(user);
            for (String id : ex.form("userIds") == null ? new String[0] : ex.form("userIds").split(","))
                if (SsoRoutes.users(server).containsKey(id) && !id.equals(user))
                    members.put(id);
            if (ex.form("name") == null || ex.form("name").trim().isEmpty() || members.length() < 2) {
                ex.dataResult(false, "a group needs a name and a member", null);
                return;
            }
            long now = System.currentTimeMillis();
            JSONObject group = new JSONObject().put("groupId", "g-" + java.util.UUID.randomUUID().toString().substring(0, 8))
                    .put("name", ex.form("name")).put("ownerId", user).put("eCode", SsoRoutes.users(server).get(user).optString("eCode"))
                    .put("type", 1).put("maxMemberCount", 500).put("isThirdGroup", "true".equals(ex.form("isThirdGroup")))
                    .put("lastUpdatedDate", now).put("lastUpdatedDateOnServer", now).put("members", members);
            synchronized (ContactRoutes.class) {
                list(data(server), "groups").put(group);
            }
            ex.dataResult(true, null, group(group));
        });
        // the caller joins (a public group, or one they are invited to), or a member adds users
        server.route("POST", "/uam/contact/group/join", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONObject data = data(server);
            synchronized (ContactRoutes.class) {
                JSONObject group = find(data, "groups", "groupId", ex.form("groupId"));
                JSONObject invite = null;
                for (JSONObject item : items(data, "groupInvites"))
                    if (group != null && item.optString("groupId").equals(group.getString("groupId")) && item.optString("receiverId").equals(user))
                        invite = item;
                String userIds = ex.form("userIds") == null || ex.form("userIds").isEmpty() ? user : ex.form("userIds");
                if (group == null || (userIds.equals(user) ? !group.optBoolean("isPublic") && invite == null && !isMember(group, user) : !isMember(group, user))) {
                    ex.dataResult(false, group == null ? "group not found" : "not allowed to join the group", null);
                    return;
                }
                for (String id : userIds.split(","))
                    if (SsoRoutes.users(server).containsKey(id) && !isMember(group, id))
                        group.getJSONArray("members").put(id);
                if (invite != null)
                    remove(data.getJSONArray("groupInvites"), invite);
                group.put("lastUpdatedDate", System.currentTimeMillis());
                ex.dataResult(true, null, group(group));
            }
        });
        server.route("GET", "/uam/contact/groups/public", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            for (JSONObject group : items(data(server), "groups"))
                if (group.optBoolean("isPublic") && !isMember(group, user))
                    result.put(group(group));
            ex.dataResult(true, null, result);
        });
        server.route("GET", "/uam/contact/group/invites", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            for (JSONObject invite : items(data(server), "groupInvites")) {
                JSONObject group = find(data(server), "groups", "groupId", invite.optString("groupId"));
                JSONObject sender = SsoRoutes.users(server).get(invite.optString("senderId"));
                if (invite.optString("receiverId").equals(user) && group != null && sender != null)
                    result.put(new JSONObject(invite.toString()).put("groupName", group.optString("name")).put("senderName", sender.optString("name")));
            }
            ex.dataResult(true, null, result);
        });

        // ---- friend requests, enterprise invitations
        server.route("GET", "/uam/contact/friend/applies", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            for (JSONObject apply : items(data(server), "friendApplies")) {
                JSONObject from = SsoRoutes.users(server).get(apply.optString("from"));
                if (apply.optString("to").equals(user) && from != null)
                    result.put(new JSONObject().put("targetUserId", from.getString("userId")).put("targetUserName", from.optString("name"))
                            .put("content", apply.optString("content")).put("isReceiver", true).put("createdDate", apply.optLong("createdDate")));
            }
            ex.dataResult(true, null, result);
        });
        server.route("POST", "/uam/contact/friend/apply", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            String target = ex.form("userId");
            synchronized (ContactRoutes.class) {
                if (!SsoRoutes.users(server).containsKey(target) || target.equals(user) || isFriend(server, user, target)) {
                    ex.dataResult(false, target != null && target.equals(user) ? "cannot befriend oneself" : "user not found or already a friend", null);
                    return;
                }
                list(data(server), "friendApplies").put(new JSONObject().put("from", user).put("to", target)
                        .put("content", ex.form("content")).put("createdDate", System.currentTimeMillis()));
            }
            ex.dataResult(true, null, null);
        });
        server.route("POST", "/uam/contact/friend/approve", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONObject data = data(server);
            synchronized (ContactRoutes.class) {
                JSONObject apply = null;
                for (JSONObject item : items(data, "friendApplies"))
                    if (item.optString("from").equals(ex.form("userId")) && item.optString("to").equals(user))
                        apply = item;
                if (apply == null) {
                    ex.dataResult(false, "no such friend request", null);
                    return;
                }
                remove(data.getJSONArray("friendApplies"), apply);
                list(data, "friends").put(new JSONObject().put("a", apply.getString("from")).put("b", user));
            }
            ex.dataResult(true, null, null);
        });
        server.route("GET", "/uam/contact/enterprise/invites", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            for (JSONObject invite : items(data(server), "invites"))
                if (invite.optString("userId").equals(user))
                    result.put(invite);
            ex.dataResult(true, null, result);
        });
        server.route("POST", "/uam/contact/enterprise/invite", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONObject self = SsoRoutes.users(server).get(user), invited = null;
            for (JSONObject other : SsoRoutes.users(server).values())
                if (!ex.form("account").isEmpty() && (ex.form("account").equals(other.optString("loginId"))
                        || ex.form("account").equals(other.optString("mobile")) || ex.form("account").equals(other.optString("email"))))
                    invited = other;
            if (invited == null || invited.optString("eCode").equals(self.optString("eCode"))) {
                ex.dataResult(false, invited == null ? "user not found" : "already in the enterprise", null);
                return;
            }
            synchronized (ContactRoutes.class) {
                list(data(server), "invites").put(new JSONObject().put("id", "inv-" + java.util.UUID.randomUUID().toString().substring(0, 8))
                        .put("userId", invited.getString("userId")).put("inviteEcode", self.optString("eCode"))
                        .put("eName", self.optString("eName")).put("inviteTime", System.currentTimeMillis()));
            }
            ex.dataResult(true, null, null);
        });
        // accepting moves the user into the inviting enterprise
        server.route("POST", "/uam/contact/enterprise/acceptInvite", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            synchronized (ContactRoutes.class) {
                JSONObject invite = find(data(server), "invites", "id", ex.form("inviteId"));
                if (invite == null || !invite.optString("userId").equals(user)) {
                    ex.dataResult(false, "invitation not found", null);
                    return;
                }
                remove(data(server).getJSONArray("invites"), invite);
                SsoRoutes.users(server).get(user).put("eCode", invite.getString("inviteEcode")).put("eName", invite.optString("eName"));
            }
            ex.dataResult(true, null, null);
        });

        // ---- service accounts (ContactAccountSync, DataInvoker, ContactAccountCreateFragment, visible range)
        server.route("GET", "/uam/odata/getServiceNos", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONArray result = new JSONArray();
            for (JSONObject account : items(data(server), "accounts"))
                result.put(account(server, account, user));
            odata(ex, "getServiceNos", true, null, result);
        });
        server.route("POST", "/uam/odata/getServiceNo", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONObject item = find(data(server), "accounts", "accountId", ex.jsonBody().optString("accountId"));
            odata(ex, "getServiceNo", item != null, item == null ? "service account not found" : null, item == null ? null : account(server, item, user));
        });
        server.route("POST", "/uam/odata/applyServiceNo", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            JSONObject body = ex.jsonBody();
            JSONObject data = data(server);
            synchronized (ContactRoutes.class) {
                if (body.optString("name").trim().isEmpty()) {
                    odata(ex, "applyServiceNo", false, "name is required", null);
                    return;
                }
                for (JSONObject item : items(data, "accounts"))
                    if (item.optString("name").equals(body.optString("name"))) {
                        odata(ex, "applyServiceNo", false, "a service account of this name exists", null);
                        return;
                    }
                if (data.optJSONArray("applications") == null)
                    data.put("applications", new JSONArray());
                data.getJSONArray("applications").put(new JSONObject().put("name", body.optString("name"))
                        .put("description", body.optString("description")).put("icon", body.opt("icon")).put("applicant", user));
                odata(ex, "applyServiceNo", true, null, null);
            }
        });
        server.route("GET", "/uam/contact/serviceno/groups", ex -> {
            String user = auth(ex);
            if (user == null)
                return;
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject group : items(data(server), "groups"))
                if (isMember(group, user) && matches(group, ex.query("keyword"), "name"))
                    found.add(new JSONObject().put("id", group.getString("groupId")).put("name", group.getString("name")).put("talkWithType", 2));
            ex.dataResult(true, null, page(found, intQuery(ex, "page", 1), intQuery(ex, "pageSize", 20)));
        });

        // ---- labels and project members (selector pages), UAM REST API
        server.route("GET", "/uam/api/v1/labels", ex -> {
            if (auth(ex) == null)
                return;
            List<JSONObject> labels = items(data(server), "labels");
            int offset = intQuery(ex, "offset", 0), limit = intQuery(ex, "limit", 20);
            JSONArray result = new JSONArray();
            for (int i = offset; i < labels.size() && i < offset + limit; i++)
                result.put(labels.get(i));
            ex.dataResult2(200, null, result, labels.size());
        });
        // the members of a project of the microblog (BlogRoutes' projects): its author and participants
        server.route("GET", "/uam/api/v1/projects/([^/]+)/members", ex -> {
            if (auth(ex) == null)
                return;
            JSONObject project = BlogRoutes.state(server).topics.get(ex.group(1));
            if (project == null || project.optInt("topicType") != 1) {
                ex.dataResult2(404, "project not found", null, 0);
                return;
            }
            List<String> ids = new ArrayList<String>();
            ids.add(project.getString("authorId"));
            JSONArray participants = project.optJSONArray("participants");
            for (int i = 0; participants != null && i < participants.length(); i++)
                if (!ids.contains(participants.getJSONObject(i).optString("accountInstanceId")))
                    ids.add(participants.getJSONObject(i).optString("accountInstanceId"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (String id : ids) {
                JSONObject user = SsoRoutes.users(server).get(id);
                if (user != null && matches(user, ex.query("name"), "name"))
                    found.add(new JSONObject().put("id", ex.group(1) + "_" + id).put("groupId", ex.group(1)).put("userId", id)
                            .put("name", user.getString("name")).put("memberRole", id.equals(project.getString("authorId")) ? 2 : 0));
            }
            int offset = intQuery(ex, "offset", 0), limit = intQuery(ex, "limit", 20);
            JSONArray result = new JSONArray();
            for (int i = offset; i < found.size() && i < offset + limit; i++)
                result.put(found.get(i));
            ex.dataResult2(200, null, result, found.size());
        });

        // ---- a plain page for the in-app browser: it greets the user of the bearer token or of the SSO session cookie
        server.route("GET", "/web/([a-z0-9-]+)\\.html", ex -> {
            String userId = ex.user();
            String cookies = ex.header("Cookie");
            for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*"))
                if (userId == null && cookie.startsWith("SSO_SESSION="))
                    userId = server.state("sso.sessions", new java.util.concurrent.ConcurrentHashMap<String, String>())
                            .get(cookie.substring("SSO_SESSION=".length()));
            JSONObject user = userId == null ? null : SsoRoutes.users(server).get(userId);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + ex.group(1) + "</title></head><body><p>"
                    + (user == null ? "Not signed in" : "Hello, " + user.optString("name")) + "</p></body></html>";
            ex.send(200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
        });
    }
}
