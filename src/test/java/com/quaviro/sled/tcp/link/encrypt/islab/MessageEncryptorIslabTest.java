package com.quaviro.sled.tcp.link.encrypt.islab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.aidl.MsgEncryptApi;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.cyletra.islab.islabv13.facade.InitHelper;
import org.cyletra.islab.islabv13.inner.AndroidKeyStoreOnHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.plugin.MessageEncryptorPlugin;
import standin.server.IslabRoutes;
import standin.server.StandInServer;

/** With the "islab" encryptor, chat text goes through the msg_encryptor plug-in's binder: cipher text on the link only. */
@RunWith(RobolectricTestRunner.class)
public class MessageEncryptorIslabTest {

    /** The plug-in's stand-in: a cipher per conversation ("type:id:" + text, in Base64). */
    static class Plugin extends MsgEncryptApi.Stub {
        @Override
        public void init() {
        }

        @Override
        public String encryptText(int type, String id, String text) {
            return Base64.encodeToString((type + ":" + id + ":" + text).getBytes(), Base64.NO_WRAP);
        }

        @Override
        public String decryptText(int type, String id, String cipherText) throws RemoteException {
            String plain = new String(Base64.decode(cipherText, Base64.NO_WRAP));
            if (!plain.startsWith(type + ":" + id + ":"))
                throw new RemoteException("not of this conversation");
            return plain.substring((type + ":" + id + ":").length());
        }

        @Override
        public String encryptMedia(int type, String id, String srcPath, String destPath) {
            return null;
        }

        @Override
        public void decryptMedia(int type, String id, String srcPath, String destPath, String cipherKey) {
        }
    }

    /** The plug-in's binder as the host sees it: of another class loader, so it is called through transactions. */
    static IBinder loaded(final Plugin plugin) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return plugin.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void chatTextGoesThroughThePlugin() throws Exception {
        // without the plug-in the encryptor cannot start
        try {
            new MessageEncryptorIslab().init();
            fail();
        } catch (Exception expected) {
        }

        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "msg_encryptor.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[16]);
        out.close();
        assertNotNull(RePlugin.install(apk.getPath()));
        Plugin plugin = new Plugin();
        RePlugin.publishBinder("msg_encryptor", "MsgEncryptor", loaded(plugin));
        ATCompileUtil.ATMessageCenter.MESSAGE_ENCRYPTOR = "islab";
        try {
            LinkSupport.loginAndConnect();
            try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
                DMessageModel sent = LinkMessageClient.createMsgModelStatic(null, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1, 1, "机密").toDModel();
                ModuleApiManager.getMsgCenterApi().saveAndSendMessage(sent);
                assertEquals(plugin.encryptText(1, LinkSupport.PEER_ID, "机密"), bob.nextMessage().getString("content"));

                final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, plugin.encryptText(1, LinkSupport.PEER_ID, "收到"));
                LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
                DMessageModel received = DMessageModel.getById(id);
                assertEquals("收到", received.getContent());
                assertEquals(plugin.encryptText(1, LinkSupport.PEER_ID, "收到"), received.getEncryptedContent());
            }
        } finally {
            ATCompileUtil.ATMessageCenter.MESSAGE_ENCRYPTOR = "";
            LinkSupport.stop();
        }
    }

    /** Sends the text from the logged-in user; its id, once the receiver's desktop client got it with no plain text in it. */
    static String sendSeenEncrypted(String toId, String toName, String text) throws Exception {
        try (LinkSupport.Peer desktop = new LinkSupport.Peer(toId, toId + "-pc", "pc")) {
            DMessageModel sent = LinkMessageClient.createMsgModelStatic(null, toId, toName, 1, 1, text).toDModel();
            ModuleApiManager.getMsgCenterApi().saveAndSendMessage(sent);
            JSONObject onTheWire = new JSONObject((String) desktop.expect((byte) 0x03)[2]);
            String content = new String(Base64.decode(onTheWire.getString("content"), Base64.DEFAULT), "UTF-8");
            assertFalse(content, content.contains(text));
            return sent.getMsgId();
        }
    }

    /** The text of the message as the logged-in user's app keeps it, once it arrived. */
    static String received(final String msgId) throws Exception {
        LinkSupport.await("message " + msgId, () -> DMessageModel.getById(msgId) != null);
        return DMessageModel.getById(msgId).getContent();
    }

    /**
     * Two phones taking turns on this device, with the plug-in the deployment ships in the sdcard plug-in folder (the
     * app's start installs it) and the key server on this machine: bob's device gets its keys at his login, alice's
     * text reaches him sealed to them and his app reads it; his answer goes back the same way.
     */
    @Test
    public void textGoesEachWayEncryptedAndIsReadOnTheOtherPhone() throws Exception {
        StandInServer server = TestApp.server();
        AndroidKeyStoreOnHost.install();
        RuntimeEnvironment.getApplication().getSharedPreferences(InitHelper.PREFS_NAME, 0).edit().putString("serverAddress", server.url())
                .putString("serverPublicKey", Base64.encodeToString(IslabRoutes.publicKey(), Base64.NO_WRAP)).commit();
        MessageEncryptorPlugin.install(RuntimeEnvironment.getApplication());
        // the user grants all the main screen asks for, which has it install the plug-ins
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
        ATCompileUtil.ATMessageCenter.MESSAGE_ENCRYPTOR = "islab";
        try {
            TestApp.destroy(LinkSupport.loginAndConnect("bob", "bob123"));
            LinkSupport.stop();
            MainActivity alice = LinkSupport.loginAndConnect();
            String toBob = sendSeenEncrypted(LinkSupport.PEER_ID, LinkSupport.PEER_NAME, "机密");
            LinkSupport.stop();
            TestApp.destroy(alice);

            MainActivity bob = LinkSupport.loginAndConnect("bob", "bob123");
            assertEquals("机密", received(toBob));
            String toAlice = sendSeenEncrypted(TestApp.USER_ID, "Alice Chen", "收到");
            LinkSupport.stop();
            TestApp.destroy(bob);

            LinkSupport.loginAndConnect();
            assertEquals("收到", received(toAlice));
        } finally {
            ATCompileUtil.ATMessageCenter.MESSAGE_ENCRYPTOR = "";
            RePlugin.uninstall(MessageEncryptorPlugin.NAME);
            LinkSupport.stop();
        }
    }
}
