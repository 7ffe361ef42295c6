/*
 * Checks that voice and video call messages arriving over the message link reach a call plug-in
 * registered with RePlugin under the name chat_rtc. The test installs a plug-in file, then
 * publishes RecordingPlugin as that plug-in's ChatRtcApi binder. It switches calls on by adding a
 * video-server key to the server's system configuration and syncing it. A peer then sends a voice
 * invite, a video invite and a video end. RecordingPlugin writes one line into calls for each
 * invite or end, and the test waits for each expected line before counting them.
 */
package com.quaviro.sled.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.aidl.ChatRtcApi;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** Incoming voice and video call messages handed to the call plug-in (here a recording stand-in of the plug-in). */
@RunWith(RobolectricTestRunner.class)
public class ChatRtcPluginTest {
    /**
     * Filled by binder calls that may come from a thread other than the test's, while
     * LinkSupport.await reads it in a loop. A copy-on-write list lets both sides use it without
     * locking.
     */
    final List<String> calls = new CopyOnWriteArrayList<String>();

    /** What the plug-in is told, one line per call. */
    class RecordingPlugin extends ChatRtcApi.Stub {
        /**
         * Only the two invites and endSession record a line. Every other callback is ignored, so
         * any extra line would come from a repeated invite or end.
         */
        public void receiveVideoCallInvite(String session, String msgId) { calls.add("video invite " + session + " " + msgId); }
        public void receiveVideoCallRepAgree(String session, String toId, String res) { }
        public void receiveVideoCallRepReject(String session, String toId, boolean noInterest) { }
        public void forceMuteSomeOne(String roomId, String memberId, boolean mute) { }
        public void forceJustLookSomeOne(String roomId, String memberId, boolean mute) { }
        public void outRoom(String memberId, String objId) { }
        public void setCameraOpen(String memberId, String objId, boolean open) { }
        public void setSpeakOpen(String memberId, String objId, boolean open) { }
        public void endSession(String memberId, String objId) { calls.add("end " + memberId + " " + objId); }
        public void receiveVoiceCallInvite(String session, String msgId) { calls.add("voice invite " + session + " " + msgId); }
        public void receiveVoiceCallRepAgree(String session, String toId, String res) { }
        public void receiveVoiceCallRepReject(String session, String toId, boolean noInterest) { }
        /**
         * Reports STATE_IDLE on every call.
         */
        public int getCallState() { return ChatRtcPlugin.STATE_IDLE; }
    }

    @After
    public void tearDown() throws Exception {
        // Removes the plug-in and empties the configuration list in place. Adding to this list is
        // what switched calls on, so a later test would otherwise start with the video key
        // present.
        RePlugin.uninstall("chat_rtc");
        List<JSONObject> configs = TestApp.server().state("uam.systemConfigs", null);
        configs.clear();
        LinkSupport.stop();
    }

    @Test
    public void callInvitesAndEndsGoToThePlugin() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chat_rtc.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Sixteen zero bytes are written as the plug-in file. The assertion below requires
            // RePlugin.install to return a non-null result for it.
            out.write(new byte[16]);
        }
        assertNotNull(RePlugin.install(apk.getPath()));
        // The app looks up the call API by plug-in name and binder name, so publishing under
        // chat_rtc and ChatRtcApi routes its calls to RecordingPlugin.
        RePlugin.publishBinder("chat_rtc", "ChatRtcApi", new RecordingPlugin());
        // calls are on when the server's configuration names a video server
        List<JSONObject> configs = TestApp.server().state("uam.systemConfigs", null);
        configs.add(new JSONObject().put("code", "VIDEO_SERVER_AGORA_KEY").put("value", "video-key"));
        LinkSupport.loginAndConnect();
        // The sync runs on its own thread, and get() blocks until it ends. The video key is
        // therefore stored before the peer sends anything, and any failure in the sync is raised
        // here wrapped in an ExecutionException.
        Executors.newSingleThreadExecutor().submit(() -> ModuleApiManager.getSettingApi().syncSystemConfigData()).get();

        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // Message type 22 with cmd 0 is expected to arrive as a voice invite. sendMessage
            // returns the message id, which must reach the plug-in as msgId, for example "voice
            // invite s-voice " followed by that id.
            final String voice = bob.sendMessage(TestApp.USER_ID, 1, 22, new JSONObject().put("cmd", 0).put("videoSessionId", "s-voice").toString());
            LinkSupport.await("voice invite", () -> calls.contains("voice invite s-voice " + voice));
            // Type 15 carries video signalling. cmd 0 on session s-video is the invite, and cmd 10
            // on the same session below is the end.
            final String video = bob.sendMessage(TestApp.USER_ID, 1, 15, new JSONObject().put("cmd", 0).put("videoSessionId", "s-video").toString());
            LinkSupport.await("video invite", () -> calls.contains("video invite s-video " + video));
            bob.sendMessage(TestApp.USER_ID, 1, 15, new JSONObject().put("cmd", 10).put("videoSessionId", "s-video").toString());
            // The end passes the sender's id as memberId and the session id as objId.
            LinkSupport.await("ended", () -> calls.contains("end " + LinkSupport.PEER_ID + " s-video"));
            // Exactly three lines: the two invites and the end, each delivered once.
            assertEquals(3, calls.size());
            // call signalling is not listed in the chat
            assertFalse(DMessageModel.getById(voice).isVisible());
        }
    }
}
