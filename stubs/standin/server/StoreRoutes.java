/*
 * Stand-in for the file store that keeps chat and blog attachments (not the real service): putFile
 * keeps the uploaded file under a new id (store://<id>), getFile serves it back (resumable with Range
 * and If-Range; no thumbnails are made, the original is served), getPreviewUrl tells where it can be
 * seen, and shareToDropbox copies it into the signed-in user's network disk (DiskRoutes' state).
 * Paths accept the "store/" of the base address and of the app's own paths.
 */
package standin.server;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StoreRoutes {
    static final String STORE = "(?:/store)?/store/";

    static class Stored {
        String id, name, owner, accessId, accessType;
        File file;
    }

    public static void register(final StandInServer server) throws Exception {
        @SuppressWarnings("unchecked")
        final Map<String, Stored> files = server.state("store", new ConcurrentHashMap<String, Stored>());
        final File dir = Files.createTempDirectory("standin-store").toFile();

        server.route("POST", STORE + "putFile", ex -> {
            String user = ex.user();
            if (user == null) {
                ex.dataResult(false, "unauthorized", null);
                return;
            }
            Map<String, Object[]> parts = multipart(ex.header("Content-Type"), ex.body());
            Object[] file = parts.get("file");
            if (file == null || file[0] == null) {
                ex.dataResult(false, "no file", null);
                return;
            }
            Stored s = new Stored();
            s.id = UUID.randomUUID().toString().replace("-", "");
            s.name = (String) file[0];
            s.owner = user;
            s.accessId = parts.containsKey("accessId") ? new String((byte[]) parts.get("accessId")[1], StandardCharsets.UTF_8) : null;
            s.accessType = parts.containsKey("accessType") ? new String((byte[]) parts.get("accessType")[1], StandardCharsets.UTF_8) : null;
            s.file = new File(dir, s.id);
            Files.write(s.file.toPath(), (byte[]) file[1]);
            files.put(s.id, s);
            ex.dataResult(true, "", new JSONObject().put("fileId", s.id).put("fullFileId", s.id).put("fileName", s.name)
                    .put("size", s.file.length()));
        });
        server.route("GET", STORE + "getFile", ex -> {
            Stored s = files.get(String.valueOf(ex.query("fileId")));
            if (s == null) {
                ex.json(404, new JSONObject().put("s", 0).put("m", "file not found"));
                return;
            }
            ex.raw.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + s.name.replace("\"", "") + "\"");
            DiskRoutes.serve(ex, Collections.singletonList(s.file), "\"" + s.id + "\"",
                    DiskRoutes.contentType(s.name) != null ? DiskRoutes.contentType(s.name) : "application/octet-stream");
        });
        server.route("GET", STORE + "getPreviewUrl", ex -> {
            Stored s = files.get(String.valueOf(ex.query("fileId")));
            if (s == null) {
                ex.json(404, new JSONObject().put("s", 0).put("m", "file deleted").put("r", JSONObject.NULL));
                return;
            }
            ex.dataResult(true, "", server.url() + "store/store/getFile?fileId=" + s.id);
        });
        server.route("POST", STORE + "shareToDropbox", ex -> {
            String user = ex.user();
            Stored s = files.get(String.valueOf(ex.form("fileId")));
            String folder = ex.form("folder") == null ? "" : ex.form("folder");
            if (user == null || s == null) {
                ex.dataResult(false, user == null ? "unauthorized" : "file not found", null);
                return;
            }
            DiskRoutes.Disk disk = server.state("disk", new DiskRoutes.Disk());
            byte[] data = Files.readAllBytes(s.file.toPath());
            String key = DiskRoutes.hex(MessageDigest.getInstance("SHA-256").digest(data));
            synchronized (disk) {
                int slash = folder.lastIndexOf('/');
                String parent = DiskRoutes.resolveDir(disk, user, slash < 0 ? "" : folder.substring(0, slash), false);
                String name = folder.substring(slash + 1);
                if (parent == null || name.isEmpty() || disk.objects == null) {
                    ex.dataResult(false, "folder not found", null);
                    return;
                }
                Files.write(new File(disk.objects, key).toPath(), data);
                DiskRoutes.Node n = new DiskRoutes.Node();
                n.id = disk.nextId();
                n.type = "F";
                n.owner = user;
                n.parentId = parent;
                n.name = DiskRoutes.freeName(disk, parent, name);
                n.blocks.add(key);
                n.size = data.length;
                n.hash = DiskRoutes.fileHash(DiskRoutes.objects(disk, n.blocks));
                disk.nodes.put(n.id, n);
                ex.dataResult(true, "", new JSONObject().put("id", n.id));
            }
        });
    }

    /** The parts of a multipart/form-data body: name -> {file name or null, bytes}. */
    static Map<String, Object[]> multipart(String contentType, byte[] body) {
        Map<String, Object[]> parts = new ConcurrentHashMap<String, Object[]>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0)
            return parts;
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start);
            if (headerEnd < 0 || next < 0)
                break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = attr(headers, "name"), fileName = attr(headers, "filename");
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            if (name != null)
                parts.put(name, new Object[]{fileName, data});
            pos = next;
        }
        return parts;
    }

    static String attr(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
