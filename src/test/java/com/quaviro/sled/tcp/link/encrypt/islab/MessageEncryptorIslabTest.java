package com.quaviro.sled.tcp.link.encrypt.islab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.aidl.MsgEncryptApi;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** With the "islab" encryptor, chat text goes through the msg_encryptor plug-in's binder: cipher text on the link only. */
@RunWith(RobolectricTestRunner.class)
public class MessageEncryptorIslabTest {

    /** The plug-in's stand-in: a cipher per conversation ("type:id:" + text, in Base64). */
    static class Plugin extends MsgEncryptApi.Stub {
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
}
