/*
 * Fetches another user's signed pre-key bundle from the server and stores it as a row in the local
 * signedPreKeyInfo table. Both request paths build the JSON {keyFingerPrint, targetUserId},
 * encrypt it with ChannelSessionKeyHelper.sessionKey through native code, wrap it as {data,
 * sessionId} and POST it to the KeyDistribution endpoint. The asynchronous path hands the request
 * to HttpUtil with a callback, and calls ReentrantT.doFinished for the user id on network failure
 * and after handling a response, which releases threads waiting on that id. The synchronous path
 * blocks and reports whether a row was inserted. Responses are decrypted with the same session
 * key, and a row is written only when the decrypted status is true.
 */
package org.cyletra.islab.islabv13.inner;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.cyletra.islab.islabv13.facade.InitHelper;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker;
import org.cyletra.islab.islabv13.network.HttpUtil;
import org.cyletra.islab.islabv13.sqliteHandle.SqlLiteWriteAbleDataBaseHelper;

public class KeyDistributionHelper {

    /**
     * 这里有三个流程：
     * 1.发起密钥分发请求
     * 2.接收密钥分发响应内容
     * 3.对响应结果进行相应的处理，并且告诉通知DBmanager对数据库进行操作
     *
     * @param targetUserId 目标用户
     * @return 请求已发出时返回 true（结果在回调中写入数据库）
     */
    public static boolean requestTargetUserKeyInfo(byte[] fingerPrint, String targetUserId) {
        // The endpoint path is appended to the configured server address.
        String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/KeyDistribution";
        JSONObject jsonObject = new JSONObject();
        try {
            //构造keyDistribution消息
            jsonObject.put("keyFingerPrint", Base64.encodeToString(fingerPrint,Base64.NO_WRAP));
            jsonObject.put("targetUserId", targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("devuser:keymanager", "before network: targetID " + targetUserId);
        String json = jsonObject.toString();
        //这里利用session对消息进行加密，再send到Server
        byte[] cipher = NativeMethodChecker.symmetricEncryption(ChannelSessionKeyHelper.sessionKey, json.getBytes());
        Log.d("KeyDistribution",Arrays.toString(cipher));
        JSONObject cipherJson = new JSONObject();
        try {
            cipherJson.put("data",Base64.encodeToString(cipher, Base64.NO_WRAP));
            // If no sessionId is stored, the value is null, and org.json's put then leaves the
            // field out of the message.
            cipherJson.put("sessionId",InitHelper.preferences.getString("sessionId",null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("KeyDistribution",cipherJson.toString());
        getTargetUserKeyInfo(address, cipherJson,targetUserId);
        // Returns true as soon as the request is handed off. The real outcome shows only in the
        // database and through ReentrantT.
        return true;
    }

    /**
     * 获取targetUserId对应的signedPreKeyInfo
     */
    public static void getTargetUserKeyInfo(String address, JSONObject jsonObject, final String userId) {

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8")
                , jsonObject.toString());
        //发起请求
        HttpUtil.sendHttpRequest(address, requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MMMM", "NET ERROR");
                // Releases threads waiting on this user id so they do not block on a request that
                // failed.
                ReentrantT.doFinished(userId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in this string.
                final String respondeData = response.body().string();
                try {
                    Log.e("MMMM", respondeData);
                    if(!respondeData.equals(null)) {
                        com.alibaba.fastjson.JSONObject jsonObject1 = JSON.parseObject(respondeData);
                        String cipher = jsonObject1.getString("data");
                        // The response field data is Base64 of session-encrypted JSON, decrypted
                        // here with the same session key.
                        byte[] msg = NativeMethodChecker.symmetricDecryption(ChannelSessionKeyHelper.sessionKey, Base64.decode(cipher,Base64.NO_WRAP));
                        com.alibaba.fastjson.JSONObject parseJason = JSON.parseObject(new String(msg));
                        Log.e("devuser:keymanager", "response from server" + parseJason);
                        String identityPublicKey = parseJason.getString("identityPublicKey");
                        // getInteger, getBoolean and getLong return boxed values. If a field is
                        // missing, unboxing throws, the catch logs it, no row is written, and the
                        // finally still releases waiters.
                        int id = parseJason.getInteger("id");
                        String signedPrePublicKey = parseJason.getString("signedPrePublicKey");
                        String signature = parseJason.getString("signature");
                        boolean status = parseJason.getBoolean("status");
                        String fingerprint = parseJason.getString("fingerPrint");
                        long signedPreKeyCreateTime = parseJason.getLong("signedPreKeyCreateTime");
                        long signedPreKeyExpireTime = parseJason.getLong("signedPreKeyExpireTime");
                        String serverUserId = parseJason.getString("userId");
                        Log.e("devuser:keymanager", "get signedPrePublicKey" + signedPrePublicKey);

                        //如果交互成功：在数据库中插入识别公钥和签名公钥指纹
                        if (status) {
                            SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("userId", serverUserId);
                            // Keys, fingerprint and signature arrive as Base64 and are stored as
                            // decoded blobs.
                            values.put("identityPubKey", Base64.decode(identityPublicKey, Base64.NO_WRAP));
                            values.put("signedPreKey", Base64.decode(signedPrePublicKey, Base64.NO_WRAP));
                            values.put("fingerprint", Base64.decode(fingerprint, Base64.NO_WRAP));
                            values.put("signature", Base64.decode(signature, Base64.NO_WRAP));
                            values.put("signedPreKeyCreateTime", signedPreKeyCreateTime);
                            values.put("signedPreKeyExpireTime", signedPreKeyExpireTime);
                            // SQLiteDatabase.insert returns the new row id, or -1 if the insert
                            // fails.
                            long ret = db.insert("signedPreKeyInfo", null, values);
                            SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
                            values.clear();
                            Log.e("devuser:keymanager", "insert to database success" + ret);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after parsing or inserting, whether it succeeded or threw, so waiters
                    // on the user id are always released once this block is reached.
                    ReentrantT.doFinished(userId);
                }
            }
        });
    }
    /**
     * Blocking version of requestTargetUserKeyInfo. It returns true only when the server's key
     * bundle was inserted as a row.
     */
    public static boolean requestTargetUserKeyInfoSync(byte[] fingerPrint, String targetUserId) {
        String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/KeyDistribution";
        JSONObject jsonObject = new JSONObject();
        // A null fingerPrint throws here, before any request is built.
        Log.d("DugLen","1.fingerPrint="+fingerPrint.length);

        try {
            //构造keyDistribution消息
            jsonObject.put("keyFingerPrint", Base64.encodeToString(fingerPrint,Base64.NO_WRAP));
            jsonObject.put("targetUserId", targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("devuser:keymanager", "before network: targetID " + targetUserId);
        String json = jsonObject.toString();
        //这里利用session对消息进行加密，再send到Server
        byte[] cipher = NativeMethodChecker.symmetricEncryption(ChannelSessionKeyHelper.sessionKey, json.getBytes());
        Log.d("DugLen","2.cipher="+cipher.length);
        // Debug dump of the ciphertext as a decimal list and as hex. Throwable is caught so the
        // logging can never stop the request. Example: bytes {1, -1} format as "1, ff, ", and the
        // two deleteCharAt calls trim this to "1, ff". An empty array makes deleteCharAt throw,
        // and that is swallowed.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(Arrays.toString(cipher));
            sb.append("\n");

            StringBuilder hash = new StringBuilder();
            for(byte b : cipher) {
                hash.append(String.format("%x", b)).append(", ");
            }
            hash.deleteCharAt(hash.length()-1);
            hash.deleteCharAt(hash.length()-1);

            sb.append(hash.toString());
            sb.append("\n");
            Log.d("KD",sb.toString());
        }catch (Throwable e)
        {

        }
        JSONObject cipherJson = new JSONObject();
        try {
            cipherJson.put("data",Base64.encodeToString(cipher, Base64.NO_WRAP));
            cipherJson.put("sessionId",InitHelper.preferences.getString("sessionId",null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("KD",cipherJson.toString());
        //目标用户的密钥已取得并写入数据库时返回 true
        return getTargetUserKeyInfoSync(address, cipherJson,targetUserId);
    }
    /**
     * Returns false for an empty or missing response, an outer state of false, an inner status of
     * false, a failed insert, or any exception during parsing.
     */
    private static boolean getTargetUserKeyInfoSync(String address, JSONObject jsonObject, final String targetUserId) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8")
                , jsonObject.toString());
        String respondeData = HttpUtil.sendHttpRequestSync(address, requestBody);
        if(respondeData==null || respondeData.isEmpty())
        {
            Log.e("MMMM", "NET ERROR");
            return false;
        }
        try {
            Log.e("MMMM", respondeData);
            if(!respondeData.equals(null)) {
                com.alibaba.fastjson.JSONObject responseJson = JSON.parseObject(respondeData);
                // The outer state is checked only when present; if it is absent, processing goes
                // on to decrypt data.
                if(responseJson.getBoolean("state")!=null && !responseJson.getBoolean("state")){
                    Log.d("KeyDistributionHelper","getTargetUserKeyInfoSync: 失败!state=false");
                    return false;
                }
                String cipher = responseJson.getString("data");
                byte[] msg = NativeMethodChecker.symmetricDecryption(ChannelSessionKeyHelper.sessionKey, Base64.decode(cipher,Base64.NO_WRAP));
                Log.d("DugLen","2.cipher="+msg.length + "  data:"+Arrays.toString(msg));

                com.alibaba.fastjson.JSONObject parseJason = JSON.parseObject(new String(msg));
                Log.e("devuser:keymanager", "response from server" + parseJason);
                // An inner status of false means the server has no key for the target, so nothing
                // is written.
                boolean status = parseJason.getBoolean("status");
                //如果server没有密钥，直接返回
                if(!status){
                    return false;
                }
                String identityPublicKey = parseJason.getString("identityPublicKey");
                int id = parseJason.getInteger("id");
                String signedPrePublicKey = parseJason.getString("signedPrePublicKey");
                String signature = parseJason.getString("signature");

                String fingerprint = parseJason.getString("fingerPrint");
                long signedPreKeyCreateTime = parseJason.getLong("signedPreKeyCreateTime");
                long signedPreKeyExpireTime = parseJason.getLong("signedPreKeyExpireTime");
                String userId = parseJason.getString("userId");
                Log.e("devuser:keymanager", "get signedPrePublicKey" + signedPrePublicKey);

                //如果交互成功：在数据库中插入识别公钥和签名公钥指纹
                if (status) {
                    SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("userId", userId);
                    values.put("identityPubKey", Base64.decode(identityPublicKey, Base64.NO_WRAP));
                    values.put("signedPreKey", Base64.decode(signedPrePublicKey, Base64.NO_WRAP));
                    values.put("fingerprint", Base64.decode(fingerprint, Base64.NO_WRAP));
                    values.put("signature", Base64.decode(signature, Base64.NO_WRAP));
                    values.put("signedPreKeyCreateTime", signedPreKeyCreateTime);
                    values.put("signedPreKeyExpireTime", signedPreKeyExpireTime);
                    long ret = db.insert("signedPreKeyInfo", null, values);
                    SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
                    values.clear();
                    Log.e("devuser:keymanager", "insert to database success" + ret);
                    // True only when insert returned a row id rather than -1.
                    return ret != -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
