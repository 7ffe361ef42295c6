/*
 * Runs the project membership check on an io thread and reports the outcome on the main thread,
 * through one of two optional callbacks. An optional modal dialog is shown while the check runs.
 */
package com.quaviro.sled.http;

import android.app.ProgressDialog;
import android.content.Context;

import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.util.Method;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Microblog checks with callbacks on the main thread.
 */
public class BlogServiceApi {

    /**
     * Asks whether the signed-in user is a member of the project: onSuccess when they are, onError
     * (with the reason) otherwise. showProgress shows a waiting dialog meanwhile.
     */
    public static void isProjectMember(Context context, String projectId, boolean showProgress,
                                       final Method.Action1<String> onError, final Method.Action1 onSuccess) {
        // The dialog is made only when asked for and a context is given; it is indeterminate and
        // cannot be cancelled, so both outcomes below must dismiss it.
        final ProgressDialog dialog = showProgress && context != null ? ProgressDialog.show(context, null, null, true, false) : null;
        BlogService.Instance.isProjectMember(projectId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<Boolean>>() {
                    @Override
                    public void accept(DataResult2<Boolean> result) {
                        if (dialog != null)
                            dialog.dismiss();
                        // Both the envelope's success and data exactly TRUE are needed. A null or
                        // false data goes to onError with the server message, and onSuccess gets
                        // the whole result.
                        if (result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
                            if (onSuccess != null)
                                onSuccess.invoke(result);
                        } else if (onError != null) {
                            onError.invoke(result.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        if (dialog != null)
                            dialog.dismiss();
                        // Network or parsing failures pass only the exception's message to
                        // onError, which may be null.
                        if (onError != null)
                            onError.invoke(e.getMessage());
                    }
                });
    }
}
