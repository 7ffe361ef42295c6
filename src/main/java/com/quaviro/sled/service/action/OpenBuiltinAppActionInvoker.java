/*
 * Opens a built-in app package by code and URL. Parameters are every action property plus the
 * first-section entries of an INI-formatted "param" property. If the package already exists at the
 * URL it runs at once. Otherwise it is installed on a computation thread behind a loading dialog,
 * then run on success, or a failure toast is shown.
 */
package com.quaviro.sled.service.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import bingo.touch.link.BuiltinBtPackager;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.UITools;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class OpenBuiltinAppActionInvoker extends BaseActionInvoker {
    public OpenBuiltinAppActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String appCode = params.getProperty("appCode");
        String appUrl = params.getProperty("appUrl");

        HashMap<String, String> appParam = new HashMap<>();
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            appParam.put(entry.getKey().toString(), entry.getValue().toString());
        }

        // Reading the INI is best effort: any exception, including a string with no sections, is
        // printed and skipped, leaving only the plain properties.
        try {
            String appParamString = params.getProperty("param");
            IniReader iniReader = new IniReader(appParamString);
            // Only the first section is read, and its keys overwrite same-named properties. For
            // example, a property title=A and an INI entry title=B leave title=B.
            for (Map.Entry<Object , Object> entry : iniReader.getSections().get(0).entrySet()) {
                appParam.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        BuiltinBtPackager builtinBtPackager = new BuiltinBtPackager(appCode);
        if (builtinBtPackager.isExists(appUrl)) {
            builtinBtPackager.run(context, appUrl, appParam);
        } else {
            // The platform ProgressDialog is shown on the calling thread before the install starts
            // and is dismissed on both outcomes.
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(UITools.getLocaleTextResource(R.string.loading));
            dialog.show();
            // defer runs install only at subscription, on a computation thread. Any Throwable
            // becomes an error, so the failure consumer runs instead of the run path.
            Observable.defer(new Callable<ObservableSource<Boolean>>() {
                @Override
                public Observable<Boolean> call() {
                    try {
                        builtinBtPackager.install(null);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        return Observable.error(throwable);
                    }
                    return Observable.just(true);
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            // Runs on the main thread through observeOn; the same packager
                            // instance then runs the freshly installed package.
                            dialog.dismiss();
                            builtinBtPackager.run(context, appUrl, appParam);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            dialog.dismiss();
                            CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.app_open_fail), Toast.LENGTH_LONG);
                        }
                    });
        }

    }
}
