/*
 * Registers this device's account with the server and can ask the server to remove it.
 * accountVerify builds new identity and signed-prekey material, serialises the account fields to
 * JSON, runs them through the native prehandle step with the key material, and passes the result
 * to accountNetworkSendMessage. That method holds the calling thread on a CountDownLatch until the
 * asynchronous HTTP callback has finished. When the server reports success, the callback saves the
 * account state, identity public key, session id and user id in SharedPreferences. It also stores
 * the identity private key through InitHelper.KStoreIdentityPrivateKey and inserts the signed
 * prekey into the signedPreKey table. accountUnregist encrypts its request with
 * ChannelSessionKeyHelper.sessionKey, so the channel key exchange has to finish before it is
 * called.
 */
package org.cyletra.islab.islabv13.inner;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.cyletra.islab.islabv13.facade.InitHelper;
import org.cyletra.islab.islabv13.model.AccountVerifyInfo;
import org.cyletra.islab.islabv13.model.KeyInfo;
import org.cyletra.islab.islabv13.model.SignedPreKeyInfo;
import org.cyletra.islab.islabv13.model.UserInfo;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethod;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker;
import org.cyletra.islab.islabv13.network.HttpUtil;
import org.cyletra.islab.islabv13.sqliteHandle.SqlLiteWriteAbleDataBaseHelper;

/**
 * 该方法用于处理注册等方法
 * 若注册成功，则设置标志位以避免再次登录
 */
public class AccountHelper {

    /**
     * 该方法完成了云端账户的注册
     */
    public static void accountVerify(final SharedPreferences.Editor editor, UserInfo userinfo,byte[] serverPublicKey){
        //生成UE的密钥信息
        KeyPair uePairIsSignedPre = KeyHelper.generateIdentityKeyPair();
        // Both pairs come from the same generator. uePairIsIdentity is the pair that signs the
        // prekey below, and its public half is what the success path later saves as
        // identityPublicKey.
        KeyPair uePairIsIdentity = KeyHelper.generateIdentityKeyPair();
        try {
            // The signed prekey is derived from the identity pair, so its signature, fingerprint
            // and times belong to that pair. The same object's id later becomes indexId in the
            // database row.
            SignedPreKeyInfo signedPreKeyInfo = KeyHelper.generateSignedPreKey(uePairIsIdentity,0);
            // These 16 native random bytes are used only through keyInfo during this exchange. The
            // success path does not persist them.
            byte [] userPrivateKey = NativeMethod.generateRandomNumber(16);
            //封装验证客户端 身份所需要的 身份公钥 私钥 临时公钥 临时私钥
            //生成密钥信息
            KeyInfo keyInfo = new KeyInfo(userPrivateKey,uePairIsIdentity.getPublicKey(),uePairIsIdentity.getPrivateKey(),
                    serverPublicKey,"0".getBytes(),signedPreKeyInfo.publicKey,signedPreKeyInfo.privateKey,uePairIsSignedPre.getPublicKey(), uePairIsSignedPre.getPrivateKey());
            //将userInfo的信息更新到accountVerifyInfo中
            AccountVerifyInfo accountVerifyInfo = new AccountVerifyInfo(
                    userinfo.code,
                    userinfo.from,
                    userinfo.openId,
                    signedPreKeyInfo.createTime,
                    signedPreKeyInfo.expireTime,
                    signedPreKeyInfo.signature,
                    uePairIsIdentity.getPublicKey(), signedPreKeyInfo.publicKey,uePairIsSignedPre.getPublicKey(),signedPreKeyInfo.fingerPrint);
            Log.e("devtag:accountVerify","fingerPrint" + Util.bytesToHex(signedPreKeyInfo.fingerPrint));
            // fastjson turns the AccountVerifyInfo fields into the plaintext JSON that the native
            // step takes together with keyInfo.
            String rawJson = JSON.toJSONString(accountVerifyInfo);
            //预处理，加密，混淆密钥和userInfo
            byte[] sendData = NativeMethodChecker.accountMessagePrehandle(rawJson.getBytes(), keyInfo);
            // NO_WRAP keeps the Base64 text on one line, so it fits as a single JSON string value.
            String data = new String(Base64.encode(sendData, Base64.NO_WRAP));
            //服务器地址
            String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/AccountVerity";
            JSONObject jsonObject = new JSONObject();
            try {
                // A JSONException here is only printed, and the request is still sent with
                // whatever fields were put.
                jsonObject.put("data",data);
                jsonObject.put("from",userinfo.getFrom());
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            //调用网络发送函数
             accountNetworkSendMessage(address, jsonObject, keyInfo, userinfo,signedPreKeyInfo, editor);

        } catch (InvalidKeyException e) {
            // If InvalidKeyException is raised in the try block, no request is sent and no
            // preference is written, so account_status keeps its earlier value.
            ThrowableExtension.printStackTrace(e);
        }


    }
    /**
     * Posts the registration JSON and waits for the reply. The latch starts at 1 and is counted
     * down once, either by onFailure or by the finally block in onResponse, so await returns even
     * when handling the reply throws. The caller's thread is held for the whole round trip.
     */
    private static void accountNetworkSendMessage(final String address, final JSONObject jsonObject,
                                                  final KeyInfo keyInfo, final UserInfo userInfo,
                                                  final SignedPreKeyInfo signedPreKeyInfo,
                                                  final SharedPreferences.Editor editor) {
        final CountDownLatch syncLatch = new CountDownLatch(1);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());
        HttpUtil.sendHttpRequest(address, requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败  可能网络问题
                Log.e("accountVerify:failure", e.getMessage());
                // On a network failure nothing is written to the editor, so account_status is left
                // as it was.
                syncLatch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The outer finally releases the latch even when reading the body, Base64 decoding
                // or the native handler throws something other than JSONException.
                try {
                //服务端应答  注意返回的是data
                String responseData = response.body().string();
                try {
                    //解析JSON 数据data
                    JSONObject json = new JSONObject(responseData);
                    String data = json.getString("data");
                    //对服务器数据进行预处理 获得userInfo
                    byte[] responseInfo = Base64.decode(data.getBytes(), Base64.DEFAULT);
                    // The native handler needs the same keyInfo that built the request, which is
                    // why keyInfo is captured as a final parameter.
                    byte[] message = NativeMethodChecker.accountMessageHandle(keyInfo, responseInfo);
                    String jsonMessage = new String(message);
                    com.alibaba.fastjson.JSONObject parseJson = JSON.parseObject(jsonMessage);
                    String openId = parseJson.getString("openId");
                    // fastjson's getBoolean returns a Boolean. If status is absent, unboxing it
                    // throws outside the JSONException handler: preferences stay untouched, and
                    // the finally block still releases the latch.
                    boolean status = parseJson.getBoolean("status");
                    //获取sessionId 校验完成返回数据
                    String sessionId = parseJson.getString("sessionId");
                    Log.i("devtag:accountVerify", "message from server received");

                    //根据服务器返回值判断账户注册是否成功
                    if (status) {
                        //同步成功
                        //成功注册账户 写入登录成功标志
                        editor.putString("account_status", "REGISTER_SUCCESS");
                        //对identityPublicKey进行encode
                        byte[] identityPublicKey = keyInfo.identityPubKey;
                        // Base64.DEFAULT may insert line breaks. ChannelSessionKeyHelper reads
                        // this value with NO_WRAP, and Android's decoder skips whitespace.
                        String sessionKey2 = Base64.encodeToString(identityPublicKey, Base64.DEFAULT);
                        editor.putString("identityPublicKey", sessionKey2);
                        // The private identity key goes to the keystore wrapper instead of
                        // preferences. A failed store is only logged, and the account is still
                        // marked REGISTER_SUCCESS.
                        if(InitHelper.KStoreIdentityPrivateKey.storeData(keyInfo.identityPriKey)){
                            Log.d("kstore","accountVerify成功，kstore加密保存idPriKey成功");
                        }
                        else{
                            Log.e("kstore","accountVerify成功，kstore加密保存idPriKey失败");
                        }

                        //存入sessionId，userID，from
                        editor.putString("sessionId", sessionId);
                        editor.putString("userId", openId);
                        editor.putString("from", userInfo.getFrom());
                        // FIRST is set to false only on this success path.
                        editor.putBoolean("FIRST", false);


                        //提交
                        editor.commit();

                        //将这个数据插入到数据库中
                        SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
                        // The row keeps both halves of the signed prekey, which until now existed
                        // only in memory, and uses signedPreKeyInfo.id as indexId.
                        ContentValues values = new ContentValues();
                        int indexId = signedPreKeyInfo.id;
                        values.put("indexId", indexId);
                        values.put("signedPrePubKey", keyInfo.signedPrePubKey);
                        values.put("signedPrePriKey", keyInfo.signedPrePriKey);
                        values.put("signature", signedPreKeyInfo.signature);
                        values.put("fingerPrint", signedPreKeyInfo.fingerPrint);
                        values.put("expireTime", signedPreKeyInfo.expireTime);
                        values.put("createTime", signedPreKeyInfo.createTime);

                        db.insert("signedPreKey", null, values);
                        // The shared helper's database is closed right after the single insert.
                        // The editor was committed before the insert, so the preferences are saved
                        // whatever the insert does.
                        SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
                        values.clear();
                        Log.e("devtag:accountVerify", "insert to database success!");
                    } else {
                        //同步失败
                        editor.putString("account_status", "REGISTER_FAILED");
                        //提交
                        editor.commit();
                        Log.e("devtag:accountVerify", "verify failed");
                    }



                } catch (JSONException e) {
                    //同步失败
                    editor.putString("account_status", "SERVER_RESPONSE_ERROR");
                    // A malformed reply or a missing data field is recorded as
                    // SERVER_RESPONSE_ERROR. This is kept apart from REGISTER_FAILED, which means
                    // the server answered with status false.
                    editor.commit();
                    ThrowableExtension.printStackTrace(e);
                }
                } finally {
                syncLatch.countDown();
                }
            }
        });
        try {
            // await has no timeout, so the caller waits until one of the two callbacks runs.
            syncLatch.await();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    public static boolean accountInit(){
        return true;
    }

    /**
     * Builds a two-layer request. The inner JSON holds userId and the Base64 of the saved
     * fingerPrint string, and is encrypted with ChannelSessionKeyHelper.sessionKey. That
     * ciphertext is then wrapped together with the plain sessionId. The method returns the
     * server's state flag.
     */
    public static boolean accountUnregist(){//true成功 false失败
        String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/AccountUnRegister";
        JSONObject jsonObject = new JSONObject();
        //userId 确定的身份 fingerPrint当前私钥身份下的 用户设备id,sessionId
        String userId = InitHelper.preferences.getString("userId","");
        try {
            jsonObject.put("userId",userId);
            // The saved fingerPrint string is sent as the Base64 of its bytes, not as it is
            // stored.
            jsonObject.put("fingerPrint", Base64.encodeToString(InitHelper.preferences.getString("fingerPrint","").getBytes(),Base64.NO_WRAP));

        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        Log.e("devtag:keymanager","before network: targetID " + userId);
        // sessionKey is filled only by ChannelSessionKeyHelper.sendChannelMessage after a
        // successful exchange, so the channel session must be set up before this call.
        byte[] target = NativeMethodChecker.symmetricEncryption(ChannelSessionKeyHelper.sessionKey, jsonObject.toString().getBytes());


        JSONObject json = new JSONObject();
        try {
            json.put("data",Base64.encodeToString(target,Base64.NO_WRAP));
            // If no sessionId is saved, org.json's put with a null value removes the key, and the
            // wrapper then carries only data.
            json.put("sessionId",InitHelper.preferences.getString("sessionId",null));
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return sendAccountUnregistSync(address,json.toString());
    }
    private static void sendAccountUnregist(String address, String jsonData) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonData);
        HttpUtil.sendHttpRequest(address, requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("sendAccountUnregist", "NET ERROR");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This log runs for any HTTP reply, whatever its status code or body.
                Log.d("sendAccountUnregist","=====账户注销成功====");
                String responseData = response.body().string();
                System.out.println("sendAccountUnregist" + responseData);

            }
        });
    }
    /**
     * Blocking variant used by accountUnregist. A null or empty reply, malformed JSON caught as
     * JsonSyntaxException, or a reply without a state field all leave the result false.
     */
    private static boolean sendAccountUnregistSync(String address, String jsonData) {
        boolean state = false;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonData);
        String json = HttpUtil.sendHttpRequestSync(address, requestBody);
        if (json != null && !json.isEmpty()) {
            Log.d("sendAccountUnregist","sendAccountUnregistSync: " + json);
            //获取返回的state字段值
            try {
                JsonObject asJsonObject = new JsonParser().parse(json).getAsJsonObject();
                if (asJsonObject.has("state")) {
                    state = asJsonObject.get("state").getAsBoolean();
                }
            } catch (JsonSyntaxException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return state;
    }
}
