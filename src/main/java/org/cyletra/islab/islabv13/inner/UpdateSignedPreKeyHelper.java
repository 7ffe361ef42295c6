/*
 * Makes and registers a new signed pre-key for the device. updateSignedPreKeySync picks the next
 * free index from the signedPreKey table and has KeyHelper produce the key and its signature with
 * the identity key. It then encrypts the public data with ChannelSessionKeyHelper.sessionKey and
 * posts it with the session id to the key server. Only when the server answers with state true is
 * the pre-key, private key included, inserted into the table. It needs InitHelper.init to have
 * run, since it reads InitHelper.preferences and the server address.
 */
package org.cyletra.islab.islabv13.inner;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import org.cyletra.islab.islabv13.facade.InitHelper;
import org.cyletra.islab.islabv13.model.SignedPreKeyInfo;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker;
import org.cyletra.islab.islabv13.network.HttpUtil;
import org.cyletra.islab.islabv13.sqliteHandle.SqlLiteWriteAbleDataBaseHelper;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.InvalidKeyException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Replaces the device's signed pre-key when it expired: makes a new one signed by the identity key,
 * sends it to the key server (encrypted with the channel session key) and, when the server accepts it,
 * stores it in the signedPreKey table.
 */
public class UpdateSignedPreKeyHelper {
    private static final String TAG = "UpdateSignedPreKey";

    /**
     * Static synchronized, so two calls of this method cannot read the same MAX(indexId) and
     * insert duplicate ids; any rejected or failed step returns false.
     */
    public static synchronized boolean updateSignedPreKeySync(KeyPair identityKey) {
        if (identityKey == null || identityKey.getPrivateKey() == null) {
            return false;
        }
        SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
        try {
            int nextId = 0;
            Cursor cursor = db.rawQuery("SELECT MAX(indexId) FROM signedPreKey", null);
            try {
                // MAX is NULL on an empty table, giving id 0; with ids 0 to 4 stored, the next id
                // is 5.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    nextId = cursor.getInt(0) + 1;
                }
            } finally {
                cursor.close();
            }
            SignedPreKeyInfo info = KeyHelper.generateSignedPreKey(identityKey, nextId);

            JSONObject body = new JSONObject();
            body.put("userId", InitHelper.preferences.getString("userId", ""));
            body.put("id", info.id);
            body.put("signedPrePublicKey", Base64.encodeToString(info.publicKey, Base64.NO_WRAP));
            body.put("signature", Base64.encodeToString(info.signature, Base64.NO_WRAP));
            body.put("fingerPrint", Base64.encodeToString(info.fingerPrint, Base64.NO_WRAP));
            body.put("signedPreKeyCreateTime", info.createTime);
            body.put("signedPreKeyExpireTime", info.expireTime);
            byte[] cipher = NativeMethodChecker.symmetricEncryption(ChannelSessionKeyHelper.sessionKey, body.toString().getBytes());
            // A null result stops here, before anything is sent or stored.
            if (cipher == null) {
                return false;
            }
            JSONObject request = new JSONObject();
            request.put("data", Base64.encodeToString(cipher, Base64.NO_WRAP));
            request.put("sessionId", InitHelper.preferences.getString("sessionId", null));
            String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/UpdateSignedPreKey";
            String answer = HttpUtil.sendHttpRequestSync(address,
                    RequestBody.create(MediaType.parse("application/json;charset=utf-8"), request.toString()));
            // A null answer or a false or missing state ends here; an answer that is not JSON
            // throws JSONException, which also yields false.
            if (answer == null || !new JSONObject(answer).optBoolean("state")) {
                Log.e(TAG, "server did not accept the new signed pre-key");
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("indexId", info.id);
            values.put("signedPrePubKey", info.publicKey);
            values.put("signedPrePriKey", info.privateKey);
            values.put("signature", info.signature);
            values.put("fingerPrint", info.fingerPrint);
            values.put("expireTime", info.expireTime);
            values.put("createTime", info.createTime);
            // insert gives -1 when the row could not be written.
            return db.insert("signedPreKey", null, values) != -1;
        } catch (InvalidKeyException | JSONException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every return path, including the early false returns and any exception not
            // caught above.
            SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
        }
    }
}
