/*
 * Stand-in for the IM message server (not the real service): a small TCP server on loopback that speaks the link
 * framing the app's client (com.quaviro.sled.tcp) reads and writes: [0x05] cmd opt count, then per block a 4-byte
 * little-endian length and the bytes (UTF-8 JSON or text). It verifies a socket by the access token the HTTP stand-in
 * issued, answers heartbeats, acknowledges and routes messages between the users logged in, keeps what a user has not
 * yet acknowledged and delivers it in sections after the next verify, forwards read instructions and recalls, kicks
 * the older device of a user who logs in on another device of the same kind, tells the phone when a desktop client
 * comes and goes (control commands 22/23), keeps the last position each user reports (type 21), and confirms logouts.
 * Messages are kept in memory (the HTTP message history reads them too).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpMessageServer {
    static final byte START = 0x05;
    static final byte MSG = 0x03, HEARTBEAT = 0x06, LOGOUT = 0x07, LOGOUT_OK = 0x08, VERIFY = 0x0b, RECEIPT = 0x0d,
            HEARTBEAT_REP = 0x10, CLEAN = 0x14, LOCATION = 0x15, OFFLINE_END = 0x61, TOKEN_INVALID = 0x63,
            OFFLINE_SECTION = 0x65, OFFLINE_GOON = 0x66, SERVER_OK = (byte) 0xc8, SINGLE_DEVICE = (byte) 0xc9;
    /** Offline messages per section; the client asks for the next one with 0x66. */
    static final int SECTION = 20;

    final StandInServer http;
    private final ServerSocket serverSocket;
    /** Sockets verified so far. */
    public final java.util.concurrent.atomic.AtomicInteger verifies = new java.util.concurrent.atomic.AtomicInteger();
    /** Users whose messages are lost on the way in: neither acknowledged nor routed (a test's broken link). */
    public final Set<String> losing = ConcurrentHashMap.newKeySet();
    /** The msg_id of each message frame lost so far. */
    public final List<String> lost = new CopyOnWriteArrayList<String>();
    /** Per user, the last position reported (longitude, latitude, userIdentity). */
    public final Map<String, JSONObject> positions = new ConcurrentHashMap<String, JSONObject>();
    /** Verified sessions. */
    final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    /** Every routed message by msg_id, in arrival order (the HTTP history reads it). */
    final Map<String, JSONObject> messages;
    /** Per user, the messages not yet acknowledged by that user, by msg_id. */
    final Map<String, Map<String, JSONObject>> pending = new ConcurrentHashMap<String, Map<String, JSONObject>>();
    /** The send time given last: each routed message gets a later one, so times keep the order of arrival. */
    final java.util.concurrent.atomic.AtomicLong lastSendTime = new java.util.concurrent.atomic.AtomicLong();

    @SuppressWarnings("unchecked")
    TcpMessageServer(StandInServer http) throws IOException {
        this.http = http;
        messages = http.state("messages", Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>()));
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("standin-tcp-accept") {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        new Session(serverSocket.accept()).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the TCP server beside the HTTP one and publishes its address as server.tcpAddress. */
    public static TcpMessageServer start(StandInServer http) {
        try {
            TcpMessageServer tcp = new TcpMessageServer(http);
            http.tcpAddress = "127.0.0.1:" + tcp.serverSocket.getLocalPort();
            http.state("tcp", tcp);
            return tcp;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in TCP server did not start", e);
        }
    }

    public static byte[] frame(byte cmd, int opt, String... blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START);
        out.write(cmd);
        out.write(opt);
        out.write(blocks.length);
        for (String block : blocks) {
            byte[] data = block.getBytes(StandardCharsets.UTF_8);
            out.write(data.length);
            out.write(data.length >> 8);
            out.write(data.length >> 16);
            out.write(data.length >> 24);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /** Reads one frame: {cmd, opt, blocks...} as [Byte, Integer, String...]. */
    public static Object[] readFrame(DataInputStream in) throws IOException {
        int b = in.readUnsignedByte();
        if (b == START)
            b = in.readUnsignedByte();
        int opt = in.readUnsignedByte();
        int count = in.readUnsignedByte();
        Object[] result = new Object[2 + count];
        result[0] = (byte) b;
        result[1] = opt;
        for (int i = 0; i < count; i++) {
            int len = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
            byte[] data = new byte[len];
            in.readFully(data);
            result[2 + i] = new String(data, StandardCharsets.UTF_8);
        }
        return result;
    }

    static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return base64;
        }
    }

    public boolean isOnline(String userId) {
        for (Session s : sessions)
            if (userId.equals(s.userId))
                return true;
        return false;
    }

    /** How many messages are kept for the user (not yet acknowledged). */
    public int pendingFor(String userId) {
        Map<String, JSONObject> box = pending.get(userId);
        return box == null ? 0 : box.size();
    }

    /** The users a message goes to: the peer, or the group's members; the sender's own other devices too. */
    Collection<String> recipients(JSONObject msg) {
        List<String> users = new ArrayList<String>();
        String to = msg.optString("to_id");
        if (msg.optInt("to_type") == 2 || msg.optInt("to_type") == 4) {
            // the members of the group as the contact stand-in keeps them (state "contacts")
            JSONArray groups = http.state("contacts", new JSONObject()).optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                JSONArray members = group == null ? null : group.optJSONArray("members");
                if (members != null && to.equals(group.optString("groupId")))
                    for (int j = 0; j < members.length(); j++)
                        users.add(members.optString(j));
            }
        } else {
            users.add(to);
        }
        String from = msg.optString("from_id");
        if (!users.contains(from))
            users.add(from);
        return users;
    }

    /**
     * Keeps the message for each recipient and pushes it to the recipients' sessions: not to the sender's own, except a
     * read instruction (type 95), which every session of both users acts on (a burnt message is deleted when it comes back).
     */
    void route(JSONObject msg, Session from) {
        String text = msg.toString();
        boolean instruction = msg.optInt("msg_type") == 95;
        for (String user : recipients(msg)) {
            if (!user.equals(from.userId)) {
                Map<String, JSONObject> box = pending.get(user);
                if (box == null) {
                    box = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
                    pending.put(user, box);
                }
                box.put(msg.optString("msg_id"), msg);
            }
            for (Session s : sessions)
                if (user.equals(s.userId) && (s != from || instruction) && !s.offline)
                    s.send(frame(MSG, 0, text));
        }
    }

    /** Delivers a message the server itself sends (a service account's notice, BlogRoutes) to the user: now, or after the next verify. */
    public void push(String userId, JSONObject msg) {
        Map<String, JSONObject> box = pending.get(userId);
        if (box == null)
            pending.put(userId, box = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>()));
        box.put(msg.optString("msg_id"), msg);
        for (Session s : sessions)
            if (userId.equals(s.userId) && !s.offline)
                s.send(frame(MSG, 0, msg.toString()));
    }

    /** One client connection. */
    class Session extends Thread {
        final Socket socket;
        final OutputStream out;
        String userId;
        String device;
        /** DeviceName: "android" for the app, another name for a desktop client. */
        String kind;
        /** True while the offline messages are being delivered (live ones wait in the pending box). */
        volatile boolean offline;
        List<JSONObject> offlineQueue;
        final Set<String> offlineIds = new java.util.HashSet<String>();

        Session(Socket socket) throws IOException {
            super("standin-tcp-session");
            setDaemon(true);
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] data) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (sessions.remove(this) && !"android".equals(kind))
                try {
                    pcOnline(false);
                } catch (Exception ignored) {
                }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    Object[] f = readFrame(in);
                    handle((Byte) f[0], (Integer) f[1], f.length > 2 ? (String) f[2] : null);
                }
            } catch (Exception e) {
                close();
            }
        }

        void handle(byte cmd, int opt, String data) throws Exception {
            if (cmd == VERIFY) {
                verify(new JSONObject(data));
                return;
            }
            if (userId == null)
                return;
            switch (cmd) {
                case HEARTBEAT:
                    send(frame(HEARTBEAT_REP, 0));
                    break;
                case MSG:
                    if (losing.contains(userId)) {
                        lost.add(new JSONObject(data).optString("msg_id"));
                        break;
                    }
                    message(new JSONObject(data));
                    break;
                case RECEIPT: {
                    Map<String, JSONObject> box = pending.get(userId);
                    if (box != null && data != null)
                        box.remove(data.trim());
                    break;
                }
                case OFFLINE_GOON:
                    sendOfflineSection();
                    break;
                case CLEAN:
                    pending.remove(userId);
                    break;
                case LOCATION:
                    positions.put(userId, new JSONObject(data));
                    break;
                case LOGOUT:
                    send(frame(LOGOUT_OK, 0));
                    close();
                    break;
                default:
                    break;
            }
        }

        void verify(JSONObject json) throws Exception {
            String user = http.userOfToken(json.optString("AccessToken", null));
            if (user == null) {
                send(frame(TOKEN_INVALID, 0));
                return;
            }
            userId = user;
            device = json.optString("DeviceUID");
            kind = json.optString("DeviceName");
            // One device of a kind per user: an older session of another device is told and dropped.
            for (Session s : sessions) {
                if (s != this && user.equals(s.userId) && kind.equals(s.kind)) {
                    if (!device.equals(s.device))
                        s.send(frame(SINGLE_DEVICE, 0, new JSONObject().put("device", kind)
                                .put("time", System.currentTimeMillis()).toString()));
                    s.close();
                }
            }
            if (!"android".equals(kind))
                pcOnline(true);
            sessions.add(this);
            verifies.incrementAndGet();
            send(frame(SERVER_OK, 0));
            Map<String, JSONObject> box = pending.get(user);
            synchronized (this) {
                offlineQueue = new ArrayList<JSONObject>();
                if (box != null)
                    synchronized (box) {
                        offlineQueue.addAll(box.values());
                    }
                offlineIds.clear();
                for (JSONObject msg : offlineQueue)
                    offlineIds.add(msg.optString("msg_id"));
                offline = true;
            }
            sendOfflineSection();
        }

        synchronized void sendOfflineSection() {
            if (!offline)
                return;
            int n = 0;
            while (!offlineQueue.isEmpty() && n < SECTION) {
                send(frame(MSG, 0, offlineQueue.remove(0).toString()));
                n++;
            }
            if (!offlineQueue.isEmpty()) {
                send(frame(OFFLINE_SECTION, 0));
                return;
            }
            offline = false;
            // What arrived for this user during the delivery follows now.
            Map<String, JSONObject> box = pending.get(userId);
            if (box != null) {
                List<JSONObject> later = new ArrayList<JSONObject>();
                synchronized (box) {
                    later.addAll(box.values());
                }
                for (JSONObject msg : later)
                    if (!offlineIds.contains(msg.optString("msg_id")))
                        send(frame(MSG, 0, msg.toString()));
            }
            send(frame(OFFLINE_END, 0));
        }

        /** Tells the user's phone that a desktop client came online (control cmd 22) or went (23). */
        void pcOnline(boolean online) throws Exception {
            String text = java.util.Base64.getEncoder().encodeToString(
                    new JSONObject().put("cmd", online ? 22 : 23).toString().getBytes(StandardCharsets.UTF_8));
            JSONObject ctrl = new JSONObject().put("msg_id", java.util.UUID.randomUUID().toString().replace("-", ""))
                    .put("msg_type", 0).put("from_id", userId).put("from_name", "").put("from_type", 1).put("to_id", userId)
                    .put("to_name", "").put("to_type", 1).put("content", text).put("send_time", System.currentTimeMillis())
                    .put("is_read", 0).put("is_count_unread", false);
            for (Session s : sessions)
                if (userId.equals(s.userId) && "android".equals(s.kind))
                    s.send(frame(MSG, 0, ctrl.toString()));
        }

        void message(JSONObject msg) throws Exception {
            String msgId = msg.getString("msg_id");
            JSONObject known = messages.get(msgId);
            if (known != null) {
                // A resend of a message already routed: acknowledge it again.
                receipt(msgId, true, null, known.optLong("send_time"));
                return;
            }
            if (!userId.equals(msg.optString("from_id"))) {
                receipt(msgId, false, "sender does not match the signed-in user", 0);
                return;
            }
            long now = lastSendTime.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
            msg.put("send_time", now).put("is_read", 0);
            if (!msg.has("from_name"))
                msg.put("from_name", "");
            if (!msg.has("to_name"))
                msg.put("to_name", "");
            if (msg.optInt("msg_type") == 66) {
                // A recall: its content is the id of the sender's own earlier message.
                JSONObject original = messages.get(decode(msg.optString("content")).trim());
                if (original == null || !userId.equals(original.optString("from_id"))) {
                    receipt(msgId, false, "the message cannot be recalled", 0);
                    return;
                }
                original.put("revoked", true);
                for (Map<String, JSONObject> box : pending.values())
                    box.remove(original.optString("msg_id"));
            }
            messages.put(msgId, msg);
            receipt(msgId, true, null, now);
            route(msg, this);
        }

        void receipt(String msgId, boolean success, String content, long sendTime) throws Exception {
            JSONObject json = new JSONObject().put("msg_id", msgId).put("type", success ? 1 : 3).put("success", success)
                    .put("send_time", sendTime);
            if (content != null)
                json.put("content", content);
            send(frame(RECEIPT, success ? 1 : 3, json.toString()));
        }
    }
}
