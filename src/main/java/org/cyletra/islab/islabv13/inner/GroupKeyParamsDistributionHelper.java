/*
 * Fetches group key parameters from the server, then derives, fingerprints and stores a local
 * group key. Both entry points build the same request: a JSON with the group id and a fixed
 * groupLevel of "1", encrypted with ChannelSessionKeyHelper.sessionKey and wrapped with the saved
 * sessionId. generateGroupKey sends it asynchronously and calls ReentrantT.doFinished for the
 * group id from its callback. generateGroupKeySync waits on the calling thread and makes no such
 * call. In both, the reply's data is decrypted with the same sessionKey. The groupKeyParams inside
 * go through the native generateGroupKey together with the group id bytes. The resulting key and
 * an 8-byte hash prefix are then inserted into the groupInfo table.
 */
package org.cyletra.islab.islabv13.inner;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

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
import org.cyletra.islab.islabv13.model.GroupInfo;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker;
import org.cyletra.islab.islabv13.network.HttpUtil;
import org.cyletra.islab.islabv13.sqliteHandle.SqlLiteWriteAbleDataBaseHelper;

/**
 * 这个类用于生成群密钥
 */
public class GroupKeyParamsDistributionHelper {
    public static void generateGroupKey(final GroupInfo groupInfo) {
        //服务器地址
        String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/GroupKeyParamsDistribution";
        //将groupid和保密等级封存到JSON中
        JSONObject jsonObject = new JSONObject();
        try {
            //传入groupId字段和保密等级
            jsonObject.put("id", groupInfo.getGroupId());
            // Every request sends groupLevel as the string "1".
            jsonObject.put("groupLevel", "1");
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        //加密 group数据包
        String txt = jsonObject.toString();
        // Needs sessionKey from a completed channel exchange. The reply is decrypted with the same
        // shared array, so a new exchange between send and receive would change the key used for
        // decryption.
        byte [] sendData =NativeMethodChecker.symmetricEncryption(ChannelSessionKeyHelper.sessionKey,txt.getBytes());
        JSONObject json = new JSONObject();
        try {
            json.put("data",Base64.encodeToString(sendData,Base64.NO_WRAP));
            //加个  sessionId
            json.put("sessionId",InitHelper.preferences.getString("sessionId",null));
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        requestGroupPrams(groupInfo,address, json);
    }
    /**
     * The callback thread does the decoding, native derivation and insert. ReentrantT.doFinished
     * runs on a network failure and, through the finally block, after any parse or insert attempt.
     */
    public static void requestGroupPrams(final GroupInfo groupInfo,final String address, final JSONObject jsonObject) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());
        HttpUtil.sendHttpRequest(address, requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ThrowableExtension.printStackTrace(e);
                ReentrantT.doFinished(groupInfo.getGroupId());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //服务端应答
                String responseData = response.body().string();

                // The database is opened before parsing so the finally block can close it whatever
                // happens in between.
                SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
                try {
                    //服务器返回值
                    JSONObject json = new JSONObject(responseData);
                    String data = json.getString("data");
                    byte [] dd = Base64.decode(data ,Base64.NO_WRAP);
                    // The reply is decrypted with the same session key used for the request, and
                    // the result must be JSON holding groupKeyParams.
                    byte [] package1 = NativeMethodChecker.symmetricDecryption(ChannelSessionKeyHelper.sessionKey,dd);
                           JSONObject blob = new JSONObject(new String(package1));
                    //这里是得到的参数
                    String groupKeyParamsBase64 = blob.getString("groupKeyParams");
                    //由base64来变成byte[]
                    byte [] groupKeyParams = Base64.decode(groupKeyParamsBase64,Base64.NO_WRAP);
                    //这里传进去一个params  groupID-》byte[]    生成群组密钥
                    byte [] groupKey = NativeMethodChecker.generateGroupKey(groupKeyParams,groupInfo.getGroupId().getBytes());

                    //求出哈希
                    byte [] groupKeyHashPlain = NativeMethodChecker.generateHash(groupKey);

                    //生成这个用户的群组密钥指纹 取哈希的前8字节
                    byte [] groupKeyFingerprint = new byte[8] ;
                    // The fingerprint is the first 8 bytes of the hash of groupKey. For example, a
                    // 32-byte hash gives bytes 0 to 7.
                    System.arraycopy(groupKeyHashPlain, 0 , groupKeyFingerprint,0, 8);

                    //将这个写到数据库
                    ContentValues values = new ContentValues();
                    values.put("groupId",groupInfo.getGroupId());
                    values.put("groupKey",groupKey);
                    values.put("createTime", System.currentTimeMillis());
                    // 7*24*60*60*1000 = 604,800,000 ms, one week. It fits in an int, so adding it
                    // to the long time does not overflow. Each line reads the clock separately, so
                    // the two times can differ by slightly more than a week.
                    values.put("expireTime",System.currentTimeMillis()+7*24*60*60*1000);
                    values.put("groupKeyFingerprint",groupKeyFingerprint);
                    db.insert("groupInfo", null, values);
                    values.clear();
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                } finally {
                    // The database is closed before doFinished is signalled, so completion is
                    // reported only after the insert attempt has ended.
                    SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
                    ReentrantT.doFinished(groupInfo.getGroupId());
                }
            }
        });
    }


    /**
     * Sends the same request as generateGroupKey but handles the reply on the caller's thread,
     * without the ReentrantT completion call.
     */
    public static void generateGroupKeySync(final GroupInfo groupInfo) {
        //服务器地址
        String address = InitHelper.getServerAddress() + "/ISLAB/SDK/v1/GroupKeyParamsDistribution";
        //将groupid和保密等级封存到JSON中
        JSONObject jsonObject = new JSONObject();
        try {
            //传入groupId字段和保密等级
            jsonObject.put("id", groupInfo.getGroupId());
            jsonObject.put("groupLevel", "1");
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        //加密 group数据包
        String txt = jsonObject.toString();
        byte [] sendData =NativeMethodChecker.symmetricEncryption(ChannelSessionKeyHelper.sessionKey,txt.getBytes());
        JSONObject json = new JSONObject();
        try {
            json.put("data",Base64.encodeToString(sendData,Base64.NO_WRAP));
            //加个  sessionId
            json.put("sessionId",InitHelper.preferences.getString("sessionId",null));
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        requestGroupParamsSync(groupInfo,address, json);
    }

    private static void requestGroupParamsSync(final GroupInfo groupInfo,final String address, final JSONObject jsonObject) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());
        String json = HttpUtil.sendHttpRequestSync(address,requestBody);
        // A null or empty reply is only logged, and nothing is stored for the group.
        if (json == null || json.isEmpty()) {
            Log.e("http","请求失败requestGroupParamsSync");
        } else {

            // As in the asynchronous path, the database is opened before parsing so the finally
            // block can close it on any outcome.
            SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
            try {
                //服务器返回值
                JSONObject data1 = new JSONObject(json);
                String data2 = data1.getString("data");
                Log.d("requestGroupParamsSync",data2);
                byte [] data = Base64.decode(data2 ,Base64.NO_WRAP);
                byte [] package1 = NativeMethodChecker.symmetricDecryption(ChannelSessionKeyHelper.sessionKey,data);

                JSONObject blob = new JSONObject(new String(package1));
                //这里是得到的参数
                String groupKeyParamsBase64 = blob.getString("groupKeyParams");
                //由base64来变成byte[]
                byte [] groupKeyParams = Base64.decode(groupKeyParamsBase64,Base64.NO_WRAP);
                //这里传进去一个params  groupID-》byte[]    生成群组密钥
                byte [] groupKey = NativeMethodChecker.generateGroupKey(groupKeyParams,groupInfo.getGroupId().getBytes());


                Log.e("group key","1.插入数据库 群组ID:"+groupInfo.getGroupId());
                Log.e("group key","2.插入数据库 params length:"+groupKeyParams.length);

                //求出哈希
                byte [] groupKeyHashPlain = NativeMethodChecker.generateHash(groupKey);
                //生成这个用户的群组密钥指纹
                byte [] groupKeyFingerprint =  new byte[8] ;
                // The same 8-byte hash prefix is used as the fingerprint, so both paths store
                // matching fingerprints for the same key.
                System.arraycopy(groupKeyHashPlain, 0, groupKeyFingerprint, 0, 8);
                Log.e("group key","插入数据库 groupKeyFingerprint:"+Arrays.toString(groupKeyFingerprint));

                //找到对应的群组存了
                Log.e("group key","插入数据库 群组ID:"+groupInfo.getGroupId());
                ContentValues values = new ContentValues();
                values.put("groupId",groupInfo.getGroupId());
                values.put("groupKey",groupKey);
                values.put("createTime",System.currentTimeMillis());
                // Expiry is again one week, 604,800,000 ms, after the current time.
                values.put("expireTime",System.currentTimeMillis()+7*24*60*60*1000);

                values.put("groupKeyFingerprint",groupKeyFingerprint);
                db.insert("groupInfo", null, values);
                values.clear();
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
            }
        }
    }
}
