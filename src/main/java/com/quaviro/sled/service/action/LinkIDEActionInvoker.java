/*
 * Links the app to a development tool server. Given a key and a server URL from the action
 * parameters, it posts the app's name and service endpoints as JSON to that server. A
 * non-cancelable progress dialog is shown on the main thread while the call is in flight. On an
 * HTTP success the dialog reports success and then logs in by QR code with the same key. On a
 * network failure or non-2xx status it shows a timeout message.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LinkIDEActionInvoker extends BaseActionInvoker {
    public LinkIDEActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        LogPrint.debug("");

        String key = params.getProperty("key");
        String server = params.getProperty("server");
        // Both values are required: server is the POST target, and key is passed to loginByQcode
        // after success. The toast lists the action name and the values received.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(server)) {
            BaseApplication.Instance.postToast("key or server can not be empty\n" +
                    "actionName:" + actionName + "\n" +
                    "key:" + key + "\n" +
                    "server:" + server + "\n", Toast.LENGTH_LONG);
            return;
        }

        // The body tells the server this build's app name and its SSO, UAM, file storage and
        // server config endpoints.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", UITools.getLocaleTextResource(R.string._app_name));
        jsonObject.addProperty("sso", ATCompileUtil.SSO_URL);
        jsonObject.addProperty("uam", ATCompileUtil.UAM_URL);
        jsonObject.addProperty("store", ATCompileUtil.FILE_STORAGE_URL);
        jsonObject.addProperty("serverConfigUrl", CommonService.getServerConfigPath());
        Request request = new Request.Builder()
                .url(server)
                .post(RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()))
                .build();

        // The dialog is created in doOnSubscribe but used in onNext and onError. An
        // AtomicReference carries it between these anonymous callbacks, which cannot assign a
        // captured local.
        AtomicReference<ProgressDialog> progressDialog = new AtomicReference<>();
        Observable.create(new ObservableOnSubscribe<Response>() {
            @Override
            public void subscribe(ObservableEmitter<Response> emitter) throws Exception {
                // enqueue is itself asynchronous, so the Callback runs on an OkHttp thread and
                // emits from there. Exactly one onNext or onError is emitted; onComplete is not
                // signalled.
                CMOkHttpClientFactory.getGlobalOkHttpClient()
                        .newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        emitter.onError(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status becomes an error carrying the code; for example, a 404
                        // becomes IOException("HTTP 404"). onError then shows the same message as
                        // for a network failure.
                        if (!response.isSuccessful()) {
                            int code = response.code();
                            response.close();
                            emitter.onError(new IOException("HTTP " + code));
                            return;
                        }
                        // Closed here, off the main thread: closing may still read the rest of the body.
                        response.close();
                        emitter.onNext(response);
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        ProgressDialog dialog = new ProgressDialog(LinkIDEActionInvoker.this.context);
                        dialog.setCancelable(false);
                        dialog.setMessage("LinkIDE");
                        dialog.show();
                        progressDialog.set(dialog);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // doOnSubscribe sets the dialog before the source subscribes, so get()
                        // already holds it when any result arrives.
                        progressDialog.get().error(UITools.getLocaleTextResource(R.string.request_timeout_try_later), null);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Response response) {
                        LogPrint.debug("");
                        progressDialog.get().success(UITools.getLocaleTextResource(R.string.success), new Method.Action() {
                            @Override
                            public void invoke() {
                                // Login with the original key runs only as the success dialog's
                                // follow-up action.
                                ModuleApiManager.getAuthApi().loginByQcode(context, key);
                            }
                        });
                    }
                });
    }
}
