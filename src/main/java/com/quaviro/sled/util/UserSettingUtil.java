/*
 * Reads and writes per-user settings kept in UserSettingModel, keyed by a data type and a data
 * key, with boolean flags stored as the strings "1" and "0". Setters update the local model first
 * and then push the value to the server through CommonService on the io scheduler. Reads therefore
 * reflect a change at once, even if the upload later fails. syncUserSetting goes the other way: it
 * pulls one setting type from the server and saves each returned entry locally.
 */
package com.quaviro.sled.util;

import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.DataResultWithD;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.UserSettingModel;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSettingUtil {
    /**
     * Data type grouping the do-not-disturb flags with the quiet-hours start and end times.
     */
    public static final String NO_DISTURBING = "NoDisturbing";
    /**
     * Data type whose keys are the talkWidthId values passed to the background-image methods and
     * whose values are file ids.
     */
    public static final String CHAT_BACKGROUD_IMAGE = "ChatBackgroudImage";

    public static boolean isMute(){
        return UserSettingModel.getValue(NO_DISTURBING, "mute", "0").equals("1");
    }

    public static void setMute(boolean value){
        setValue(NO_DISTURBING, "mute", value ? "1" : "0");
    }

    public static boolean isVibrate(){
        // Vibration defaults to on ("1"), unlike the other flags here, which default to off.
        return UserSettingModel.getValue(NO_DISTURBING, "vibrate", "1").equals("1");
    }

    public static void setVibrate(boolean value){
        setValue(NO_DISTURBING, "vibrate", value ? "1" : "0");
    }

    /**
     * Held only in memory: it is neither stored in UserSettingModel nor sent to the server, so it
     * starts as false in each new process.
     */
    protected static boolean isPcOnline;
    public static boolean isPcOnline(){
        return isPcOnline;
    }

    public static void setPcOnline(boolean value){
        isPcOnline = value;
    }

    public static boolean isMuteWhenPcOnline(){
        return UserSettingModel.getValue(NO_DISTURBING, "muteWhenPcOnline", "0").equals("1");
    }

    public static void setMuteWhenPcOnline(boolean value, Observer<DataResultWithD<Object>> subscriber){
        setValue(NO_DISTURBING, "muteWhenPcOnline", value ? "1" : "0", subscriber);
    }

    public static boolean isNoDisturbing() {
        return UserSettingModel.getValue(NO_DISTURBING, "Enable", "0").equals("1");
    }

    public static void setNoDisturbing(boolean isNoDisturbing) {
        setValue(NO_DISTURBING, "Enable", isNoDisturbing ? "1" : "0");
    }

    public static String getNoDisturbingStartTime() {
        // Defaults apply when nothing is stored, giving quiet hours from 23:00 to 08:00.
        return UserSettingModel.getValue(NO_DISTURBING, "StartTime", "23:00");
    }

    public static void setNoDisturbingStartTime(String startTime) {
        setValue(NO_DISTURBING, "StartTime", startTime);
    }

    public static String getNoDisturbingEndTime() {
        return UserSettingModel.getValue(NO_DISTURBING, "EndTime", "08:00");
    }

    public static void setNoDisturbingEndTime(String endTime) {
        setValue(NO_DISTURBING, "EndTime", endTime);
    }

    public static boolean isDevelopMode(){
        return UserSettingModel.getValue("DevelopMode", "Enable", "0").equals("1");
    }

    public static void setDevelopMode(boolean value){
        // Writes the local model only; unlike the other setters, this value is never sent to the
        // server.
        UserSettingModel.setValue("DevelopMode", "Enable", value ? "1" : "0");
    }

    public static String getChatBackgroudImage(String talkWidthId){
        // Null when no background has been stored for this talkWidthId.
        return UserSettingModel.getValue(CHAT_BACKGROUD_IMAGE, talkWidthId, null);
    }

    public static void setChatBackgroudImage(String talkWidthId, String fileId){
        setValue(CHAT_BACKGROUD_IMAGE, talkWidthId, fileId);
    }

    public static void setValue(String dataType, String dataKey, String dataValue) {
        setValue(dataType, dataKey, dataValue, null);
    }

    public static void setValue(String dataType, String dataKey,
                                String dataValue, Observer<DataResultWithD<Object>> subscriber) {
        // The local write happens before the request, so a failed upload leaves the local value
        // changed.
        UserSettingModel.setValue(dataType, dataKey, dataValue);
        Observable<DataResultWithD<Object>> observable =
                CommonService.Instance.setUserSetts(dataType, dataKey, dataValue).subscribeOn(Schedulers.io());
        // A caller-supplied observer receives the server result; otherwise the outcome is only
        // logged and the subscription is not kept.
        if(subscriber != null) {
            observable.subscribe(subscriber);
        } else {
            observable.subscribe(new Observer<DataResultWithD<Object>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(DataResultWithD<Object> listDataResultWithD) {
                    LogPrint.debug("");
                }

                @Override
                public void onError(Throwable e) {
                    LogPrint.debug("");
                }

                @Override
                public void onComplete() {

                }
            });
        }

    }

    public static boolean syncUserSetting(){
        // Both types are requested before the results are combined, so a failure of the first does
        // not skip the second; the method returns true only if both succeed.
        boolean noDisturbingSynced = UserSettingUtil.syncUserSetting(UserSettingUtil.NO_DISTURBING);
        boolean backgroundSynced = UserSettingUtil.syncUserSetting(UserSettingUtil.CHAT_BACKGROUD_IMAGE);
        return noDisturbingSynced && backgroundSynced;
    }

    public static boolean syncUserSetting(String requestDataKey) {
        try {
            // doRequest returns the parsed JSON directly, so this method waits for the response
            // before continuing.
            JSONObject response = HttpRequestClient.doRequest(
                    "odata/getUserSetts?$format=json&settType=" + requestDataKey, HttpRequest.HttpType.GET, null, null);
            // The getUserSetts field holds a string wrapped in DataResult; when isS is false, the
            // text from getM becomes the exception message and the method returns false.
            DataResult<String> dResult = new DataResult<>(response.getString("getUserSetts"));
            if (dResult.isS()) {
                JSONArray resultArray = new JSONArray(dResult.getR());
                int len = resultArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = resultArray.getJSONObject(i);
                    String dataType = jsonObject.getString("dataType");
                    String dataKey = jsonObject.getString("dataKey");
                    // Upsert by dataType and dataKey: an existing row is reused and overwritten,
                    // otherwise a new one is created.
                    UserSettingModel m = UserSettingModel.get(dataType, dataKey);
                    if (m == null) {
                        m = new UserSettingModel();
                    }
                    m.loadFromJSONObject(jsonObject);
                    // Entries saved before a later entry fails to parse stay saved, even though
                    // the method then returns false.
                    m.save();
                }
            } else {
                throw new Exception(dResult.getM());
            }
            return true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }


}
