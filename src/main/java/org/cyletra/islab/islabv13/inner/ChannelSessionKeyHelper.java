/*
 * Runs the key exchange that produces the channel session key, which the other helpers use to
 * encrypt their requests. generateChannelSessionKey rebuilds the identity pair from the saved
 * identityPublicKey and the private key held in the keystore. It adds a new ephemeral pair and the
 * server public key, then passes these with the user fields to the native prehandle step.
 * sendChannelMessage posts the result and blocks until the callback runs. On a successful reply,
 * the native handler is given the response and the prehandle's macKey, and the first 16 bytes of
 * its output are copied into the shared static sessionKey. AccountHelper and
 * GroupKeyParamsDistributionHelper read that array directly, so this exchange must complete before
 * they send.
 */
package org.cyletra.islab.islabv13.inner;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.cyletra.islab.islabv13.facade.InitHelper;
import org.cyletra.islab.islabv13.model.ChannelInfo;
import org.cyletra.islab.islabv13.model.ChannelUserInfo;
import org.cyletra.islab.islabv13.model.KeyInfo;
import org.cyletra.islab.islabv13.model.UserInfo;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker;
import org.cyletra.islab.islabv13.network.HttpUtil;

public class ChannelSessionKeyHelper {
    /**
     * Filled in place with System.arraycopy rather than reassigned, so every reader holding this
     * reference sees the new key.
     */
    public static  byte[] sessionKey = new byte[16];
    /**
     * Holds the full native handler output; sessionKey takes only its first 16 bytes.
     */
    public static byte[] sessionKeyValue = null;

    /**
     * 跟服务器生成sessionKey的方法
     * 首先调用native方法生成相关参数并且要放到KeyInfo数据结构
     * 然后再网络send一个数据包，服务器返回一个数据包
     * 就是生成的sessionKey
     */
    public static void generateChannelSessionKey(SharedPreferences preferences,final UserInfo userinfo){
        KeyPair uePariIsEphemera = KeyHelper.generateIdentityKeyPair();
        KeyPair uePairIsIdentity = new KeyPair();

        // Depends on the identityPublicKey that AccountHelper saves when registration succeeds.
        byte[] pub = Base64.decode(preferences.getString("identityPublicKey",null),Base64.NO_WRAP);
        byte[] pri = InitHelper.KStoreIdentityPrivateKey.getData();
        uePairIsIdentity.setPublicKey(pub);
        uePairIsIdentity.setPrivateKey(pri);
        //服务器的公钥
        byte[] serverIdentityPublicKey = Base64.decode(preferences.getString("serverPublicKey", "HsSCsPxw++JxmPh24BILqIGnf0Mtc8H76gSORKhiXOnEgQ07pNgM6YBPiOJbsjomj6+mtL3fQg6oQLzE9VQspQ=="),Base64.NO_WRAP);
        //生成密钥信息
        KeyInfo keyInfo = new KeyInfo("".getBytes(),uePairIsIdentity.getPublicKey(),uePairIsIdentity.getPrivateKey(),
                serverIdentityPublicKey ,"".getBytes(), "".getBytes() ,"".getBytes(),uePariIsEphemera.getPublicKey(), uePariIsEphemera.getPrivateKey());
        //将userInfo的信息更新到channelUserInfo中
        ChannelUserInfo channelUserInfo = new ChannelUserInfo(userinfo.code.getBytes(),userinfo.openId.getBytes(),userinfo.from.getBytes());
        // Both models must pass their isNull checks. If either fails, nothing is sent and
        // sessionKey keeps its earlier contents.
        if (!keyInfo.isNull() && !channelUserInfo.isNull()) {
            //预处理
            ChannelInfo channelInfo = NativeMethodChecker.channelSessionPrehandle(keyInfo, channelUserInfo);
            //发送请求网络
            final byte[] sendData = channelInfo.data;
            final String sessionID = preferences.getString("sessionId", null);

            String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/CreateChannelSessionKey";
            byte[] datadata = Base64.decode(Base64.encodeToString(sendData, Base64.NO_WRAP),Base64.NO_WRAP);
            Util.bytesToHex(datadata);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("data", Base64.encodeToString(sendData, Base64.NO_WRAP));
                jsonObject.put("sessionId", sessionID);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            Log.e("devtag:channel","generateChannelSessionKey: " + jsonObject.toString());
            // The macKey from the prehandle result must reach the response handler, so it is
            // passed along with keyInfo.
            sendChannelMessage(address,jsonObject,keyInfo,channelInfo.macKey);
        }
    }

    /**
     * Blocks on a latch with a count of one. The early returns on a false or unreadable state
     * count it down, and the outer finally counts it down again. A second countDown has no effect
     * once the count is zero.
     */
    public static void sendChannelMessage(String address,  JSONObject jsonObject, final KeyInfo keyInfo,
                                          final byte[] macKey) {
        final CountDownLatch syncLatch = new CountDownLatch(1);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());
        HttpUtil.sendHttpRequest(address, requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败  可能网络问题
                syncLatch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                //服务端应答  注意返回的是data
                String responseData = response.body().string();
                try {
                    //解析JSON 数据state
                    JSONObject json = new JSONObject(responseData);
                    //服务端返回状态
                    try {
                        // A reply without state goes straight on to reading data. Only an explicit
                        // false, or a state that is not a boolean, stops the exchange and leaves
                        // sessionKey unchanged.
                        if (json.has("state")) {
                            boolean stateValue = json.getBoolean("state"); // 如果'state'无效，这里会抛出异常
                            if (!stateValue) {
                               syncLatch.countDown();
                               return;
                            }
                        }
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        syncLatch.countDown();
                        return ;
                    }
                    //获取到服务器第2条返回信息 kn。data字段为kn的Base64数据
                    String data = json.getString("data");
                    Log.e("devtag:channel","response:" +data);
                    //Base64解码 kn
                    Base64.decode(data,Base64.NO_WRAP);
                    // Example: a 32-byte native output sets sessionKey to bytes 0 to 15 and
                    // ignores the rest. An output shorter than 16 bytes makes arraycopy throw
                    // something other than JSONException, so only the finally block runs.
                    sessionKeyValue =
                            NativeMethodChecker.channelSessionHandle(keyInfo, Base64.decode(data, Base64.NO_WRAP), macKey);
                    //获取到长度为16的sessionKey
                    System.arraycopy(sessionKeyValue, 0, sessionKey, 0, 16);

                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                } finally {
                    syncLatch.countDown();
                }
            }
        });
        try {
            syncLatch.await();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
