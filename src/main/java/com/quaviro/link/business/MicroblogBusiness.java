/*
 * Static helpers for the microblog screens. They cover broadcasting that a post or forward
 * succeeded, following and unfollowing accounts, praising, commenting, forwarding, deleting and
 * favouriting blogs, and storing account or unread-count data from server JSON. Most UI actions
 * share one pattern: show a non-cancelable ProgressDialog, subscribe to a BlogServiceV1 or
 * UamApiService observable (usually on io, observed on the main thread), turn the result into a
 * success or error dialog, and then pass a boolean or value to a Method callback. The follow
 * helpers subscribe without schedulers and read their holders right after subscribe returns, so
 * they only see a result the observable delivered during that call. The nested DisplayTypeV1 maps
 * a feed tab's data key to the observable that loads that tab's blog list.
 */
package com.quaviro.link.business;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.authentication.PermissionInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.BlogInformFragment;
import com.quaviro.sled.fragment.BlogSelectVisibleRangeFragment;
import com.quaviro.sled.fragment.SettingBlogLabelFragment;
import com.quaviro.sled.fragment.SettingBlogTopLevelFragment;
import com.quaviro.sled.http.BlogService;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.RetrofitResponseChecker;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogCommentV2Model;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogReplyModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.BlogCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.ClipboardManagerUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.RichTextInputHelper;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BlogTabView;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.CommonPopupWindow;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.interfaces.IBlogItemAction;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.extension.GsonFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MicroblogBusiness {

    /**
     * Local broadcast actions are prefixed with the app package name. sendBlogSuccess and
     * sendForwardSuccess fire them through CMBaseApplication.sendLocalBroadcast, and receivers
     * must register for these exact strings.
     */
    public static final String SEND_BLOG_SUCCESS_ACTION = AppGlobal.packageName + ".SEND_BLOG_SUCCESS_ACTION";
    public static final String SEND_BLOG_FORWARD_SUCCESS_ACTION = AppGlobal.packageName + ".SEND_BLOG_FORWARD_SUCCESS_ACTION";
    public static final String SEND_BLOG_COMMENT_SUCCESS_ACTION = AppGlobal.packageName + ".SEND_BLOG_COMMENT_SUCCESS_ACTION";

    /**
     * Integer codes for the three blog edit modes: forward 0, comment 1, new post 2.
     */
    public static final int BLOG_EDIT_TYPE_FORWARD = 0;
    public static final int BLOG_EDIT_TYPE_COMMENT = 1;
    public static final int BLOG_EDIT_TYPE_TWEET = 2;

    /**
     * The minimum display size for a blog image is given in dp and converted to pixels once, when
     * the class loads, using the application instance. For example, at a display density of 2.0
     * the width 140dp becomes 280 pixels and the height 200dp becomes 400 pixels.
     */
    public static final int BLOG_IMAGE_MIN_IMAGE_WIDTH = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP,140);
    public static final int BLOG_IMAGE_MIN_IMAGE_HEIGHT = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP,200);

    /**
     * The maximum sizes use COMPLEX_UNIT_PX, so they are stated in pixels rather than dp, unlike
     * the minimums above.
     */
    public static final int BLOG_IMAGE_MAX_IMAGE_WIDTH = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_PX,360);
    public static final int BLOG_IMAGE_MAX_IMAGE_HEIGHT = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_PX,360);

    /**
     * Waits one second on the timer's scheduler, then broadcasts SEND_BLOG_SUCCESS_ACTION with the
     * posted blog under the "blog" extra. The broadcast is sent from onComplete, which the
     * single-tick timer reaches right after its only onNext.
     */
    public static void sendBlogSuccess(String oldId, String newId, final BlogModelV1 blog){
        Observable.timer(1, TimeUnit.SECONDS).subscribe(new DisposableObserver<Long>() {
            @Override
            public void onNext(Long aLong) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                Intent intent = new Intent(SEND_BLOG_SUCCESS_ACTION);
                intent.putExtra("blog", blog);
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * After the same one-second delay, sends the forward-specific broadcast first and then the
     * general success broadcast. Receivers that only refresh on new posts therefore also react to
     * forwards.
     */
    public static void sendForwardSuccess() {
        Observable.timer(1, TimeUnit.SECONDS).subscribe(new DisposableObserver<Long>() {
            @Override
            public void onNext(Long aLong) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                CMBaseApplication.Instance.sendLocalBroadcast(new Intent(SEND_BLOG_FORWARD_SUCCESS_ACTION));
                Intent intent = new Intent(SEND_BLOG_SUCCESS_ACTION);
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * Picks the disk group a blog's files belong to. A blog with scope type 1 always uses the
     * public group. Otherwise account types 0 and 1 use the blog's own account id, type 2 uses the
     * public group, and any other type gives null. Example: scope 0 with account type 1 returns
     * getAccountId(); scope 1 with account type 0 returns the public group id.
     */
    public static String getDiskGroupId(BlogModelV1 blogModel) {
        if(blogModel == null)
            return null;
        String groupId = null;
        if(blogModel.getBlogScopeType() != 1) {
            switch (blogModel.getAccountType()) {
                case 0:
                    groupId = blogModel.getAccountId();
                    break;
                case 1:
                    groupId = blogModel.getAccountId();
                    break;
                case 2:
                    groupId = CommonStatic.getDiskPublicGroupId();
                    break;
            }
        }
        else {
            groupId = CommonStatic.getDiskPublicGroupId();
        }
        return groupId;
    }

    /**
     * Returns null for every blog, so any caller must cope with null display options.
     */
    public static DisplayImageOptions createDisplayImageOptions(final BlogModelV1 blogModel) {
        return null;
    }

    /**
     * Follows an account with account type 0, showing a blocking progress dialog. The follow call
     * runs on a new thread because attention waits on the service observable in place. Any
     * exception counts as failure. The outcome is posted to the UI handler, which shows a success
     * or error dialog, and action receives true or false only from that dialog's completion
     * callback.
     */
    public static void attentAccount(final Context context, final String accountId, final Method.Action1<Boolean> action) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.pay_attention));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            // The flag is a field of the anonymous thread so that the Runnable posted below can
            // read the result after run has set it.
            boolean successFlag = false;
            @Override
            public void run() {
                try {
                    successFlag = attention(accountId, 0);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    successFlag = false;
                }

                // The dialog may only be updated on the main thread, so the result is posted
                // through the shared UI handler.
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (successFlag) {
                            progressDialog.success(UITools.getLocaleTextResource(R.string.add_attention_success), new Method.Action() {
                                @Override
                                public void invoke() {
                                    if (action != null)
                                        action.invoke(true);
                                }
                            });
                        } else {
                            progressDialog.error(UITools.getLocaleTextResource(R.string.focus_fail), new Method.Action() {
                                @Override
                                public void invoke() {
                                    if (action != null)
                                        action.invoke(false);
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Runs fun on a new thread and reports its boolean result to callback on the activity's UI
     * thread. The dialog is shown only when processText is not blank. A null fun leaves the result
     * false. Before invoking callback, the UI runnable dismisses the dialog, so the callback sees
     * it closed.
     */
    public static void doTask(final Activity activity, String processText, final Method.Func<Boolean> fun, final Method.Action1<Boolean> callback) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        if (!StringUtil.isNullOrWhiteSpace(processText)) {
            progressDialog.setMessage(processText);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        new Thread() {
            boolean successFlag = false;

            @Override
            public void run() {
                if (fun != null) {
                    successFlag = fun.invoke();
                }
                if (callback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            callback.invoke(successFlag);
                        }
                    });
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    /**
     * Sends a praise when isPraised is true, and a cancel-praise otherwise. The request runs on io
     * and the result is observed on the main thread. action1 receives the server's success flag,
     * or false when the request errors.
     */
    public static void praise(boolean isPraised, String blogId, final Method.Action1<Boolean> action1) {
        try {
            Observable<DataResult2<Object>> observable;
            if (isPraised) {
                observable = BlogServiceV1.Instance.blogPraise(blogId);
            } else {
                observable = BlogServiceV1.Instance.blogCancelPraise(blogId);
            }
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<DataResult2>() {
                                   @Override
                                   public void onNext(DataResult2 o) {
                                        LogPrint.debug("");
                                       if (action1 != null)
                                           action1.invoke(o.isSuccess());
                                   }

                                   @Override
                                   public void onError(Throwable e) {
                                       LogPrint.debug("");
                                       if (action1 != null) {
                                           action1.invoke(false);
                                       }
                                   }

                                   @Override
                                   public void onComplete() {
                                       LogPrint.debug("");
                                   }
                               }
                    );
        } catch (Exception e) {
            // Reached when building or subscribing to the observable throws synchronously. The
            // caller still gets false, so the callback fires once on every path.
            ThrowableExtension.printStackTrace(e);
            if (action1!=null) {
                action1.invoke(false);
            }
        }
    }

    /**
     * 评论 回复
     * @param blogId 回复的动态id
     * @param blogCommentModel 评论数据
     * @param replyId 要回复的评论id
     * @param action gets blogCommentModel's commentId once the server took the comment, or null when it failed
     */
    public static void comment(String blogId, BlogCommentModel blogCommentModel, String replyId, final Method.Action1<String> action) {
        // A null comment model or an empty blogId returns without calling action, so callers
        // cannot rely on the callback in that case.
        if(blogCommentModel == null || TextUtils.isEmpty(blogId))
            return;
        // Builds the comment body. commentId is sent only when the model already carries one, and
        // blogId and content are always sent.
        JsonObject jsonObject = new JsonObject();
        if(!TextUtils.isEmpty(blogCommentModel.getCommentId()))
            jsonObject.addProperty("commentId", blogCommentModel.getCommentId());
        jsonObject.addProperty("blogId", blogId);
        jsonObject.addProperty( "content", blogCommentModel.getContent());
        // Account ids of @-mentions are taken from the content. The atAccountIds array is left out
        // entirely when there are none, rather than sent empty.
        List<String> linkAtIds = PatternUtil.getLinkAtIds(blogCommentModel.getContent());
        if(linkAtIds != null && !linkAtIds.isEmpty()){
            JsonArray jsonArray = new JsonArray();
            for (String s: linkAtIds) {
                jsonArray.add(s);
            }
            jsonObject.add("atAccountIds",jsonArray);
        }
        // replyCommentId is present only for replies, so an empty replyId posts a top-level
        // comment.
        if (!TextUtils.isEmpty(replyId)) {
            jsonObject.addProperty("replyCommentId", replyId);
        }
        BlogServiceV1.Instance.comment(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<DataResult2>() {
            @Override
            public void onNext(DataResult2 dataResult2) {
                LogPrint.debug("");
                // On success, action receives the commentId the model already held, not an id read
                // from the response. A model without a commentId therefore reports null even when
                // the server accepted the comment.
                if (action != null)
                    action.invoke(dataResult2.isSuccess() ? blogCommentModel.getCommentId() : null);
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug("");
                if (action != null)
                    action.invoke(null);
            }

            @Override
            public void onComplete() {
                LogPrint.debug("");
            }
        });
    }

    //true:已关注 false:没关注
    public static boolean isAttention(String accountInstanceId) {
        // Accounts stored locally as system accounts always count as followed, and no request is
        // made for them.
        DAccountModel accountModel = DAccountModel.getById(accountInstanceId);
        if (accountModel != null && accountModel.isSystem()) {
            return true;
        }
        // The flag starts false. The isFollow observable is subscribed without schedulers and read
        // straight after subscribe returns, so the result is only picked up if it was emitted
        // during the subscribe call. Errors leave it false.
        AtomicBoolean isAttention = new AtomicBoolean();
        BlogServiceV1.Instance.isFollow(accountInstanceId).subscribe(new DisposableObserver<DataResult2<Boolean>>() {
            @Override
            public void onNext(DataResult2<Boolean> dataResult2) {
                LogPrint.debug("");
                isAttention.set(dataResult2.getData());
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug("");
            }

            @Override
            public void onComplete() {

            }
        });
        return isAttention.get();
    }

    /**
     *
     * @param accountInstanceId
     * @param accountType
     * @param throwException 是否抛出异常.为true时，会出现异常的title msg.
     * @return
     */
    public static boolean attention(String accountInstanceId, int accountType, boolean throwException){
       // Follow entry point that delegates to attentionCore with isAttention true.
       return attentionCore(true,accountInstanceId,accountType,throwException);
    }

    /**
     * Overload that never throws; a failure only shows up as a false return.
     */
    public static boolean attention(String accountInstanceId, int accountType){
        return attention(accountInstanceId,accountType,false);
    }

    /**
     *
     * @param accountInstanceId
     * @param accountType
     * @param throwException 是否抛出异常.为true时，会出现异常的title msg.
     * @return
     */
    public static boolean cancelAttention(String accountInstanceId, int accountType, boolean throwException){
       // Unfollow entry point that delegates to attentionCore with isAttention false.
       return attentionCore(false,accountInstanceId,accountType,throwException);
    }

   /**
    * Shared follow and unfollow core. It picks addAccountFollow or deleteAccountFollow, subscribes
    * without schedulers, and then inspects what the observer stored. Callers treat it as a
    * blocking call and run it off the main thread, as attentAccount does. Its result depends on
    * the observable delivering onNext or onError before subscribe returns.
    */
   public static boolean attentionCore(boolean isAttention,String accountInstanceId, int accountType, boolean throwException){
       final StringBuilder exceptionMsg=new StringBuilder();
       // Final holders that the anonymous observer can write into: the last emitted result, and
       // any error text produced by CustomException.formatMessage.
       final AtomicReference<DataResult2<Object>> dataResult2 = new AtomicReference<>();
        Observable<DataResult2<Object>> observable;
       if (isAttention) {
           observable=BlogServiceV1.Instance.addAccountFollow(accountInstanceId,accountType);
       }else {
           observable = BlogServiceV1.Instance.deleteAccountFollow(accountInstanceId,accountType);
       }
       observable.subscribe(new DisposableObserver< DataResult2<Object>>() {
           @Override
           public void onNext(DataResult2<Object> jsonArrayDataResult2) {
               dataResult2.set(jsonArrayDataResult2);
           }
           @Override
           public void onError(Throwable e) {
               exceptionMsg.append(CustomException.formatMessage(e,""));
           }
           @Override
           public void onComplete() {
           }
       });
       // A result that is present and successful marks a stored service account followed or not,
       // then returns true. A failed result adds its message after any onError text. With no
       // result and no error, the method returns false without throwing.
       if (dataResult2.get()!=null) {
           if (dataResult2.get().isSuccess()) {
               // Only an account that already exists in the local DAccountModel table has its
               // follow flag updated and saved; unknown accounts are left alone, but the method
               // still returns true.
               DAccountModel accountModel = DAccountModel.getById(accountInstanceId);
               if (accountModel != null) {
                   accountModel.setFollow(isAttention);
                   accountModel.save();
               }
               return true;
           }else{
               exceptionMsg.append(dataResult2.get().getMessage());
           }
       }
       // The method throws only when the caller asked for it and some message text was collected.
       // Example: onError gives "timeout" and throwException is true, so it throws
       // RuntimeException("timeout"); with throwException false the same case returns false. A
       // failed result whose message is null appends the text "null", which also counts as
       // non-empty.
       if (throwException&&!TextUtils.isEmpty(exceptionMsg.toString())) {
           throw new RuntimeException(exceptionMsg.toString());
       }
       return false;
   }

    /**
     *
     * @param accountInstanceId
     * @param accountType
     * @return
     */
    public static boolean cancelAttention(String accountInstanceId, int accountType){
       // Non-throwing unfollow overload.
       return cancelAttention(accountInstanceId,accountType,false);
    }


    /**
     * Loads an account profile without setting schedulers, so both callbacks run on whatever
     * thread the service emits on. Success passes getData() as is, which may be null, and any
     * error goes to failCallback.
     */
    public static void getBlogAccountModel(String accountId, final Method.Action1<BlogAccountModel> succeeCallback, final Method.Action1<Throwable> failCallback) {
        BlogServiceV1.Instance.getUnitAccount(accountId)
                .subscribe(new Consumer<DataResult2<BlogAccountModel>>() {
                               @Override
                               public void accept(DataResult2<BlogAccountModel> blogAccountModelDataResult2) throws Exception {
                                   if(succeeCallback != null)
                                       succeeCallback.invoke(blogAccountModelDataResult2.getData());
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable t) {
                                   if(failCallback != null)
                                       failCallback.invoke(t);
                               }
                           }
                );
    }

    /**
     * Posts to the unread-count OData endpoint and returns the parsed response directly, so it
     * blocks the calling thread. Any exception is logged and turned into null.
     */
    public static JSONObject getSelfNotReadCount() {
        String url = "/odata/getMyNotReadMsgCount?$format=json";
        try {
            return HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, null, null);
        } catch (Exception throwable) {
            ThrowableExtension.printStackTrace(throwable);
            return null;
        }
    }

    /**
     * Marks comments on the given account's blogs as read. Putting null for lastQueryTime removes
     * that key in org.json, so the request carries only accountType and accountInstanceId. Returns
     * null on any failure.
     */
    public static JSONObject setCommentMeBlogIsRead(BlogAccountModel accountModel) {
        String url = "/odata/readCommentMeBlogByAccount?$format=json";
        try {
            JSONObject param = new JSONObject();
            param.put("accountType", accountModel.getAccountType());
            param.put("accountInstanceId", accountModel.getAccountId());
            param.put("lastQueryTime", null);
            return HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
        } catch (Exception throwable) {
            ThrowableExtension.printStackTrace(throwable);
            return null;
        }
    }

    /**
     * Reads the result of setCommentMeBlogIsRead. The "readCommentMeBlogByAccount" field holds
     * JSON as a string; it is parsed again, and its "s" field must equal 1. Example: a response
     * whose field holds the text {"s":"1"} gives true, "0" gives false, and a missing key gives
     * false through the JSONException path.
     */
    public static boolean setCommentMeBlogRead(BlogAccountModel accountModel) {
        JSONObject resultJson = setCommentMeBlogIsRead(accountModel);
        if(resultJson != null) {
            try {
                resultJson = new JSONObject(resultJson.getString("readCommentMeBlogByAccount"));
                int s = Integer.valueOf(resultJson.getString("s"));
                if(s == 1) {
                    return true;
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            return false;
        }
        return false;
    }

    /**
     * Loads an account on io and delivers it on the main thread. An empty id returns without
     * calling action1. isSelf is stored as 1 or 0 on the model. With isSave, the model is written
     * to the local table, and for the current user's own account, matching rows are deleted first.
     * Errors give action1 null.
     */
    public static void getBlogAccountModel(String accountInstanceId, boolean isSelf, boolean isSave, final Method.Action1<BlogAccountModel> action1) {
        if(TextUtils.isEmpty(accountInstanceId))
            return;

        BlogServiceV1.Instance.getUnitAccount(accountInstanceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<DataResult2<BlogAccountModel>>() {
                @Override
                public void onNext(DataResult2<BlogAccountModel> blogAccountModelDataResult) {
                        BlogAccountModel blogAccountModel = blogAccountModelDataResult.getData();
                        blogAccountModel.setIsSelf(isSelf?1:0);

                        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                        if(isSave) {
                            if(isSelf) {
                                if(loginInfo != null) {
                                    //同步sql语句 删除已经存在的动态账号信息
                                    new Delete()
                                            .from(BlogAccountModel.class)
                                            .where("isSelf=1 and accountId=? and accountName=? and accountType=?",
                                                    loginInfo.getUserId(), loginInfo.getUserModel().getName(), 0)
                                            .execute();
                                }
                            }
                            // Saving happens for every isSave call. The delete step above runs
                            // only for the current user's own account with login info, to avoid a
                            // second self row for the same user.
                            blogAccountModel.save();
                        }

                        if(action1 != null)
                            action1.invoke(blogAccountModel);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(action1 != null)
                            action1.invoke(null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Replaces the current user's stored self accounts with the entries of the "result" array.
     * Nothing is deleted or saved when there is no login info. Entries that resolveBlogAccountJson
     * cannot parse come back null and are skipped while the rest are still saved. A missing
     * "result" key throws JSONException, which is logged, so nothing changes.
     */
    public static void saveBlogAccountModelData(Context context, JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            if (jsonArray != null) {
                LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                if (loginInfo != null) {
                    MicroblogOperateApi.deleteSelfMicroblogAccount(context, loginInfo.getUserId());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        BlogAccountModel model = resolveBlogAccountJson(jsonObject1);
                        LogPrint.debug("model: " + model);
                        if (model != null) {
                            model.setIsSelf(1);
                            MicroblogOperateApi.saveMicroblogAccount(model);
                            LogPrint.debug(UITools.getLocaleTextResource(R.string.success) + "！");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Stores the comment and mention unread counts for each account in shared preferences. The key
     * is accountInstanceId and accountType joined as text, so id "abc" with type "0" becomes
     * "abc0". An empty value or the text "null" is stored as 0. Returns true after all entries are
     * stored. On a JSONException it returns false, but entries written before the bad one stay
     * saved.
     */
    public static boolean saveMicroblogNotReadData(Context context, JSONObject jsonObject) {
        SharedPrefManager spm  = SharedPrefManager.getInstance(context);
        JSONArray jsonArray;
        try {
            jsonArray = jsonObject.getJSONArray("result");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject JB = jsonArray.getJSONObject(i);
                    // org.json's getString turns a JSON null into the text "null", which is why
                    // that string is checked here along with the empty string.
                    if(JB.getString("commentMeCount")!=null && !JB.getString("commentMeCount").equals("")&& !(JB.getString("commentMeCount").equals("null")))
                        spm.setDynamicCommentNum(JB.getString("accountInstanceId") + JB.getString("accountType"), Integer.valueOf(JB.getString("commentMeCount")));
                    else
                        spm.setDynamicCommentNum(JB.getString("accountInstanceId") + JB.getString("accountType"), 0);
                    if(JB.getString("mentionMeCount") != null && !JB.getString("mentionMeCount").equals("")&& !(JB.getString("mentionMeCount").equals("null")))
                        spm.setDynamicMentionNum(JB.getString("accountInstanceId")+JB.getString("accountType"), Integer.valueOf(JB.getString("mentionMeCount")));
                    else
                        spm.setDynamicMentionNum(JB.getString("accountInstanceId")+JB.getString("accountType"), 0);
                }
                return true;
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    /**
     * Builds an account model from one JSON entry. accountName, accountInstanceId and accountType
     * are required; if any is missing, the JSONException makes the method return null. The three
     * counters default to 0 when absent, empty or "null". Example:
     * {"accountName":"a","accountInstanceId":"x","accountType":"2","funsCount":"null"} gives type
     * 2 and all counts 0. isFollow is only set when present, and the background and image default
     * to the empty string.
     */
    public static BlogAccountModel resolveBlogAccountJson(JSONObject jsonObject) {
        BlogAccountModel model = new BlogAccountModel();
        try {
            model.setAccountName(jsonObject.getString("accountName"));
            model.setAccountInstanceId(jsonObject.getString("accountInstanceId"));
            // Integer.valueOf requires accountType to be numeric text; a non-numeric value throws
            // NumberFormatException, which the JSONException catch below does not handle.
            model.setAccountType(Integer.valueOf(jsonObject.getString("accountType")));
            if(jsonObject.has("funsCount")&&(jsonObject.getString("funsCount")!=null&&!jsonObject.getString("funsCount").equals("")&&!(jsonObject.getString("funsCount").equals("null"))))
                model.setFunsCount(Integer.valueOf(jsonObject.getString("funsCount")));
            else
                model.setFunsCount(0);
            if(jsonObject.has("followCount")&&jsonObject.getString("followCount")!=null&&!jsonObject.getString("followCount").equals("")&&!(jsonObject.getString("followCount").equals("null")))
                model.setFollowCount(Integer.valueOf(jsonObject.getString("followCount")));
            else
                model.setFollowCount(0);
            if(jsonObject.has("blogCount")&&jsonObject.getString("blogCount")!=null&&!jsonObject.getString("blogCount").equals("")&&!(jsonObject.getString("blogCount").equals("null")))
                model.setBlogCount(Integer.valueOf(jsonObject.getString("blogCount")));
            else
                model.setBlogCount(0);

            if(jsonObject.has("isFollow")&&jsonObject.getString("isFollow")!=null&&!jsonObject.getString("isFollow").equals("")&&!(jsonObject.getString("isFollow").equals("null")))
                model.setIsFollow(jsonObject.getInt("isFollow"));

            model.setAccountBackground(jsonObject.has("accountBackground") ? jsonObject.getString("accountBackground") : "");
            model.setAccountImage(jsonObject.has("accountImage") ? jsonObject.getString("accountImage") : "");
            return model;
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Undoes two JSON-style escapes: a doubled backslash becomes one, and an escaped slash becomes
     * a plain slash. Doubled backslashes are handled first. Example: the text a\/b\\c becomes
     * a/b\c.
     */
    public static String StrChange(String str){
        str = str.replace("\\\\", "\\");
        str = str.replace("\\/", "/");
        return str;
    }

    /**
     * Forwards a blog, a comment or a reply as a new post. A dialog is shown on the caller's
     * thread, and the request body is built and the send subscribed on a new thread. The response
     * is observed on the main thread. On success, action receives the returned blog's toString().
     */
    public static void forward(final BaseActivity context, BlogAccountModel accountModel, final BlogModelV1 baseBlogModel, final BlogCommentV2Model commentModel, final BlogReplyModel replyModel, final String content, final Method.Action1<String> action) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.dynamic_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    JsonObject paramJsonObject = new JsonObject();
                    if (!TextUtils.isEmpty(content)) {
                        paramJsonObject.addProperty("content", content);
                    }
                    // Topic tags found in the rich text become a "topics" array, which is left out
                    // when there are none.
                    List<String> topic = RichTextInputHelper.crateInstance(context).findTopicInText(content);
                    if (topic != null && !topic.isEmpty()) {
                        JsonArray jsonArray = new JsonArray();
                        for (String str : topic) {
                            jsonArray.add(str);
                        }
                        paramJsonObject.add("topics", jsonArray);
                    }
                    List<String> atAccountIds = PatternUtil.getLinkAtIds(content);
                    if (atAccountIds != null && !atAccountIds.isEmpty()) {
                        JsonArray jsonArray = new JsonArray();
                        for (String str : atAccountIds) {
                            jsonArray.add(str);
                        }
                        paramJsonObject.add("atAccountIds", jsonArray);
                    }
                    // 转发来源依次被评论、回复覆盖
                    paramJsonObject.addProperty("forwardFrom", baseBlogModel.getBlogId());
                    if (commentModel != null) {
                        paramJsonObject.addProperty("forwardFrom", commentModel.getCommentId());
                    }
                    if (replyModel != null) {
                        paramJsonObject.addProperty("forwardFrom", replyModel.getCommentId());
                    }
                    // The new post keeps the original blog's visibility scope, defaulting to 1
                    // when there is no original blog.
                    paramJsonObject.addProperty("blogScopeType", baseBlogModel != null ? baseBlogModel.getBlogScopeType() : 1);
                    BlogServiceV1.Instance.sendUserBlog(paramJsonObject)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new DisposableObserver<DataResult2<BlogModelV1>>() {
                                @Override
                                public void onNext(DataResult2<BlogModelV1> blogModelV1DataResult2) {
                                    LogPrint.debug("");
                                    // A null result is shown as a successful forward, but action
                                    // is not called.
                                    if (blogModelV1DataResult2 == null) {
                                        progressDialog.success(UITools.getLocaleTextResource(R.string.forward_success), null);
                                        return;
                                    }
                                    if (blogModelV1DataResult2.isSuccess()) {
                                        progressDialog.success(UITools.getLocaleTextResource(R.string.forward_success), null);
                                        if (action != null) {
                                            action.invoke(blogModelV1DataResult2.getData().toString());
                                        }
                                        return;
                                    }
                                    // A failed result with a server message shows that message as
                                    // the error.
                                    if (!blogModelV1DataResult2.isSuccess() && !TextUtils.isEmpty(blogModelV1DataResult2.getMessage())) {
                                        progressDialog.error(blogModelV1DataResult2.getMessage(), null);
                                        return;
                                    }
                                    progressDialog.success(UITools.getLocaleTextResource(R.string.forward_success), null);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LogPrint.debug("");
                                    // CustomException errors are formatted through formatMessage;
                                    // any other error shows its raw message text.
                                    if (e instanceof CustomException) {
                                        progressDialog.error(CustomException.formatMessage(e, null), null);
                                    } else {
                                        progressDialog.error(e.getMessage(), null);
                                    }
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                } catch (Exception e) {
                    // Exceptions thrown while building the body happen on the worker thread, so
                    // the error dialog is posted to the UI handler, with a generic retry text as
                    // the fallback.
                    ThrowableExtension.printStackTrace(e);
                    BaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.error(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.request_failed_try_again)), null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Returns the stored self account whose accountId equals the logged-in user id. If none
     * matches, it falls back to the first stored self account.
     */
    private static BlogAccountModel getCurrAccount() {
        List<BlogAccountModel> accountModels = MicroblogOperateApi.getSelfMicroblogAccount();
        if(accountModels != null && accountModels.size() > 0) {
            String loginId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            for(int i = 0; i < accountModels.size(); i ++) {
                if(accountModels.get(i).getAccountId().equals(loginId))
                    return accountModels.get(i);
            }
        }
        return accountModels.get(0);
    }

    /**
     * Deletes a comment through the shared delete flow and passes the result and message on.
     */
    public static void deleteComment(Context context, String commentId, final Method.Action2<Boolean, String> action2){
        delete(BlogServiceV1.Instance.deleteComment(commentId), context, new Method.Action2<Boolean, String>() {
            @Override
            public void invoke(Boolean aBoolean, String s) {
                if (action2 != null) {
                    action2.invoke(aBoolean, s);
                }
            }
        });
    }

    /**
     * Deletes a blog through the shared delete flow. The caller's action runs first. On success,
     * two events follow on BlogEventBus: a JSON object carrying the deleted id under the delete
     * flags, then a string telling card headers to refresh.
     */
    public static void deleteBlog(Context context, final String blogId, final Method.Action2<Boolean, String> action2) {
        delete(BlogServiceV1.Instance.deleteBlog(blogId), context, new Method.Action2<Boolean, String>() {
            @Override
            public void invoke(Boolean aBoolean, String s) {
                if (action2 != null) {
                    action2.invoke(aBoolean, s);
                }
                if (aBoolean) {//删除成功，通过事件总线通知
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("delete_blog_event_bus_flag", 0);
                        jsonObject.put("delete_blog_id_event_bus_flag", blogId);
                        // Subscribers tell these events apart by type: the JSONObject carries the
                        // id, and the plain string only requests a header refresh.
                        BlogEventBus.getInstance().getEventBus().post(jsonObject);
                        BlogEventBus.getInstance().getEventBus().post("refresh_blog_card_head_view");
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        });
    }

    /**
     * Common delete flow for any DataResult2 observable. It shows a dialog, runs the request on
     * io, and observes on main. action2 is called only from the dialog's completion callback, with
     * true and null on success, or false and the message shown in the dialog on failure.
     */
    public static void delete(Observable observable, Context context, final Method.Action2<Boolean, String> action2) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.deleteing));
        progressDialog.setCancelable(false);
        progressDialog.show();

        observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<DataResult2>() {
                                   @Override
                                   public void onNext(DataResult2 dataResult2) {
                                       if(dataResult2.isSuccess()){
                                           progressDialog.success(UITools.getLocaleTextResource(R.string.delete_success), new Method.Action() {
                                               @Override
                                               public void invoke() {
                                                   if (action2!=null) {
                                                       action2.invoke(true, null);
                                                   }
                                               }
                                           });
                                       }else{
                                           // The server message replaces the default failure text
                                           // when it is not empty. The holder is final so the
                                           // dialog callback can read the chosen text.
                                           final AtomicReference<String> msg = new AtomicReference<>(UITools.getLocaleTextResource(R.string.delete_fail));
                                           if (!TextUtils.isEmpty(dataResult2.getMessage())) {
                                               msg.set(dataResult2.getMessage());
                                           }
                                           progressDialog.error(msg.get(), new Method.Action() {
                                               @Override
                                               public void invoke() {
                                                   if (action2!=null) {
                                                       action2.invoke(false, msg.get());
                                                   }
                                               }
                                           });
                                       }
                                   }

                                   @Override
                                   public void onError(Throwable e) {
                                       // The error text is built the same way for the dialog and
                                       // for action2, so both report the same message.
                                       progressDialog.error(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.request_failed_try_again)), new Method.Action() {
                                           @Override
                                           public void invoke() {
                                               if (action2!=null) {
                                                   action2.invoke(false, CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.request_failed_try_again)));
                                               }
                                           }
                                       });
                                   }

                                   @Override
                                   public void onComplete() {
                                       LogPrint.debug("");
                                   }
                               }
                    );
    }

    /**
     * Converts through the JSON text with the shared Gson instance, so field mapping follows
     * BlogModelV1's Gson setup.
     */
    public static BlogModelV1 parseJsonToBlog(JSONObject jsonObject) throws Exception {
        return GsonFactory.getGson().fromJson(jsonObject.toString(), BlogModelV1.class);
    }

    /**
     * 同步拉取租户下用户动态账号。
     * @param userId
     */
    public static void syncBlogAccountData(final String userId) throws Throwable {
        // Does nothing when the microblog module is compiled out.
        if(!ATCompileUtil.MICROBLOG_ENABLED){
            return;
        }
        LogPrint.error("MyTest","sync==begin==syncBlogAccountData");
        // execute() runs the Retrofit call synchronously, so this method blocks and has to be
        // called from a background thread.
        Response<DataResult<JsonArray>> response = BlogService.Instance.getContextManagedAccount().execute();
        LogPrint.error("MyTest","sync==end==syncBlogAccountData");
        //检测一下异常数据
        RetrofitResponseChecker.check(response);
        // The body is read only after the checker has passed. An unsuccessful result throws with
        // the server's message, and an empty array throws as well, so callers can tell "no
        // accounts" apart from a network failure.
        DataResult<JsonArray> dataResult = response.body();
        if (!dataResult.isS()) {
            throw new CustomException(dataResult.getM());
        }
        JsonArray jsonArray = dataResult.getR();
        if(jsonArray.size() == 0){
            throw new CustomException("blog account empty!");
        }
        JsonObject jsonObject;
        // Each Gson element is converted back into an org.json object so resolveBlogAccountJson
        // can parse it. Parsed accounts are saved as self accounts, and unparsable entries are
        // skipped.
        for (int i = 0; i < jsonArray.size(); i++) {
            jsonObject = jsonArray.get(i).getAsJsonObject();
            BlogAccountModel blogAccountModel = resolveBlogAccountJson(new JSONObject(jsonObject.toString()));
            if (blogAccountModel != null) {
                blogAccountModel.setIsSelf(1);
                MicroblogOperateApi.saveMicroblogAccount(blogAccountModel);
            }
        }
    }

    /**
     * 显示动态item长按操作
     *
     * @param context
     * @param view
     * @param blogItemAction
     * @param isSelfBlog
     * @param blogModel
     * @param action
     */
    public static void showBlogLongClickOperations(final Context context, View view, final IBlogItemAction blogItemAction, boolean isSelfBlog, final BlogModelV1 blogModel, final Method.Action2<String, Boolean> action) {
        // Builds the long-press menu for a blog item. A null blog shows nothing. The menu entries
        // are localized strings, and the click handler finds the chosen action by comparing the
        // clicked text with the same resources, so every label must stay distinct.
        if(blogModel == null)
            return;

        PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
        final CommonPopupWindow commonPopupWindow = new CommonPopupWindow(context);
        final ArrayList<String> opList = new ArrayList<>();
        // Copy is offered only when the blog has text. The favourite entries need a blog id, and
        // they switch between favourite and cancel according to isFavor.
        if (!TextUtils.isEmpty(blogModel.getContent())) {
            opList.add(UITools.getLocaleTextResource(R.string.copy_blog));
        }
        if (blogModel.isFavor() && !TextUtils.isEmpty(blogModel.getBlogId())) {
            opList.add(UITools.getLocaleTextResource(R.string.cancel_favorite));
        } else if(!TextUtils.isEmpty(blogModel.getBlogId())){
            opList.add(UITools.getLocaleTextResource(R.string.favorite_blog));
        }
        // Because && binds tighter than ||, the user's own blog always gets the delete entry, even
        // without an id or permission. Other blogs need both an id and delete permission.
        if((!TextUtils.isEmpty(blogModel.getBlogId())) && (permissionInfo!=null&&permissionInfo.isDeleteBlog()) || isSelfBlog) {
            opList.add(UITools.getLocaleTextResource(R.string.delete_blog));
        }
        if((permissionInfo!=null&&permissionInfo.isSetBlogLabel()) && !TextUtils.isEmpty(blogModel.getBlogId())){//label in permission and not local blog
            opList.add(UITools.getLocaleTextResource(R.string.set_label));
        }
        if (!TextUtils.isEmpty(blogModel.getBlogId())) {
            opList.add(UITools.getLocaleTextResource(R.string.inform));
        }
        // Share-to needs an id, delete permission, account type 0 and no source name.
        if((!TextUtils.isEmpty(blogModel.getBlogId()))&&(permissionInfo!=null&&permissionInfo.isDeleteBlog())&&blogModel.getAccountType() == 0&& TextUtils.isEmpty(blogModel.getSourceName())){
            opList.add(UITools.getLocaleTextResource(R.string.blog_share_to));
        }
        // Pin and unpin reuse the delete permission, and the entry shown follows isTop.
        if((!TextUtils.isEmpty(blogModel.getBlogId()))&&(permissionInfo!=null&&permissionInfo.isDeleteBlog())){//set blog top level
            if (blogModel.isTop()) {
                opList.add(UITools.getLocaleTextResource(R.string.cancel_the_top));
            }else{
                opList.add(UITools.getLocaleTextResource(R.string.set_blog_top_action));
            }
        }
        commonPopupWindow.showPopupWindow(view, null, opList.toArray(new String[opList.size()]), new CommonPopupWindow.PopupWindowItemClickListener() {
            @Override
            public void itemClick(int index) {
                if(view == null)
                    return;

                // The clicked index points into opList, which was passed to the popup in the same
                // order.
                String opName = opList.get(index);
                if(UITools.getLocaleTextResource(R.string.copy_blog).equals(opName)) {
                    ClipboardManagerUtil.saveToClipboardCore(context, BlogHelper.getBlogText(blogModel.getContent()));
                }
                else if(UITools.getLocaleTextResource(R.string.cancel_favorite).equals(opName)) {
                    // Cancel-favourite reports its result to action under its own label. The
                    // favourite branch below passes no callback, so action is not told about
                    // favouriting.
                    MicroblogBusiness.setBlogFavor(context, false, blogModel, true, blogItemAction, new Method.Action1<Boolean>() {
                        @Override
                        public void invoke(Boolean p) {
                            if(action != null) {
                                action.invoke(UITools.getLocaleTextResource(R.string.cancel_favorite), p);
                            }
                        }
                    });
                }
                else if(UITools.getLocaleTextResource(R.string.favorite_blog).equals(opName)) {
                    MicroblogBusiness.setBlogFavor(context, true, blogModel, true, blogItemAction, null);
                }
                else if(UITools.getLocaleTextResource(R.string.favorite_text).equals(opName)) {
                    UnityCollectionModel collectionModel = new UnityCollectionModel();
                    collectionModel.setSourceType(CommonStatic.accountTypeToTalkWithType(blogModel.getAccountType()));
                    collectionModel.setSourceId(blogModel.getAccountId());
                    collectionModel.setSourceName(blogModel.getAccountName());
                    collectionModel.setContentType(1);
                    collectionModel.setContent(BlogHelper.getBlogText(blogModel.getContent()));
                    UamApiService.addUnityCollection(collectionModel);
                }
                else if(UITools.getLocaleTextResource(R.string.inform).equals(opName)) {
                    // Opens the report screen for this blog id.
                    Intent intent = NormalFragmentActivity.makeIntent(context, BlogInformFragment.class);
                    intent.putExtra("blog_id_flag", blogModel.getBlogId());
                    context.startActivity(intent);
                }
                else if(UITools.getLocaleTextResource(R.string.delete_blog).equals(opName)) {
                    // Deleting asks for confirmation first. The dialog is dismissed on any button,
                    // and only the positive button deletes, reporting through action under the
                    // delete label.
                    new CommonDialog2.Builder(context)
                            .setTitle(UITools.getLocaleTextResource(R.string.reminder))
                            .setMessage(UITools.getLocaleTextResource(R.string.sure_to_delete_the_dynamic))
                            .setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, View v, int which) {
                                    dialog.dismiss();
                                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                        MicroblogBusiness.deleteBlog(context, blogModel.getBlogId(), new Method.Action2<Boolean, String>() {
                                            @Override
                                            public void invoke(Boolean aBoolean, String s) {
                                                if(action != null) {
                                                    action.invoke(UITools.getLocaleTextResource(R.string.delete_blog), aBoolean);
                                                }
                                            }
                                        });
                                    }
                                }
                            }).create().show();
                }
                else if(UITools.getLocaleTextResource(R.string.set_label).equals(opName)) {
                    // The label editor gets the blog id, plus the current labels when there are
                    // any.
                    Intent intent = NormalFragmentActivity.makeIntent(context,SettingBlogLabelFragment.class);
                    intent.putExtra("blog_id_flag", blogModel.getBlogId());
                    if(blogModel.getLabelList()!=null && blogModel.getLabelList().size()>0) {
                        intent.putParcelableArrayListExtra("blog_labels_flag", blogModel.getLabelList());

                    }
                    context.startActivity(intent);
                }
                else if(UITools.getLocaleTextResource(R.string.blog_share_to).equals(opName)){
                    // Opens the visibility editor with the blog's current scope and tells it to
                    // load the current settings from the server.
                    Intent intent = NormalFragmentActivity.makeIntent(context,BlogSelectVisibleRangeFragment.class);
                    BlogSelectVisibleRangeFragment.BlogSecuritiesManagers blogSecuritiesManagers = new BlogSelectVisibleRangeFragment.BlogSecuritiesManagers();
                    blogSecuritiesManagers.setPrivateType(blogModel.getBlogScopeType());
                    blogSecuritiesManagers.setLoadRemote(true);
                    blogSecuritiesManagers.setBlogId(blogModel.getBlogId());
                    blogSecuritiesManagers.setAccountId(blogModel.getAccountId());
                    intent.putExtra("blog_securities_managers",blogSecuritiesManagers);
                    context.startActivity(intent);
                }else if(UITools.getLocaleTextResource(R.string.set_blog_top_action).equals(opName)){
                    // Opens the pin settings screen for this blog.
                    Intent intent = NormalFragmentActivity.makeIntent(context,SettingBlogTopLevelFragment.class);
                    intent.putExtra("blog_id_flag", blogModel.getBlogId());
                    context.startActivity(intent);
                }else if(UITools.getLocaleTextResource(R.string.cancel_the_top).equals(opName)){
                    // Unpinning calls the service directly and reports the result under the
                    // cancel-the-top label.
                    BlogServiceV1Business.deleteBlogTop( context, blogModel.getBlogId(), new Method.Action1<Boolean>() {
                        @Override
                        public void invoke(Boolean aBoolean) {
                            if(action != null) {
                                action.invoke(UITools.getLocaleTextResource(R.string.cancel_the_top), aBoolean);
                            }
                        }
                    });
                }
            }
        });
    }

    //收藏动态或取消收藏
    public static void setBlogFavor(final Context context, final boolean isFavor, final BlogModelV1 blogModel, boolean showProgressDialog, final IBlogItemAction blogItemAction, final Method.Action1<Boolean> action1) {
        // With no network, a toast is shown and the method returns without calling action1.
        if (!NetworkUtil.checkNetwork(context)) {
            Toast.makeText(BaseApplication.Instance, UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry), Toast.LENGTH_SHORT).show();
            return;
        }
        // A one-element array lets the callbacks below reach the dialog. It stays null when no
        // dialog was requested or context is null, and every dialog call checks for that.
        final ProgressDialog[] mProgressDialog = {null};
        if(showProgressDialog && context != null) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            String msg;
            if(isFavor){
                msg = UITools.getLocaleTextResource(R.string.to_favorite_blog);
            }else{
                msg = UITools.getLocaleTextResource(R.string.to_cancel_the_blog);
            }
            progressDialog.setMessage(msg);
            progressDialog.show();
            mProgressDialog[0] = progressDialog;
        }
        // A timeout shows the network-problem text. Other errors show a formatted message,
        // defaulting to the collect-fail or cancel-fail text for the current direction. action1
        // always receives false.
        final Method.Action1<Throwable> onErrorAction = new Method.Action1<Throwable>() {
            @Override
            public void invoke(Throwable e) {
                if(e instanceof TimeoutException) {
                    if(mProgressDialog[0] != null)
                        mProgressDialog[0].error(UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry), null);
                }
                else {
                    if(mProgressDialog[0] != null) {
                        String errorMsg = CustomException.formatMessage(e, UITools.getLocaleTextResource(isFavor?R.string.collect_fail:R.string.cancel_fail));
                        mProgressDialog[0].error(errorMsg, null);
                    }
                }

                if(action1 != null)
                    action1.invoke(false);
            }
        };

        final Method.Action1<DataResult2<Object>> onNextAction = new Method.Action1<DataResult2<Object>>() {
            @Override
            public void invoke(DataResult2<Object> o) {
                LogPrint.debug("setBlogFavor", "o:" + o);
                if(o == null && mProgressDialog[0] != null) {
                    mProgressDialog[0].error(UITools.getLocaleTextResource(isFavor?R.string.collect_fail:R.string.cancel_fail), null);
                    if(action1 != null)
                        action1.invoke(false);
                    return;
                }
                if(o == null && mProgressDialog[0] != null) {
                    mProgressDialog[0].error(UITools.getLocaleTextResource(isFavor?R.string.collect_fail:R.string.cancel_fail), null);
                    if(action1 != null)
                        action1.invoke(false);
                    return;
                }
                // A successful response shows only the default success text, since the message is
                // cleared first.
                boolean isSuccess = o.isSuccess();
                String responseMsg = o.getMessage();
                if(isSuccess) {
                    // 成功时只显示默认提示
                    responseMsg = null;
                    if(mProgressDialog[0] != null)
                        mProgressDialog[0].success(TextUtils.isEmpty(responseMsg)?UITools.getLocaleTextResource(isFavor? R.string.favorite_success: R.string.canceled_success):responseMsg, null);
                    // On success, the blog model is updated in place and the item listener's
                    // onFavorBlog is fired, so the list can redraw the favourite state; then
                    // action1 gets true.
                    blogModel.setFavor(isFavor);
                    blogItemAction.getOnBlogItemListener().onFavorBlog();
                    if(action1 != null)
                        action1.invoke(true);
                }
                else {
                    // On failure, the server message is preferred over the default failure text.
                    if(mProgressDialog[0] != null)
                        mProgressDialog[0].error(TextUtils.isEmpty(responseMsg) ? UITools.getLocaleTextResource(isFavor?R.string.collect_fail:R.string.cancel_fail) : responseMsg, null);
                    if(action1 != null)
                        action1.invoke(false);
                }
            }
        };

        // Favouriting creates a collection entry of content type 8 whose item id and content are
        // both the blog id; the blog text is the keyword. The cast requires the model's collection
        // content to be a BlogCollectionContent once the type is 8.
        if(isFavor){
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setItemId(blogModel.getBlogId());
            collectionModel.setSourceType(CommonStatic.accountTypeToTalkWithType(blogModel.getAccountType()));
            collectionModel.setSourceId(blogModel.getAccountId());
            collectionModel.setSourceName(blogModel.getAccountName());
            collectionModel.setSourceDisplayName(blogModel.getAccountName());
            collectionModel.setContentType(8);
            collectionModel.setContent(blogModel.getBlogId());
            collectionModel.setKeyword(blogModel.getContent());
            ((BlogCollectionContent)collectionModel.getCollectionContent()).setRawBlogContent(blogModel.getContent());
            UamApiService.addUnityCollection(collectionModel, new EmptyNextAction<DataResult2<Object>>() {
                @Override
                public void accept(DataResult2<Object> objectDataResult2) throws Exception {
                    onNextAction.invoke(objectDataResult2);
                }
            }, new EmptyThrowableAction<Throwable>(){
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onErrorAction.invoke(throwable);
                }
            });
        }else {
            // Unfavouriting removes the collection entry by blog id. Both branches send their
            // results through the shared onNext and onError actions.
            UamApiService.deleteUnityCollection(blogModel.getBlogId(), new EmptyNextAction<DataResult2<Object>>() {
                @Override
                public void accept(DataResult2<Object> objectDataResult2) throws Exception {
                    onNextAction.invoke(objectDataResult2);
                }
            }, new EmptyThrowableAction<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onErrorAction.invoke(throwable);
                }
            });
        }
    }

    //动态列表的显示类型
    public static class DisplayTypeV1 {
        // 所有
        public static DisplayTypeV1 ALL = new DisplayTypeV1("ALL", "", "getBrowsingBlogs","BrowsingBlogs",3);
        // 关注
        public static DisplayTypeV1 ATTENTION = new DisplayTypeV1("ATTENTION", "", "getMyVisibleBlogs","MyVisibleBlogs",0);
        // 组织
        public static DisplayTypeV1 ORG = new DisplayTypeV1("ORG", "", "getOrgBlogs","OrgBlogs", 0);
        // 社交
        public static DisplayTypeV1 SOCIAL = new DisplayTypeV1("SOCIAL", "", "getSocialBlogs", "SocialBlogs",0);
        // 项目
        public static DisplayTypeV1 PROJECT = new DisplayTypeV1("PROJECT", "", "getProjectBlogs","ProjectBlogs", 0);
        // 人物
        public static DisplayTypeV1 TA = new DisplayTypeV1("TA", "", "getTaProfileBlogs","TaProfileBlogs",0);
        // 我的主页
        public static DisplayTypeV1 MINE = new DisplayTypeV1("MINE", "", "getMyProfileBlogs","MyProfileBlogs",0);
        // 小组
        public static DisplayTypeV1 GROUP = new DisplayTypeV1("GROUP", "", "getGroupInternalBlogs", "GroupInternalBlogs",0);
        //话题(话题列表)
        public static DisplayTypeV1 TOPIC_LIST = new DisplayTypeV1("TOPIC_LISR", "", "getTopicList", "TopicList",0);
        //话题
        public static DisplayTypeV1 TOPIC = new DisplayTypeV1("TOPIC","", "getTopicBlogs","TopicBlogs",0);
        // 收藏
        public static DisplayTypeV1 FAVOR = new DisplayTypeV1("FAVOR", "", "getFavorBlog", "FavorBlogs",0);
        // 搜索
        public static DisplayTypeV1 GLOBAL_SEARCH = new DisplayTypeV1("GLOBAL_SEARCH", "", "getGlobalSearch", "GlobalSearch",0);
        // 详情
        public static DisplayTypeV1 BLOG_LIST_DETAIL = new DisplayTypeV1("BLOG_LIST_DETAIL","",  "blog_list_detail", "blog_list_detail",0);

        /**
         * Registry searched by getTypeByKey. It holds 11 of the 13 constants; TOPIC_LIST and
         * BLOG_LIST_DETAIL are not in it, so their data keys never resolve through that lookup.
         */
        protected static ArrayList<DisplayTypeV1> displayTypes = new ArrayList<>();
        static {
            displayTypes.add(ALL);
            displayTypes.add(ATTENTION);
            displayTypes.add(MINE);
            displayTypes.add(SOCIAL);
            displayTypes.add(PROJECT);
            displayTypes.add(TA);
            displayTypes.add(GROUP);
            displayTypes.add(TOPIC);
            displayTypes.add(FAVOR);
            displayTypes.add(GLOBAL_SEARCH);
            displayTypes.add(ORG);
        }
        /**
         * getObservable routes requests by matching this value against fixed strings.
         */
        private String name;
        private String text;
        // navigation id
        private String labelId;
        /**
         * Tab navigation type. ALL uses 3, every other constant uses 0, and label tabs take the
         * value from their DBlogLabelModel. equals and hashCode ignore it.
         */
        private int naviType;
        // api
        private Observable observable;
        // 区分是在啥接口拉去数据
        private String dataKey;

        /**
         * The argument order differs from the field order: labelText goes into text, the third
         * argument is dataKey and the fourth is labelId. Example: ALL gets text "", dataKey
         * "getBrowsingBlogs", labelId "BrowsingBlogs" and naviType 3.
         */
        public DisplayTypeV1(String name, String labelText, String dataKey, String labelId, int naviType) {
            super();
            this.name = name;
            this.text = labelText;
            this.labelId = labelId;
            this.dataKey = dataKey;
            this.naviType = naviType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getLabelId() {
            return labelId;
        }

        public void setLabelId(String labelId) {
            this.labelId = labelId;
        }

        public int getNaviType() {
            return naviType;
        }

        public void setNaviType(int naviType) {
            this.naviType = naviType;
        }

        /**
         * Label tabs, meaning the DBlogLabelModel data key with a non-empty labelId, load the
         * navigation list. Their labelId is written into the caller's queries map as navigationId.
         * Other types are chosen by name, and a name that matches no branch returns the observable
         * stored through setObservable. Example: TOPIC_LIST's name is "TOPIC_LISR", which matches
         * no branch, so it falls through to the stored observable.
         */
        public Observable getObservable(Map<String, Object> queries) {
            if (DBlogLabelModel.getDataKey().equals(dataKey) && !TextUtils.isEmpty(labelId)) {
                if (queries != null) {
                    queries.put("navigationId", labelId);
                }
                return BlogServiceV1.Instance.getNavigationBlogList(queries);
            }
            if ("ALL".equals(name)) {
                return BlogServiceV1.Instance.getAllBlogList(queries);
            } else if ("ATTENTION".equals(name)) {
                return BlogServiceV1.Instance.getAttentionBlogList(queries);
            } else if ("ORG".equals(name)) {
                return BlogServiceV1.Instance.getOrgBlogList(queries);
            } else if ("SOCIAL".equals(name)) {
                return BlogServiceV1.Instance.getShareBlogList(queries);
            } else if ("PROJECT".equals(name)) {
                return BlogServiceV1.Instance.getProjectBlogList(queries);
            } else if ("TA".equals(name)) {
                return BlogServiceV1.Instance.getProfileBlogList(queries);
            } else if ("MINE".equals(name)) {
                return BlogServiceV1.Instance.getMyProfileBlogList(queries);
            } else if ("GROUP".equals(name)) {
                return BlogServiceV1.Instance.getGroupBlogList(queries);
            } else if ("TOPIC".equals(name)) {
                return BlogServiceV1.Instance.getTopicBlogList(queries);
            } else if ("FAVOR".equals(name)) {
                return BlogServiceV1.Instance.getFavorBlogList(queries);
            } else if ("GLOBAL_SEARCH".equals(name)) {
                return BlogServiceV1.Instance.getSearchBlogList(queries);
            } else if (BLOG_LIST_DETAIL.getName().equals(name)) {
                return BlogServiceV1.Instance.getBlogListDetail(queries);
            }
            return observable;
        }

        public void setObservable(Observable observable) {
            this.observable = observable;
        }

        public String getDataKey() {
            return dataKey;
        }

        public void setDataKey(String dataKey) {
            this.dataKey = dataKey;
        }

        /**
         * Resolves a tab to a display type. An empty key or the label data key builds a new label
         * type from the tab's text, labelId and model naviType, or returns null when the tab has
         * no model. Any other key is matched against the dataKey of each registered type; with no
         * match, it returns null. Example: the key "getFavorBlog" returns FAVOR.
         */
        public static DisplayTypeV1 getTypeByKey(BlogTabView.TabItemModel currItemModel) {
            if (TextUtils.isEmpty(currItemModel.getKey()) || DBlogLabelModel.getDataKey().equals(currItemModel.getKey())) {
                DBlogLabelModel labelModel = currItemModel.getModel();
                if (labelModel == null) {
                    return null;
                }
                return new DisplayTypeV1(currItemModel.getText(), currItemModel.getText(), DBlogLabelModel.getDataKey(), currItemModel.getLabelId(), labelModel.getNaviType());
            } else {
                String dataKey = currItemModel.getKey();
                for (DisplayTypeV1 type : displayTypes) {
                    String tempDataKey = type.getDataKey();
                    if (dataKey.equals(tempDataKey)) {
                        return type;
                    }
                }
                return null;
            }
        }

        /**
         * Two types are equal when name, text, labelId, stored observable and dataKey all match,
         * so label types rebuilt from the same tab compare equal; naviType does not take part.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DisplayTypeV1 that = (DisplayTypeV1) o;

            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (text != null ? !text.equals(that.text) : that.text != null) return false;
            if (labelId != null ? !labelId.equals(that.labelId) : that.labelId != null) return false;
            if (observable != null ? !observable.equals(that.observable) : that.observable != null)
                return false;
            return dataKey != null ? dataKey.equals(that.dataKey) : that.dataKey == null;

        }

        /**
         * Hashes the same five fields as equals with the usual 31 multiplier, so equal instances
         * get equal hash codes.
         */
        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (text != null ? text.hashCode() : 0);
            result = 31 * result + (labelId != null ? labelId.hashCode() : 0);
            result = 31 * result + (observable != null ? observable.hashCode() : 0);
            result = 31 * result + (dataKey != null ? dataKey.hashCode() : 0);
            return result;
        }
    }
}
