package com.quaviro.sled.tcp.link;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;
import standin.server.TcpMessageServer;

/**
 * Test helper for the message link: runs the services the app starts (Robolectric only records them), waits on the
 * main looper, and a second user ("bob") as a plain socket client speaking the link framing.
 */
public final class LinkSupport {
    public static final String PEER_ID = "u-bob", PEER_NAME = "Bob Li";

    private static ServiceController<MessageService> service;
    private static int startId;

    private LinkSupport() {
    }

    /** Logs alice in, lets the app start its message service and waits until the link is verified. */
    public static MainActivity loginAndConnect() throws Exception {
        return loginAndConnect(TestApp.USER, TestApp.PASSWORD);
    }

    /** The same for another user of users.json. */
    public static MainActivity loginAndConnect(String loginId, String password) throws Exception {
        service = null;
        // the user has granted what the app asks for (a request left open stops a later login at its screen)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = TestApp.login(loginId, password);
        // the login also changes the server config, which replaces the client: wait for the one that stays
        for (int i = 0; i < 10; i++) {
            await("link verified", () -> MessageService.client != null
                    && MessageService.client.getConnectionState() == ConnectionState.ServerOk);
            ILinkMessageClient client = MessageService.client;
            for (int j = 0; j < 20; j++) {
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            if (client == MessageService.client && client.getConnectionState() == ConnectionState.ServerOk)
                return main;
        }
        throw new AssertionError("the link did not settle");
    }

    /** Hands every service start the app asked for to the service, as Android does. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null || !intent.getAction().contains(".action.APNS_"))
                continue;
            if (service == null)
                service = Robolectric.buildService(MessageService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            runStartedServices();
            // the main looper's clock moves on with the wait, so delayed work runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    /** Stops the link of this test (the client and its thread are static in MessageService). */
    public static void stop() throws Exception {
        // the test's screens are gone, as after the process ends
        com.quaviro.sled.fragment.MessageCenterFragment.currTalkWithId = null;
        com.quaviro.sled.apns.APNSMessageProcessor.destory();
        ILinkMessageClient client = MessageService.client;
        MessageService.client = null;
        service = null;
        if (client == null)
            return;
        client.stopRun();
        // the client stops 3 s after the call
        for (int i = 0; i < 100 && ((LinkMessageClient) client).isRunning(); i++)
            Thread.sleep(50);
    }

    /** True when a view under root shows the text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown()
                && String.valueOf(((TextView) root).getText()).contains(text))
            return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The row of the visible list that shows the text, or null. */
    public static View rowShowing(View root, String text) {
        View list = find(root, RecyclerView.class, null);
        for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++)
            if (shows(((ViewGroup) list).getChildAt(i), text))
                return ((ViewGroup) list).getChildAt(i);
        return null;
    }

    /** The first shown view of the type (and with exactly that text, when given). */
    public static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && view.isShown() && (text == null
                || text.equals(String.valueOf(((TextView) view).getText()))))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Long-presses the row showing the text and picks the item of the menu it opens. */
    public static void menu(View root, String rowText, String item) {
        rowShowing(root, rowText).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View choice = find(popup.getContentView(), TextView.class, item);
        if (choice == null)
            throw new AssertionError("no menu item " + item + " for " + rowText);
        choice.performClick();
    }

    public static TcpMessageServer tcp() {
        return StandInServer.get().state("tcp", (TcpMessageServer) null);
    }

    /** A second user on the link: a plain socket that verifies with its own token and keeps what it receives. */
    public static class Peer implements AutoCloseable {
        public final String userId;
        final Socket socket;
        final OutputStream out;
        public final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<Object[]>();

        public Peer(String userId, String device) throws Exception {
            this(userId, device, "android");
        }

        /** kind: the DeviceName sent in the verify ("android", or e.g. "pc" for a desktop client). */
        public Peer(String userId, String device, String kind) throws Exception {
            this.userId = userId;
            StandInServer server = StandInServer.get();
            String[] address = server.tcpAddress.split(":");
            socket = new Socket(address[0], Integer.parseInt(address[1]));
            out = socket.getOutputStream();
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true)
                            frames.add(TcpMessageServer.readFrame(in));
                    } catch (Exception ignored) {
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
            send(TcpMessageServer.frame((byte) 0x0b, 0, new JSONObject().put("AccessToken", server.issueToken(userId, 3600000))
                    .put("DeviceName", kind).put("DeviceUID", device).toString()));
            expect((byte) 0xc8);
            // what was kept for this user before (earlier tests) is taken and acknowledged
            for (Object[] frame; (Byte) (frame = next())[0] != 0x61; ) {
                if ((Byte) frame[0] == 0x03)
                    send(TcpMessageServer.frame((byte) 0x0d, 0, new JSONObject((String) frame[2]).getString("msg_id")));
                else if ((Byte) frame[0] == 0x65)
                    send(TcpMessageServer.frame((byte) 0x66, 0, "0"));
            }
        }

        Object[] next() throws Exception {
            Object[] frame = frames.poll(15, TimeUnit.SECONDS);
            if (frame == null)
                throw new AssertionError("nothing received by " + userId);
            return frame;
        }

        public void send(byte[] frame) throws Exception {
            out.write(frame);
            out.flush();
        }

        /** Sends a message to alice's chat (or another target) and returns its id. */
        public String sendMessage(String toId, int toType, int msgType, String content) throws Exception {
            return sendMessage(toId, toType, msgType, content, new JSONObject());
        }

        /** extra: further fields of the message (flags such as is_delete_after_read). */
        public String sendMessage(String toId, int toType, int msgType, String content, JSONObject extra) throws Exception {
            String msgId = UUID.randomUUID().toString().replace("-", "");
            JSONObject msg = new JSONObject().put("msg_id", msgId).put("msg_type", msgType).put("from_id", userId)
                    .put("from_name", PEER_NAME).put("from_type", 1).put("from_company", "quaviro.test").put("to_id", toId)
                    .put("to_name", "Alice Chen").put("to_type", toType).put("to_company", "quaviro.test")
                    .put("content", Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP));
            for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                msg.put(key, extra.get(key));
            }
            send(TcpMessageServer.frame((byte) 0x03, 0, msg.toString()));
            return msgId;
        }

        /** The next frame of that command (others are skipped), within 15 s. */
        public Object[] expect(byte cmd) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                Object[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null && (Byte) frame[0] == cmd)
                    return frame;
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
            }
            throw new AssertionError("no frame " + cmd + " for " + userId);
        }

        /** The next message pushed to this peer, as JSON with its content decoded. */
        public JSONObject nextMessage() throws Exception {
            Object[] frame = expect((byte) 0x03);
            JSONObject msg = new JSONObject((String) frame[2]);
            msg.put("content", new String(Base64.decode(msg.getString("content"), Base64.DEFAULT), "UTF-8"));
            send(TcpMessageServer.frame((byte) 0x0d, 0, msg.getString("msg_id")));
            return msg;
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
