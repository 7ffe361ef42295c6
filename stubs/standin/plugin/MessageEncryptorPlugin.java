/* Stand-in for the "msg_encryptor" plug-in (the deployment's end-to-end encryption plug-in, not shipped here):
 * install() puts its file in the sdcard plug-in folder, where the app's start (RePluginManager) installs it, and
 * publishes its "MsgEncryptor" binder. The work is done by the app's ISLAB key library: init() registers the
 * logged-in user's device with the key server (its address and public key are the settings "serverAddress" and
 * "serverPublicKey" of the library's preferences) and opens the channel session; a text to a user is sealed to the
 * user's signed pre-key (fetched by key distribution) through an ephemeral ECDH key, a text to a group under the
 * group key, with the library's symmetric cipher (SM4). A media file gets its own key, sent sealed like a text. */
package standin.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Base64;

import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.aidl.MsgEncryptApi;

import org.cyletra.islab.islabv13.facade.InitHelper;
import org.cyletra.islab.islabv13.inner.AccountHelper;
import org.cyletra.islab.islabv13.inner.ChannelSessionKeyHelper;
import org.cyletra.islab.islabv13.inner.KeyHelper;
import org.cyletra.islab.islabv13.inner.KeyPair;
import org.cyletra.islab.islabv13.model.GroupInfo;
import org.cyletra.islab.islabv13.model.KeySQLiteHandler;
import org.cyletra.islab.islabv13.model.UserInfo;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethod;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker;
import org.cyletra.islab.islabv13.sqliteHandle.SQLiteHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class MessageEncryptorPlugin extends MsgEncryptApi.Stub {
    public static final String NAME = "msg_encryptor";
    /** The key server's own key when the setting names none. */
    static final String SERVER_PUBLIC_KEY = "HsSCsPxw++JxmPh24BILqIGnf0Mtc8H76gSORKhiXOnEgQ07pNgM6YBPiOJbsjomj6+mtL3fQg6oQLzE9VQspQ==";

    protected final Context context;
    /** The user whose channel session is open. */
    protected UserInfo user;

    public MessageEncryptorPlugin(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void install(Context context) throws Exception {
        File apk = new File(AppGlobal.sdcardDir + "replugins", NAME + ".apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[16]);
        }
        RePlugin.publishBinder(NAME, "MsgEncryptor", new MessageEncryptorPlugin(context));
    }

    /** Registers this device for the logged-in user unless it is already, then opens a channel session. */
    @Override
    public synchronized void init() throws RemoteException {
        LoginInfo login = ModuleApiManager.getAuthApi().getLoginInfo();
        UserInfo info = new UserInfo(login.getLoginId(), "android", login.getUserId());
        InitHelper.init(context);
        SharedPreferences prefs = InitHelper.preferences;
        if (!info.openId.equals(prefs.getString("userId", null)) || !"REGISTER_SUCCESS".equals(prefs.getString("account_status", null)))
            AccountHelper.accountVerify(prefs.edit(), info, Base64.decode(prefs.getString("serverPublicKey", SERVER_PUBLIC_KEY), Base64.NO_WRAP));
        if (!info.openId.equals(prefs.getString("userId", null)) || !"REGISTER_SUCCESS".equals(prefs.getString("account_status", null)))
            throw new RemoteException("the key server did not register " + info.openId);
        ChannelSessionKeyHelper.sessionKeyValue = null;
        ChannelSessionKeyHelper.generateChannelSessionKey(prefs, info);
        if (ChannelSessionKeyHelper.sessionKeyValue == null)
            throw new RemoteException("no channel session with the key server");
        user = info;
    }

    protected UserInfo user() throws RemoteException {
        if (user == null || !user.openId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
            init();
        return user;
    }

    /** The first 8 bytes of the key's SM3 hash, as the library fingerprints keys. */
    static byte[] fingerprint(byte[] key) {
        return Arrays.copyOf(NativeMethodChecker.generateHash(key), 8);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** To a user (type 1): ephemeral public key (64) || fingerprint of the user's signed pre-key (8) || cipher; to a group: fingerprint of the group key (8) || cipher. */
    @Override
    public synchronized String encryptText(int talkWithType, String talkWithId, String text) throws RemoteException {
        user();
        byte[] header, key;
        if (talkWithType == 1) {
            KeySQLiteHandler peer = SQLiteHandler.queryP2PTargetInfoFromSQLite(new UserInfo(talkWithId, "android", talkWithId), SQLiteHandler.OP_MODE_ENC, new byte[8]);
            if (!peer.isSuccess())
                throw new RemoteException("the key server has no keys of " + talkWithId);
            KeyPair ephemeral = KeyHelper.generateIdentityKeyPair();
            key = NativeMethodChecker.generateHash(KeyHelper.generateECDHKey(peer.getKey(), ephemeral.getPrivateKey()));
            header = concat(ephemeral.getPublicKey(), fingerprint(peer.getKey()));
        } else {
            KeySQLiteHandler group = SQLiteHandler.queryGroupInfoFromSQLite(new GroupInfo(talkWithId), SQLiteHandler.OP_MODE_ENC, null);
            if (!group.isSuccess())
                throw new RemoteException("no group key of " + talkWithId);
            key = group.getKey();
            header = fingerprint(key);
        }
        byte[] cipher = NativeMethodChecker.symmetricEncryption(key, text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(concat(header, cipher), Base64.NO_WRAP);
    }

    @Override
    public synchronized String decryptText(int talkWithType, String talkWithId, String cipherText) throws RemoteException {
        UserInfo me = user();
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP), key;
        int header;
        if (talkWithType == 1) {
            header = 72;
            KeySQLiteHandler mine = SQLiteHandler.queryP2PLocalInfoFromSQLite(me, SQLiteHandler.OP_MODE_DEC, Arrays.copyOfRange(data, 64, 72), null);
            if (!mine.isSuccess())
                throw new RemoteException("not sealed to a signed pre-key of this device");
            key = NativeMethodChecker.generateHash(KeyHelper.generateECDHKey(Arrays.copyOf(data, 64), mine.getKey()));
        } else {
            header = 8;
            KeySQLiteHandler group = SQLiteHandler.queryGroupInfoFromSQLite(new GroupInfo(talkWithId), SQLiteHandler.OP_MODE_DEC, Arrays.copyOf(data, 8));
            if (!group.isSuccess())
                throw new RemoteException("no group key of " + talkWithId + " with that fingerprint");
            key = group.getKey();
        }
        byte[] plain = NativeMethodChecker.symmetricDecryption(key, Arrays.copyOfRange(data, header, data.length));
        if (plain == null)
            throw new RemoteException("the text cannot be decrypted");
        return new String(plain, StandardCharsets.UTF_8);
    }

    @Override
    public String encryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath) throws RemoteException {
        byte[] key = NativeMethod.generateRandomNumber(16);
        try {
            Files.write(new File(destPath).toPath(), NativeMethodChecker.symmetricEncryption(key, Files.readAllBytes(new File(srcPath).toPath())));
        } catch (Exception e) {
            throw new RemoteException("cannot encrypt " + srcPath + ": " + e);
        }
        return encryptText(talkWithType, talkWithId, Base64.encodeToString(key, Base64.NO_WRAP));
    }

    @Override
    public void decryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath, String cipherKey) throws RemoteException {
        byte[] key = Base64.decode(decryptText(talkWithType, talkWithId, cipherKey), Base64.NO_WRAP);
        try {
            byte[] plain = NativeMethodChecker.symmetricDecryption(key, Files.readAllBytes(new File(srcPath).toPath()));
            if (plain == null)
                throw new IllegalStateException("wrong key");
            Files.write(new File(destPath).toPath(), plain);
        } catch (Exception e) {
            throw new RemoteException("cannot decrypt " + srcPath + ": " + e);
        }
    }
}
