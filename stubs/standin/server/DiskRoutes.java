/*
 * Stand-in for the network disk's open API and the S3-compatible object store its uploads go to (not
 * the real services): each user has a private space of folders and files; a file is the list of the
 * 5 MiB blocks the client put into the object store (kept as files under a temp folder, named by
 * their SHA-256), so an identical file is found by its hash and "instant-uploaded"; shares have a
 * link and an optional password; deleted items wait in a trash. The app makes no teams, org files
 * or follows, so those come from data/disk.json: team spaces ("/Team/<id>", for their members),
 * organisation spaces ("/Org/<orgId>", for the users of that org), which the app only reads, and the files
 * each user follows.
 * Paths accept an optional "/disk" prefix, since share links name the host only. The object store
 * checks the signatures this server hands out.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DiskRoutes {
    static final String API = "(?:/disk)?/openapi/";
    static final String BUCKET = "disk";

    static class Node {
        String id, name, type, owner, parentId, hash;
        long size, modified = System.currentTimeMillis();
        int version = 1;
        boolean inTrash;
        List<String> blocks = new ArrayList<String>();
    }

    static class Share {
        String id, fileId, by, password;
        List<String> to = new ArrayList<String>();
    }

    static class Disk {
        final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
        final Map<String, Share> shares = new LinkedHashMap<String, Share>();
        /** Object key -> the Authorization value handed out for its upload. */
        final Map<String, String> signs = new HashMap<String, String>();
        /** Team id -> its data (name, members); user id -> the "space/path" of the files followed. */
        JSONObject teams = new JSONObject(), attention = new JSONObject();
        /** Block id -> the submitted block (blockId, strongHash, size, ...). */
        final Map<String, JSONObject> blocks = new HashMap<String, JSONObject>();
        final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        File objects;
        long seq = 1000;

        synchronized String nextId() {
            return String.valueOf(++seq);
        }
    }

    public static void register(final StandInServer server) throws Exception {
        final Disk disk = server.state("disk", new Disk());
        if (disk.objects == null) {
            disk.objects = Files.createTempDirectory("standin-s3").toFile();
            seed(disk, new JSONObject(StandInServer.readData("disk.json")));
        }

        server.route("GET", API + "system/info", ex -> {
            if (auth(ex) == null) return;
            ex.json(200, new JSONObject().put("version", "3.2.2").put("enabledPrivate", true).put("enabledTeam", true)
                    .put("enabledOrg", true).put("enableOpen", false).put("title", "Disk"));
        });
        server.route("GET", API + "public/list_class", ex -> {
            if (auth(ex) == null) return;
            ex.json(200, new JSONArray());
        });
        server.route("GET", API + "perm/func/get_user_permissions", ex -> {
            if (auth(ex) == null) return;
            ex.json(200, new JSONObject().put("upload", true).put("share", true).put("download", true));
        });
        server.route("GET", API + "org/list", ex -> {
            if (auth(ex) == null) return;
            ex.json(200, new JSONObject().put("rows", new JSONArray()));
        });
        server.route("GET", API + "team/list", ex -> {
            String user = auth(ex);
            if (user == null) return;
            JSONArray rows = new JSONArray();
            for (String id : keys(disk.teams))
                if (canRead(disk, user, "team:" + id))
                    rows.put(new JSONObject().put("id", id).put("name", disk.teams.getJSONObject(id).getString("name"))
                            .put("permissions", new JSONObject().put("isUploadFileAble", false)));
            ex.json(200, new JSONObject().put("rows", rows));
        });
        server.route("GET", API + "attention/list", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                List<Node> followed = new ArrayList<Node>();
                JSONArray paths = disk.attention.optJSONArray(user);
                for (int i = 0; paths != null && i < paths.length(); i++) {
                    String[] p = paths.getString(i).split("/", 2);
                    Node n = child(disk, p[0], p[1]);
                    if (n != null && canRead(disk, user, n.owner))
                        followed.add(n);
                }
                ex.json(200, new JSONObject().put("rows", rows(page(followed, ex.query("bounds")), user)));
            }
        });

        server.route("GET", API + "file/list", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                String dir = resolveDir(disk, user, ex.query("path"), false);
                if (dir == null) {
                    ex.json(404, new JSONObject().put("message", "folder not found"));
                    return;
                }
                List<Node> children = new ArrayList<Node>();
                for (Node n : disk.nodes.values())
                    if (dir.equals(n.parentId) && !n.inTrash)
                        children.add(n);
                sort(children, ex.query("orders"));
                ex.json(200, new JSONObject().put("rows", rows(page(children, ex.query("bounds")), user)));
            }
        });
        server.route("GET", API + "file/search", ex -> {
            String user = auth(ex);
            if (user == null) return;
            String key = ex.query("keyword") == null ? "" : ex.query("keyword").toLowerCase();
            synchronized (disk) {
                List<Node> found = new ArrayList<Node>();
                for (Node n : disk.nodes.values())
                    if (user.equals(n.owner) && !n.inTrash && n.name.toLowerCase().contains(key))
                        found.add(n);
                ex.json(200, new JSONObject().put("rows", rows(page(found, ex.query("bounds")), user)));
            }
        });
        server.route("GET", API + "file/info", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                Node n = node(disk, ex.query("file"));
                if (n == null || !canRead(disk, user, n.owner)) {
                    ex.json(404, new JSONObject().put("message", "file not found"));
                    return;
                }
                JSONObject row = row(n, user);
                if ("true".equals(ex.query("hierarchy")) && "D".equals(n.type))
                    row.put("children", rows(childrenOf(disk, n.id), user));
                ex.json(200, row);
            }
        });
        server.route("GET", API + "file/check_dir_name", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                String parent = resolveDir(disk, user, ex.query("parentDirId"), false);
                String name = ex.query("childDirName");
                if (parent == null || name == null || name.trim().isEmpty()) {
                    ex.json(400, new JSONObject().put("message", "bad folder name"));
                    return;
                }
                ex.send(200, "application/json", JSONObject.quote(freeName(disk, parent, name.trim())).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.route("POST", API + "file/mkdirs", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                String dir = resolveDir(disk, user, ex.form("path"), true);
                ex.send(200, "application/json", JSONObject.quote(dir).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.route("POST", API + "file/(move|copy)", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                Node from = nodeOrPath(disk, user, ex.form("from"));
                String to = resolveDir(disk, user, ex.form("to"), false);
                if (from == null || !user.equals(from.owner) || to == null || isUnder(disk, to, from.id)) {
                    ex.json(400, new JSONObject().put("message", "cannot " + ex.group(1) + " there"));
                    return;
                }
                Node target = "move".equals(ex.group(1)) ? from : copyTree(disk, from, to);
                target.parentId = to;
                target.name = "rename".equals(ex.form("ondup")) ? freeName(disk, to, target.name, target) : target.name;
                target.modified = System.currentTimeMillis();
                ex.send(200, "application/json", JSONObject.quote(target.id).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.route("POST", API + "file/delete", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                for (Node n : listed(disk, user, ex.form("files")))
                    n.inTrash = true;
                ex.json(200, new JSONObject());
            }
        });
        server.route("GET", API + "file/trash/list", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                List<Node> trash = new ArrayList<Node>();
                for (Node n : disk.nodes.values())
                    if (user.equals(n.owner) && n.inTrash)
                        trash.add(n);
                ex.json(200, new JSONObject().put("rows", rows(page(trash, ex.query("bounds")), user)));
            }
        });
        server.route("POST", API + "file/trash/(restore|delete)", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                String files = ex.form("files");
                List<Node> chosen = new ArrayList<Node>();
                if (files != null && files.startsWith("[")) {
                    chosen = listed(disk, user, files);
                } else {
                    for (Node n : disk.nodes.values())
                        if (user.equals(n.owner) && n.inTrash)
                            chosen.add(n);
                }
                for (Node n : chosen) {
                    if (!n.inTrash)
                        continue;
                    if ("restore".equals(ex.group(1)))
                        n.inTrash = false;
                    else
                        removeTree(disk, n);
                }
                ex.json(200, new JSONObject());
            }
        });

        // ---- upload: S3 info, hash lookup, block signatures, the object store, block and file submit
        server.route("GET", API + "s3/get_s3_info", ex -> {
            if (auth(ex) == null) return;
            ex.json(200, new JSONObject().put("id", "s3-standin").put("bucketName", BUCKET)
                    .put("extranet", server.url() + "s3").put("intranet", server.url() + "s3").put("isDirectConnection", false));
        });
        server.route("GET", API + "file/findByHash", ex -> {
            if (auth(ex) == null) return;
            synchronized (disk) {
                for (Node n : disk.nodes.values()) {
                    if ("F".equals(n.type) && !n.inTrash && n.hash != null && n.hash.equals(ex.query("hash"))) {
                        ex.json(200, new JSONObject().put("id", n.id).put("version", n.version));
                        return;
                    }
                }
            }
            ex.send(200, "application/json", new byte[0]);
        });
        server.route("GET", API + "v2/block/sign/generate/upload", ex -> {
            if (auth(ex) == null) return;
            String hash = ex.query("hash");
            if (hash == null || !hash.matches("[0-9a-f]{64}")) {
                ex.json(400, new JSONObject().put("message", "bad block hash"));
                return;
            }
            if (new File(disk.objects, hash).exists()) {
                ex.json(200, new JSONObject().put("isExist", true));
                return;
            }
            String date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
                    .format(new java.util.Date());
            // The upload signature is a hex HMAC-SHA256 of the method, bucket and key, the
            // client's length and the date, keyed with a random secret made for each run. This
            // differs from S3's Signature Version 2, which is a base64 HMAC-SHA1 over the method,
            // Content-MD5, Content-Type, Date and resource, keyed with the account's secret key.
            String sign = "AWS standin:" + hmac(disk, "PUT\n" + BUCKET + "/" + hash + "\n" + ex.query("length") + "\n" + date);
            synchronized (disk) {
                disk.signs.put(hash, sign);
            }
            ex.json(200, new JSONObject().put("isExist", false).put("date", date).put("sign", sign));
        });
        server.route("PUT", "/s3/" + BUCKET + "/([0-9a-f]{64})", ex -> {
            String key = ex.group(1);
            String issued;
            synchronized (disk) {
                issued = disk.signs.get(key);
            }
            // A PUT passes only when its Authorization header equals, character for character, the
            // string handed out earlier for that key, and a key with no handed-out string is
            // refused. S3 instead recomputes the signature from the request itself and does not
            // depend on an earlier sign call.
            if (issued == null || !issued.equals(ex.header("Authorization"))) {
                s3Error(ex, 403, "SignatureDoesNotMatch");
                return;
            }
            byte[] data = ex.body();
            // The body must hash, by SHA-256, to its own key, or the PUT fails with BadDigest. S3
            // stores any body under any key and answers BadDigest only when a Content-MD5 header
            // does not match the body.
            if (!hex(MessageDigest.getInstance("SHA-256").digest(data)).equals(key)) {
                s3Error(ex, 400, "BadDigest");
                return;
            }
            Files.write(new File(disk.objects, key).toPath(), data);
            ex.raw.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\"");
            ex.send(200, "application/xml", new byte[0]);
        });
        server.route("GET", "/s3/" + BUCKET + "/([0-9a-f]{64})", ex -> {
            String key = ex.group(1);
            String expires = ex.query("Expires");
            File object = new File(disk.objects, key);
            // Only this server's own query form is accepted: Expires in epoch seconds plus
            // Signature, a hex HMAC-SHA256 of "GET\n", bucket/key and Expires. S3 presigned URLs
            // of this style also carry AWSAccessKeyId and a base64 HMAC-SHA1 Signature, which this
            // check refuses.
            if (expires == null || Long.parseLong(expires) < System.currentTimeMillis() / 1000
                    || !hmac(disk, "GET\n" + BUCKET + "/" + key + "\n" + expires).equals(ex.query("Signature"))) {
                s3Error(ex, 403, "AccessDenied");
                return;
            }
            if (!object.exists()) {
                s3Error(ex, 404, "NoSuchKey");
                return;
            }
            // The ETag sent on a GET is the quoted key, that is the content's SHA-256, whereas S3
            // answers a GET of a single-PUT object with the same quoted MD5 ETag that its PUT
            // returned, the one the PUT route here sets.
            serve(ex, Collections.singletonList(object), "\"" + key + "\"", "application/octet-stream");
        });
        server.route("POST", API + "v1/block/submit", ex -> {
            if (auth(ex) == null) return;
            JSONObject block = new JSONObject(ex.form("block"));
            String hash = block.optString("strongHash");
            File object = new File(disk.objects, hash);
            if (block.optString("blockId").isEmpty() || !object.exists() || object.length() != block.optLong("size", -1)) {
                ex.json(400, new JSONObject().put("message", "block not in the store"));
                return;
            }
            synchronized (disk) {
                disk.blocks.put(block.getString("blockId"), block);
            }
            ex.json(200, new JSONObject());
        });
        server.route("POST", API + "stream/upload", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                String path = ex.form("path") == null ? "" : ex.form("path");
                int slash = path.lastIndexOf('/');
                String dir = resolveDir(disk, user, slash < 0 ? "" : path.substring(0, slash), false);
                String name = path.substring(slash + 1);
                if (dir == null || name.isEmpty()) {
                    ex.json(400, new JSONObject().put("message", "target folder not found"));
                    return;
                }
                List<String> blocks = new ArrayList<String>();
                if (ex.form("same_file_id") != null) {
                    Node same = node(disk, ex.form("same_file_id"));
                    if (same == null || !String.valueOf(same.version).equals(ex.form("same_file_version"))) {
                        ex.json(400, new JSONObject().put("message", "same file not found"));
                        return;
                    }
                    blocks.addAll(same.blocks);
                } else {
                    for (String blockId : (ex.form("uploaded_chunks") == null ? "" : ex.form("uploaded_chunks")).trim().split(" +")) {
                        JSONObject block = disk.blocks.get(blockId);
                        if (block == null) {
                            ex.json(400, new JSONObject().put("message", "block " + blockId + " not submitted"));
                            return;
                        }
                        blocks.add(block.getString("strongHash"));
                    }
                }
                List<File> files = objects(disk, blocks);
                long size = 0;
                for (File f : files)
                    size += f.length();
                if (!String.valueOf(size).equals(ex.form("file_size")) || !fileHash(files).equals(ex.form("file_hash"))) {
                    ex.json(400, new JSONObject().put("message", "file size or hash does not match"));
                    return;
                }
                Node existing = child(disk, dir, name);
                Node n;
                if (existing != null && "overwrite".equals(ex.form("ondup")) && "F".equals(existing.type)) {
                    n = existing;
                    n.version++;
                } else {
                    n = new Node();
                    n.id = disk.nextId();
                    n.type = "F";
                    n.owner = user;
                    n.parentId = dir;
                    n.name = existing == null ? name : freeName(disk, dir, name);
                    disk.nodes.put(n.id, n);
                }
                n.blocks = blocks;
                n.size = size;
                n.hash = ex.form("file_hash");
                n.modified = System.currentTimeMillis();
                ex.send(200, "application/json", JSONObject.quote(n.id).getBytes(StandardCharsets.UTF_8));
            }
        });

        // ---- download and preview
        server.route("POST", API + "stream/download", ex -> {
            String user = auth(ex);
            if (user == null) return;
            Node n;
            synchronized (disk) {
                n = node(disk, ex.form("fileId"));
            }
            if (n == null || !canRead(disk, user, n.owner) || !"F".equals(n.type)) {
                ex.json(404, new JSONObject().put("message", "file not found"));
                return;
            }
            sendFile(ex, disk, server, n);
        });
        server.route("POST", API + "stream/share/download", ex -> {
            Node n = sharedNode(ex, disk, ex.form("shareId"), new JSONArray(ex.form("fileId")).getString(0));
            if (n != null)
                sendFile(ex, disk, server, n);
        });
        server.route("POST", API + "stream/preview", ex -> {
            String user = auth(ex);
            if (user == null) return;
            Node n;
            if (ex.form("shareId") != null) {
                n = sharedNode(ex, disk, ex.form("shareId"), ex.form("fileId"));
                if (n == null) return;
            } else {
                synchronized (disk) {
                    n = node(disk, ex.form("fileId"));
                }
                if (n == null || !user.equals(n.owner)) {
                    ex.json(404, new JSONObject().put("message", "file not found"));
                    return;
                }
            }
            String type = contentType(n.name);
            if (type == null) {
                ex.json(415, new JSONObject().put("message", "no preview for this kind of file"));
                return;
            }
            serve(ex, objects(disk, n.blocks), "\"" + n.hash + "\"", type);
        });

        // ---- shares
        server.route("POST", API + "file/share/create", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                List<Node> files = listed(disk, user, ex.form("file"));
                if (files.isEmpty()) {
                    ex.json(404, new JSONObject().put("message", "file not found"));
                    return;
                }
                Share s = new Share();
                s.id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                s.fileId = files.get(0).id;
                s.by = user;
                s.password = ex.form("password");
                if (ex.form("shareTo") != null) {
                    JSONArray to = new JSONArray(ex.form("shareTo"));
                    for (int i = 0; i < to.length(); i++)
                        s.to.add(to.getString(i).replaceFirst("^u", ""));
                }
                disk.shares.put(s.id, s);
                ex.send(200, "application/json", JSONObject.quote(share(disk, server, s).toString()).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.route("POST", API + "file/sendFile", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                List<Node> files = listed(disk, user, ex.form("files"));
                if (files.isEmpty()) {
                    ex.json(404, new JSONObject().put("message", "file not found"));
                    return;
                }
                Share s = new Share();
                s.id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                s.fileId = files.get(0).id;
                s.by = user;
                JSONArray to = new JSONArray(ex.form("users") == null ? "[]" : ex.form("users"));
                for (int i = 0; i < to.length(); i++)
                    s.to.add(to.getString(i).replaceFirst("^u", ""));
                disk.shares.put(s.id, s);
                ex.json(200, share(disk, server, s));
            }
        });
        server.route("GET", API + "file/share/list", ex -> {
            String user = auth(ex);
            if (user == null) return;
            String by = ex.query("by");
            String to = ex.query("to") == null ? null : ex.query("to").replaceFirst("^u", "");
            synchronized (disk) {
                List<Share> found = new ArrayList<Share>();
                for (Share s : disk.shares.values()) {
                    // only the signed-in user's own shares, made by or sent to them
                    if (by != null && by.equals(user) && by.equals(s.by) || to != null && to.equals(user) && s.to.contains(to))
                        found.add(s);
                }
                JSONArray rows = new JSONArray();
                for (Share s : page(found, ex.query("bounds")))
                    rows.put(share(disk, server, s));
                ex.json(200, new JSONObject().put("rows", rows));
            }
        });
        server.route("GET", API + "file/share/info/list", ex -> {
            String link = ex.query("link") == null ? "" : ex.query("link");
            Share s;
            synchronized (disk) {
                s = disk.shares.get(link.substring(link.lastIndexOf('/') + 1));
            }
            if (s == null || disk.nodes.get(s.fileId) == null) {
                ex.json(404, new JSONObject().put("message", "share not found"));
                return;
            }
            if (s.password != null && !s.password.equals(ex.query("password"))) {
                ex.json(403, new JSONObject().put("message", "wrong password"));
                return;
            }
            synchronized (disk) {
                Node root = disk.nodes.get(s.fileId);
                String path = ex.query("path");
                List<Node> list = new ArrayList<Node>();
                if (path == null || path.isEmpty()) {
                    list.add(root);
                } else if (isUnder(disk, path, root.id)) {
                    list = childrenOf(disk, path);
                }
                ex.json(200, rows(list, null));
            }
        });
        server.route("POST", API + "file/share/delete", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                Share s = disk.shares.get(ex.form("id"));
                if (s != null && user.equals(s.by))
                    disk.shares.remove(s.id);
                else if (s != null)
                    s.to.remove(user);
                ex.json(200, new JSONObject());
            }
        });
        server.route("POST", API + "file/share/clear", ex -> {
            String user = auth(ex);
            if (user == null) return;
            String to = ex.form("to") == null ? null : ex.form("to").replaceFirst("^u", "");
            String by = ex.form("by");
            synchronized (disk) {
                for (Share s : new ArrayList<Share>(disk.shares.values())) {
                    if (user.equals(s.by) && to != null && s.to.contains(to))
                        s.to.remove(to);
                    else if (user.equals(to) && by != null && by.equals(s.by))
                        s.to.remove(user);
                }
                ex.json(200, new JSONObject());
            }
        });
        server.route("GET", API + "file/share/saveas", ex -> {
            String user = auth(ex);
            if (user == null) return;
            synchronized (disk) {
                Share s = disk.shares.get(ex.query("id"));
                if (s == null || disk.nodes.get(s.fileId) == null) {
                    ex.json(404, new JSONObject().put("message", "share not found"));
                    return;
                }
                if (s.password != null && !s.password.equals(ex.query("password"))) {
                    ex.json(403, new JSONObject().put("message", "wrong password"));
                    return;
                }
                String to = "Private".equals(ex.query("to")) ? user : ex.query("to");
                String dir = resolveDir(disk, user, to, false);
                if (dir == null) {
                    ex.json(404, new JSONObject().put("message", "target folder not found"));
                    return;
                }
                Node copy = copyTree(disk, disk.nodes.get(s.fileId), dir);
                copy.owner = user;
                reown(disk, copy, user);
                copy.parentId = dir;
                copy.name = freeName(disk, dir, copy.name, copy);
                ex.json(200, new JSONObject());
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    static String auth(StandInServer.Exchange ex) throws Exception {
        String user = ex.user();
        if (user == null)
            ex.json(401, new JSONObject().put("message", "unauthorized"));
        return user;
    }

    /**
     * The folder a path names, for the user: "/" or "" or the user id is the root; a folder id may lead;
     * "/Org/<orgId>" and "/Team/<teamId>" are the spaces of the user's organisation and teams.
     */
    static String resolveDir(Disk disk, String user, String path, boolean create) {
        String cur = user;
        String[] segs = path == null ? new String[0] : path.replace('\\', '/').split("/");
        boolean first = true;
        int skip = 0;
        List<String> parts = new ArrayList<String>();
        for (String seg : segs)
            if (!seg.isEmpty())
                parts.add(seg);
        if (parts.size() >= 2 && (parts.get(0).equals("Org") || parts.get(0).equals("Team"))) {
            cur = parts.get(0).toLowerCase() + ":" + parts.get(1);
            if (!canRead(disk, user, cur))
                return null;
            skip = 2;
            first = false;
        }
        for (String seg : parts.subList(skip, parts.size())) {
            if (first) {
                first = false;
                if (seg.equals(user))
                    continue;
                Node lead = disk.nodes.get(seg);
                if (lead != null && "D".equals(lead.type) && user.equals(lead.owner) && !lead.inTrash) {
                    cur = lead.id;
                    continue;
                }
            }
            Node c = child(disk, cur, seg);
            if (c == null && create) {
                c = new Node();
                c.id = disk.nextId();
                c.type = "D";
                c.name = seg;
                c.owner = user;
                c.parentId = cur;
                disk.nodes.put(c.id, c);
            }
            if (c == null || !"D".equals(c.type))
                return null;
            cur = c.id;
        }
        return cur;
    }

    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<String>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); )
            keys.add(it.next());
        return keys;
    }

    /** Whether the user may read what the owner (a user, "team:<id>" or "org:<id>") holds. */
    static boolean canRead(Disk disk, String user, String owner) {
        if (user.equals(owner) || owner.equals("org:" + orgOf(user)))
            return true;
        JSONObject team = owner.startsWith("team:") ? disk.teams.optJSONObject(owner.substring(5)) : null;
        return team != null && String.valueOf(team.optJSONArray("members")).contains("\"" + user + "\"");
    }

    /** Puts the teams, the files of the team and org spaces, and the follows of data/disk.json into the disk. */
    static void seed(Disk disk, JSONObject data) throws Exception {
        disk.teams = data.getJSONObject("teams");
        disk.attention = data.getJSONObject("attention");
        JSONObject spaces = data.getJSONObject("files");
        for (String space : keys(spaces)) {
            JSONObject files = spaces.getJSONObject(space);
            for (String name : keys(files)) {
                byte[] content = files.getString(name).getBytes(StandardCharsets.UTF_8);
                String key = hex(MessageDigest.getInstance("SHA-256").digest(content));
                File object = new File(disk.objects, key);
                Files.write(object.toPath(), content);
                Node n = new Node();
                n.id = disk.nextId();
                n.type = "F";
                n.name = name;
                n.owner = space;
                n.parentId = space;
                n.size = content.length;
                n.blocks.add(key);
                n.hash = fileHash(Collections.singletonList(object));
                disk.nodes.put(n.id, n);
            }
        }
    }

    /** The organisation of a user of data/users.json, or null. */
    static String orgOf(String user) {
        try {
            JSONArray users = new JSONObject(StandInServer.readData("users.json")).getJSONArray("users");
            for (int i = 0; i < users.length(); i++)
                if (user.equals(users.getJSONObject(i).optString("userId")))
                    return users.getJSONObject(i).optString("orgId");
        } catch (Exception ignored) {
        }
        return null;
    }

    static Node child(Disk disk, String parent, String name, Node... except) {
        for (Node n : disk.nodes.values())
            if (parent.equals(n.parentId) && name.equals(n.name) && !n.inTrash && (except.length == 0 || n != except[0]))
                return n;
        return null;
    }

    static List<Node> childrenOf(Disk disk, String parent) {
        List<Node> list = new ArrayList<Node>();
        for (Node n : disk.nodes.values())
            if (parent.equals(n.parentId) && !n.inTrash)
                list.add(n);
        return list;
    }

    /** name, or "name (1)", "name (2)", ... (before the extension) when the folder holds it already. */
    static String freeName(Disk disk, String parent, String name, Node... except) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; ; i++) {
            if (child(disk, parent, candidate, except) == null)
                return candidate;
            candidate = base + " (" + i + ")" + ext;
        }
    }

    /** A node by id, also with the "F"/"D" prefix the client puts on ids. */
    static Node node(Disk disk, String id) {
        if (id == null)
            return null;
        Node n = disk.nodes.get(id);
        if (n == null && id.length() > 1 && (id.charAt(0) == 'F' || id.charAt(0) == 'D'))
            n = disk.nodes.get(id.substring(1));
        return n;
    }

    static Node nodeOrPath(Disk disk, String user, String from) {
        Node n = node(disk, from);
        if (n != null || from == null)
            return n;
        int slash = from.lastIndexOf('/');
        String dir = resolveDir(disk, user, slash < 0 ? "" : from.substring(0, slash), false);
        return dir == null ? null : child(disk, dir, from.substring(slash + 1));
    }

    /** The user's nodes of a JSON array of prefixed ids. */
    static List<Node> listed(Disk disk, String user, String json) throws Exception {
        List<Node> list = new ArrayList<Node>();
        JSONArray ids = new JSONArray(json == null ? "[]" : json);
        for (int i = 0; i < ids.length(); i++) {
            Node n = node(disk, ids.getString(i));
            if (n != null && user.equals(n.owner))
                list.add(n);
        }
        return list;
    }

    static boolean isUnder(Disk disk, String id, String ancestor) {
        for (String cur = id; cur != null; ) {
            if (cur.equals(ancestor))
                return true;
            Node n = disk.nodes.get(cur);
            cur = n == null ? null : n.parentId;
        }
        return false;
    }

    static Node copyTree(Disk disk, Node from, String parent) {
        Node c = new Node();
        c.id = disk.nextId();
        c.name = from.name;
        c.type = from.type;
        c.owner = from.owner;
        c.parentId = parent;
        c.hash = from.hash;
        c.size = from.size;
        c.blocks = new ArrayList<String>(from.blocks);
        disk.nodes.put(c.id, c);
        for (Node child : childrenOf(disk, from.id))
            if (child != c)
                copyTree(disk, child, c.id);
        return c;
    }

    static void reown(Disk disk, Node n, String user) {
        n.owner = user;
        for (Node child : childrenOf(disk, n.id))
            reown(disk, child, user);
    }

    static void removeTree(Disk disk, Node n) {
        for (Node child : new ArrayList<Node>(disk.nodes.values()))
            if (n.id.equals(child.parentId))
                removeTree(disk, child);
        disk.nodes.remove(n.id);
    }

    static void sort(List<Node> list, String orders) {
        String field = "name";
        boolean asc = true;
        try {
            JSONObject order = new JSONArray(orders).getJSONObject(0);
            field = order.optString("field", "name");
            asc = !"desc".equalsIgnoreCase(order.optString("order"));
        } catch (Exception ignored) {
        }
        final String f = field;
        Comparator<Node> cmp = (a, b) -> "size".equals(f) ? Long.compare(a.size, b.size)
                : "modifiedTime".equals(f) ? Long.compare(a.modified, b.modified) : a.name.compareToIgnoreCase(b.name);
        Collections.sort(list, asc ? cmp : cmp.reversed());
        // folders first, as the disk lists them
        Collections.sort(list, (a, b) -> Boolean.compare(!"D".equals(a.type), !"D".equals(b.type)));
    }

    static <T> List<T> page(List<T> list, String bounds) {
        int offset = 0, limit = Integer.MAX_VALUE;
        try {
            JSONObject b = new JSONObject(bounds);
            offset = b.optInt("offset", 0);
            limit = b.optInt("limit", limit);
        } catch (Exception ignored) {
        }
        return list.subList(Math.min(offset, list.size()), (int) Math.min((long) offset + limit, list.size()));
    }

    static JSONArray rows(List<Node> list, String user) throws Exception {
        JSONArray rows = new JSONArray();
        for (Node n : list)
            rows.put(row(n, user));
        return rows;
    }

    static JSONObject row(Node n, String user) throws Exception {
        boolean own = user != null && user.equals(n.owner);
        boolean file = "F".equals(n.type);
        boolean previewable = file && contentType(n.name) != null;
        JSONObject perms = new JSONObject().put("uploadable", own && !file).put("previewable", previewable)
                .put("deleteable", own).put("shareable", true).put("downloadable", true).put("renameable", own)
                .put("editable", own).put("moveable", own).put("copyAble", own).put("privateShareAble", own)
                .put("restoreable", own && n.inTrash);
        JSONObject row = new JSONObject().put("id", n.id).put("name", n.name).put("type", n.type).put("size", n.size)
                .put("modifiedTime", n.modified).put("version", String.valueOf(n.version)).put("inTrash", n.inTrash)
                .put("permissions", perms);
        if (previewable)
            row.put("preview", new JSONObject().put("status", "success").put("available", true).put("wopiSupport", false));
        return row;
    }

    static JSONObject share(Disk disk, StandInServer server, Share s) throws Exception {
        Node n = disk.nodes.get(s.fileId);
        return new JSONObject().put("id", s.id).put("shareId", s.id).put("link", server.url() + "disk/s/" + s.id)
                .put("baseUrl", server.url() + "disk/").put("shareName", n == null ? "" : n.name)
                .put("type", n == null ? "F" : n.type).put("size", n == null ? 0 : n.size).put("numberOfFiles", 1)
                .put("password", s.password == null ? JSONObject.NULL : s.password)
                .put("permissions", new JSONObject().put("downloadable", true).put("previewable", n != null && contentType(n.name) != null));
    }

    /** A node reached through a share (the shared node or one below it), after the password check. */
    static Node sharedNode(StandInServer.Exchange ex, Disk disk, String shareId, String fileId) throws Exception {
        synchronized (disk) {
            Share s = shareId == null ? null : disk.shares.get(shareId.substring(shareId.lastIndexOf('/') + 1));
            Node n = node(disk, fileId);
            if (s == null || n == null || !isUnder(disk, n.id, s.fileId)) {
                ex.json(404, new JSONObject().put("message", "share not found"));
                return null;
            }
            if (s.password != null && !s.password.equals(ex.form("password"))) {
                ex.json(403, new JSONObject().put("message", "wrong password"));
                return null;
            }
            return n;
        }
    }

    /** A one-block file is handed out as a signed object-store URL (s3-sign), others as bytes. */
    static void sendFile(StandInServer.Exchange ex, Disk disk, StandInServer server, Node n) throws Exception {
        if (n.blocks.size() == 1) {
            String key = n.blocks.get(0);
            long expires = System.currentTimeMillis() / 1000 + 600;
            ex.raw.getResponseHeaders().set("s3-sign", server.url() + "s3/" + BUCKET + "/" + key + "?Expires=" + expires
                    + "&Signature=" + hmac(disk, "GET\n" + BUCKET + "/" + key + "\n" + expires));
            // the client passes these on to the object store
            if (ex.header("Range") != null)
                ex.raw.getResponseHeaders().set("Range", ex.header("Range"));
            if (ex.header("If-Range") != null)
                ex.raw.getResponseHeaders().set("If-Range", ex.header("If-Range"));
            ex.send(200, "application/octet-stream", new byte[0]);
            return;
        }
        serve(ex, objects(disk, n.blocks), "\"" + n.hash + "\"", "application/octet-stream");
    }

    static List<File> objects(Disk disk, List<String> keys) {
        List<File> files = new ArrayList<File>();
        for (String key : keys)
            files.add(new File(disk.objects, key));
        return files;
    }

    /** The bytes of the parts, whole or from a "Range: bytes=N-" start while If-Range still matches. */
    static void serve(StandInServer.Exchange ex, List<File> parts, String etag, String type) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (File f : parts)
            all.write(Files.readAllBytes(f.toPath()));
        byte[] data = all.toByteArray();
        ex.raw.getResponseHeaders().set("ETag", etag);
        String range = ex.header("Range");
        String ifRange = ex.header("If-Range");
        // Only the open-ended "bytes=N-" form is honoured, and an If-Range is compared with the
        // ETag string alone. Any other Range, such as "bytes=0-99" or the suffix form
        // "bytes=-100", sends the whole body with 200, whereas S3 serves those ranges with 206.
        if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
            int start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start >= data.length && data.length > 0) {
                ex.raw.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                // A start at or past the end gets 416 with an empty body here. S3 sends 416 with
                // an InvalidRange error document.
                ex.send(416, type, new byte[0]);
                return;
            }
            ex.raw.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            ex.send(206, type, java.util.Arrays.copyOfRange(data, start, data.length));
            return;
        }
        ex.send(200, type, data);
    }

    static String contentType(String name) {
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "txt": return "text/plain";
            case "html": case "htm": return "text/html";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            default: return null;
        }
    }

    /** The disk's file hash: SHA-256 of the MD5 hex and SHA-1 hex of the content. */
    static String fileHash(List<File> parts) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5"), sha1 = MessageDigest.getInstance("SHA-1");
        for (File f : parts) {
            byte[] b = Files.readAllBytes(f.toPath());
            md5.update(b);
            sha1.update(b);
        }
        return hex(MessageDigest.getInstance("SHA-256").digest((hex(md5.digest()) + hex(sha1.digest())).getBytes(StandardCharsets.UTF_8)));
    }

    static String hmac(Disk disk, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(disk.secret, "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The error document carries only Code and a Message equal to the code. S3's error document
     * also has a readable message, a RequestId and a HostId.
     */
    static void s3Error(StandInServer.Exchange ex, int status, String code) throws IOException {
        ex.send(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }
}
