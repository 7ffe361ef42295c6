/*
 * Fetches the current enterprise's details by enterprise code, asynchronously or synchronously.
 * The asynchronous method subscribes to ContactService. On a successful result it copies the first
 * returned map's fields into the stored enterprise record, or a new one, then saves it and passes
 * it to the success callback. The synchronous method requests the same data through
 * HttpRequestClient, maps the first array element with Gson and returns it without saving.
 * Failures go to the error callback in the first case and are thrown in the second.
 */
package com.quaviro.sled.module;

import android.text.TextUtils;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.google.gson.extension.GsonFactory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactEnterpriseSync {

    /**
     * 异步获取本企业信息
     */
    public void getSelfEnterpriseAsync(String eCode, final Method.Action1<Throwable> onErrorCallback,
                                       final Method.Action1<DEnterpriseModel> onSuccessCallback) {
        // Both callbacks are optional. Results and errors arrive only through the observer methods
        // below.
        ContactService.Instance.enterpriseInfo(eCode).subscribe(new Observer<DataResult<Object>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(DataResult<Object> objectDataResult) {
                if (objectDataResult == null) {
                    if (onErrorCallback != null) {
                        onErrorCallback.invoke(new Throwable(UITools.getLocaleTextResource(R.string.load_failed)));
                    }
                    return;
                }
                // A failed result uses the server message when there is one and the load_failed
                // text otherwise.
                if (!objectDataResult.isS()) {
                    if (onErrorCallback != null) {
                        onErrorCallback.invoke(new Throwable(
                                TextUtils.isEmpty(objectDataResult.getM()) ?
                            UITools.getLocaleTextResource(R.string.load_failed) :
                                objectDataResult.getM()));
                    }
                    return;
                }
                // Reuses the stored record for this code, so fields not set below keep their
                // stored values.
                DEnterpriseModel model = DEnterpriseModel.getEnterpriseByECode(eCode);
                if (model == null) {
                    model = new DEnterpriseModel();
                }
                try {
                    // Expects the payload as a list whose first element is a string map. An empty
                    // list or any other shape throws here and is reported through onErrorCallback
                    // instead of onSuccessCallback.
                    List obj = (List) objectDataResult.getR();
                    Map<String, String> modelValues = (Map<String, String>) obj.get(0);
                    model.setName(modelValues.get("name"));
                    model.setShortName(modelValues.get("shortName"));
                    model.setIntroduction(modelValues.get("introduction"));
                    // Stores the code passed in, not any value from the response.
                    model.setECode(eCode);
                    model.setOwnerId(modelValues.get("ownerId"));
                    model.setOwnerName(modelValues.get("ownerName"));
                    model.setManagersName(modelValues.get("managersName"));
                    model.setManagersId(modelValues.get("managersId"));
                    model.setIndustry(modelValues.get("industry"));
                    model.setScale(modelValues.get("scale"));
                    model.setAddress(modelValues.get("address"));
                    model.setPhone(modelValues.get("phone"));
                    model.setMail(modelValues.get("mail"));
                    model.setLogo(modelValues.get("logo"));
                    model.save();
                    if (onSuccessCallback != null) {
                        onSuccessCallback.invoke(model);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onErrorCallback != null) {
                        onErrorCallback.invoke(e);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (onErrorCallback != null) {
                    onErrorCallback.invoke(e);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 同步获取本企业信息
     */
    public static DEnterpriseModel getSelfEnterpriseSync(String eCode) throws Exception {
        try {
            JSONObject d = HttpRequestClient.doRequest("api/enterprise/info?eCode=" + eCode);
            LogPrint.debug("getSelfEnterpriseSync", "d:" + d);
            DataResult<JSONArray> dataResult = new DataResult<>();
            dataResult.init(d);
            // A failed result throws with the server message, or with the
            // failed_to_get_enterprise_info text when that message is empty.
            if (!dataResult.isS())
                throw new RuntimeException(
                        TextUtils.isEmpty(dataResult.getM()) ?
                                UITools.getLocaleTextResource(R.string.failed_to_get_enterprise_info) :
                                dataResult.getM());

            JSONArray results = dataResult.getR();
            // Only the first element is used; an empty array makes getJSONObject throw a
            // JSONException.
            JSONObject enterpriseObj = results.getJSONObject(0);
            DEnterpriseModel enterpriseModel = GsonFactory.getGson()
                    .fromJson(enterpriseObj.toString(), DEnterpriseModel.class);
            // Set after Gson mapping, so the requested code replaces any eCode the JSON carried.
            enterpriseModel.setECode(eCode);
            return enterpriseModel;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
