/*
 * Wraps the blog calls of BlogServiceV1.Instance in callback-style helpers. Each method checks its
 * input or the network, builds an RxJava observable, and sends the server's DataResult2 envelope
 * to a success or a failure callback. Detail responses arrive as loose data, so they are turned
 * back into JSON with Gson and parsed into BlogModelV1, and the raw JSON text is kept on the
 * model. Some methods let the caller choose the threads, and two return their observer as a
 * Disposable so the caller can stop the callbacks. deleteBlogTop drives a progress dialog, and
 * getSettingBlogLabel saves a per-user flag in shared preferences.
 */
package com.quaviro.sled.http;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogCommentV2Model;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResult2Exception;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class BlogServiceV1Business {

    /**
     * Requests one blog, passing the comment, forward and praise paging sizes from
     * MicroblogTweetManager. When syncExec is true no schedulers are added, so the subscription
     * starts on the calling thread and the callbacks run on whatever thread the service observable
     * emits on.
     */
    public static void getBlogDetail(String blogId, boolean syncExec,
                                     final Method.Action1<BlogModelV1> successAction,
                                     final Method.Action1<String> failAction){
        // A null or empty id ends the call at once: failAction gets a fixed text and no request is
        // made.
        if(TextUtils.isEmpty(blogId)){
            if(failAction != null){
                failAction.invoke("blogId is null!");
            }
            return;
        }
        // This early return happens only when failAction is non-null; with a null failAction the
        // request is still built and sent.
        if(!NetworkUtil.networkIsAvailable(BaseApplication.Instance) && failAction != null){
            failAction.invoke(UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry));
            return;
        }
        Observable<DataResult2> observable = BlogServiceV1.Instance.getBlogDetail(blogId,
                MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE, MicroblogTweetManager.BLOG_FORWARD_PAGING_SIZE,  MicroblogTweetManager.BLOG_PRAISE_PAGING_SIZE);
        // Only the asynchronous path subscribes on the IO scheduler and delivers onNext and
        // onError on the Android main thread.
        if(!syncExec) {
            observable = observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io());
        }
        observable.subscribe(new Observer<DataResult2>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(DataResult2 dataResult2) {
                // A false isSuccess is a failure reported by the server, not a transport error, so
                // its message is passed on unchanged.
                if(dataResult2.isSuccess()){
                    if(successAction != null){
                        // getData holds untyped parsed JSON, so it is written back to text and
                        // read again as BlogModelV1. This parsing is skipped entirely when
                        // successAction is null.
                        String jsonText = new Gson().toJson(dataResult2.getData());
                        BlogModelV1 blogModel = new Gson().fromJson(jsonText, BlogModelV1.class);
                        blogModel.setRawJsonStr(jsonText);
                        successAction.invoke(blogModel);
                    }
                }else{
                    String msg = dataResult2.getMessage();
                    if(failAction != null){
                        failAction.invoke(msg);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug("");
                if(failAction != null){
                    // Transport and parsing errors go through CustomException.formatMessage, with
                    // the exception's own message as the fallback text.
                    failAction.invoke(CustomException.formatMessage(e, e.getMessage()));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Fetches a blog from the V2 endpoint. The request always runs on the IO scheduler and
     * delivers on the main thread. The method returns the observer so the caller can dispose it,
     * or null when the call is refused before any request. The Boolean that failAction receives is
     * true only for a DataResult2Exception whose result code is 400.
     */
    public static Disposable getBlogDetailV2(String blogId, final Method.Action3<BlogModelV1, List<BlogCommentV2Model>, List<BlogCommentV2Model>> successAction,
                                                  final Method.Action2<Boolean, String> failAction) {
        if(TextUtils.isEmpty(blogId)) {
            if(failAction != null) {
                // An empty id is reported as (false, null), so the caller gets no message text in
                // this case.
                failAction.invoke(false, null);
            }
            return null;
        }
        if(!NetworkUtil.networkIsAvailable(BaseApplication.Instance) && failAction != null){
            failAction.invoke(false, UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry));
            return null;
        }
        Observable<DataResult2> getDetailObservable = BlogServiceV1.Instance.getBlogDetailV2(blogId, MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE,
                MicroblogTweetManager.BLOG_FORWARD_PAGING_SIZE,  MicroblogTweetManager.BLOG_PRAISE_PAGING_SIZE)
                .subscribeOn(Schedulers.io());

        DisposableObserver disposableObserver = new DisposableObserver<DataResult2>() {
            @Override
            public void onComplete() {
                LogPrint.debug("");
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug("");
                // A DataResult2Exception whose result carries code 400 is reported with true and
                // the formatted exception message.
                if (e instanceof DataResult2Exception){
                    if(e instanceof DataResult2Exception){
                        DataResult2Exception exception = (DataResult2Exception)e;
                        if(exception.getDataResult() != null && exception.getDataResult().getCode() == 400){
                            if(failAction != null){
                                failAction.invoke(true, CustomException.formatMessage(e, e.getMessage()));
                            }
                        }
                    } else {
                        if(failAction != null){
                            failAction.invoke(false, CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.add_fail)));
                        }
                    }
                } else {
                    // Any other kind of exception gets the generic load_failed text instead of the
                    // exception's message.
                    if(failAction != null){
                        failAction.invoke(false, UITools.getLocaleTextResource(R.string.load_failed));
                    }
                }
            }

            @Override
            public void onNext(DataResult2 o) {
                LogPrint.debug("");
                // A null envelope is reported as (false, null), the same as an empty id.
                if(o == null){
                    if(failAction != null) {
                        failAction.invoke(false, null);
                    }
                    return;
                }
                if(!o.isSuccess()){
                    String msg = o.getMessage();
                    if(failAction != null){
                        failAction.invoke(false, msg);
                    }
                    return;
                }
                if(successAction != null) {
                    String jsonText = new Gson().toJson(o.getData());
                    // The TypeToken keeps the generic parameter, so the comment lists are read as
                    // BlogCommentV2Model objects rather than plain maps.
                    BlogModelV1<BlogCommentV2Model> blogModelV1 = new Gson().fromJson(jsonText, new TypeToken<BlogModelV1<BlogCommentV2Model>>() {
                    }.getType());
                    blogModelV1.setRawJsonStr(jsonText);
                    // Every entry of a non-empty hot comment list is marked with
                    // setHotComment(true) before it is handed over. A null or empty list is passed
                    // through as it is.
                    List<BlogCommentV2Model> hotCommentList = blogModelV1.getHostCommentList();
                    if (hotCommentList != null && !hotCommentList.isEmpty()) {
                        for (int i = 0; i < hotCommentList.size(); i++){
                            hotCommentList.get(i).setHotComment(true);
                        }
                    }
                    // The callback gets the model, the hot list (which may be null) and the
                    // regular comment list.
                    successAction.invoke(blogModelV1, hotCommentList, blogModelV1.getCommentList());
                }
            }
        };
        // Subscribing here starts the request. The same observer is returned, so disposing it
        // stops any later callbacks.
        getDetailObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
        return disposableObserver;
    }

    /**
     * Fetches one comment. The service already returns a typed DataResult2<BlogCommentV2Model>, so
     * no Gson round trip is needed. Threads are added only when async is true, which is the
     * reverse of the flag in getBlogDetail. The method returns the observer, or null when the call
     * is refused early.
     */
    public static Disposable getCommentDetail(String commentId, boolean async,
                                     final Method.Action1<BlogCommentV2Model> successAction,
                                     final Method.Action2<Boolean, String> failAction){
        if(TextUtils.isEmpty(commentId)){
            if(failAction != null) {
                failAction.invoke(false, null);
            }
            return null;
        }
        if(!NetworkUtil.networkIsAvailable(BaseApplication.Instance) && failAction != null){
            failAction.invoke(false, UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry));
            return null;
        }
        Observable<DataResult2<BlogCommentV2Model>> observable = BlogServiceV1.Instance.getCommentDetail(commentId,
                MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE, MicroblogTweetManager.BLOG_FORWARD_PAGING_SIZE, MicroblogTweetManager.BLOG_PRAISE_PAGING_SIZE);
        if (async) {
            observable = observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
        DisposableObserver disposableObserver = new DisposableObserver<DataResult2<BlogCommentV2Model>>() {
            @Override
            public void onComplete() {
                LogPrint.debug("");
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug("");
                if (failAction != null){
                    // Errors reach the caller only when failAction is non-null. A
                    // DataResult2Exception with code 400 gives true. Any exception that is not a
                    // DataResult2Exception gives false and the formatted message.
                    if (e instanceof DataResult2Exception){
                        DataResult2Exception exception = (DataResult2Exception)e;
                        if(exception.getDataResult() != null && exception.getDataResult().getCode() == 400){
                            failAction.invoke(true, CustomException.formatMessage(e, e.getMessage()));
                        }
                    } else {
                        failAction.invoke(false, CustomException.formatMessage(e, e.getMessage()));
                    }
                }
            }

            @Override
            public void onNext(DataResult2<BlogCommentV2Model> listDataResult2) {
                LogPrint.debug("");
                // An unsuccessful envelope is reported as (false, server message), and
                // successAction is not called.
                if(!listDataResult2.isSuccess()){
                    if(failAction != null){
                        failAction.invoke(false, listDataResult2.getMessage());
                    }
                    return;

                }
                if(successAction != null){
                    successAction.invoke(listDataResult2.getData());
                }

            }
        };
        observable.subscribe(disposableObserver);
        return disposableObserver;
    }

    /**
     * Sends deleteBlogTop for blogId. With no network it only posts a short toast, and action is
     * not called. Otherwise it shows a progress dialog, and the result turns that dialog into a
     * success or an error state.
     */
    public static void deleteBlogTop(Context context, final String blogId, final Method.Action1<Boolean> action) {
        if (!NetworkUtil.checkNetwork(context)) {
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry), Toast.LENGTH_SHORT);
            return;
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(UITools.getLocaleTextResource(R.string.please_wait));
            // The dialog cannot be dismissed by the user. It ends only through the success or
            // error calls below.
            progressDialog.setCancelable(false);
            progressDialog.show();
            BlogServiceV1.Instance.deleteBlogTop(blogId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataResult2>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(DataResult2 dataResult2) {
                            // action receives the server's isSuccess flag before the dialog is
                            // updated.
                            if (action != null && dataResult2 != null) {
                                action.invoke(dataResult2.isSuccess());
                            }
                            if(dataResult2.isSuccess()){
                                progressDialog.success(UITools.getLocaleTextResource(R.string.setup_success), null);
                            }else{
                                String msg = dataResult2.getMessage();
                                // An empty server message is replaced by the localized
                                // setup_failed text, so the error dialog always shows some text.
                                if(TextUtils.isEmpty(msg)){
                                    msg = UITools.getLocaleTextResource(R.string.setup_failed);
                                }
                                progressDialog.error(msg, null);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a transport error only the dialog is updated; action is not
                            // called on this path.
                            progressDialog.error(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.setup_failed)), null);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Loads the user's blog label list. When the envelope is successful it saves whether the list
     * is non-empty as a flag for the logged-in user. action2 gets true with the envelope whenever
     * a response arrives, successful or not, and gets false with null when the request fails.
     */
    public static void getSettingBlogLabel(final Context context, final Method.Action2<Boolean, DataResult2<List<DBlogLabelModel>>> action2) {
        BlogServiceV1.Instance.getLabelList2()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult2<List<DBlogLabelModel>>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug("getLabelList", "dataResult:");
                        if(action2 != null){
                            action2.invoke(false, null);
                        }
                    }

                    @Override
                    public void onNext(DataResult2<List<DBlogLabelModel>> dataResult) {
                        try {
                            if (dataResult.isSuccess()) {
                                List<DBlogLabelModel> labelList = dataResult.getData();
                                if (labelList != null && !labelList.isEmpty()) {
                                    // The user id comes from
                                    // ModuleApiManager.getAuthApi().getLoginInfo(). Any exception
                                    // thrown in this block is caught and printed, and action2 is
                                    // then not called.
                                    SharedPrefManager.getInstance(context).saveHasSettingBlogLabel(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), true);
                                } else {
                                    SharedPrefManager.getInstance(context).saveHasSettingBlogLabel(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), false);
                                }
                            }
                            if(action2 != null){
                                action2.invoke(true, dataResult);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
