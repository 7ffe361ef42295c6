/*
 * Implements IMicroblogApi with empty bodies, so the app's blog, topic and follow calls can be
 * made and have no effect. Every factory for an Intent, fragment, view, JSON object, text or
 * message returns null, and every boolean check or sync returns false. Callbacks passed in are
 * never invoked, and no field or state is kept between calls.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.View;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.Method;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IMicroblogApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyMicroblogApi extends EmptyApi implements IMicroblogApi {

    /**
     * The callback is never called, so code waiting on it for the account model gets no answer,
     * and no loading dialog is shown.
     */
    @Override
    public void getBlogAccountModel(String oaId, boolean needUpdate, boolean canShowLoadingDialog, final Method.Action1<BlogAccountModel> callback) {
    }

    @Override
    public ABlogListFragment createBlogListFragment(String blogListType, String oaId, String listSource, HashMap<String, String> dataParamMap, BlogListFragmentListener listener) {
        // No fragment is built and the listener is not registered; the caller receives null.
        return null;
    }

    @Override
    public void goBlogAboutMeActivity(Context context, BlogAccountModel blogAccountModel, String oaId, String title) {
    }

    @Override
    public void goBlogTopicListActivity(Context context, String topicName) {
    }

    @Override
    public IBlogItemView createBlogItemView(Context context) {
        // Returns null rather than an item view.
        return null;
    }

    @Override
    public void goMicroblogProjectTopicListActivity(Context context, String dprt, int queryType) {
    }

    /**
     * The JSON data is not read or saved.
     */
    @Override
    public void saveBlogAccountModelData(Context context, JSONObject jsonObject) {
    }

    @Override
    public boolean isAttention(String accountId) {
        // Returns false for any accountId, null included.
        return false;
    }

    /**
     * No follow request is made and the callback is never called.
     */
    @Override
    public void attentAccount(Context context, String accountId, Method.Action1 callback) {
    }

    @Override
    public void doAttention(boolean isAttention, String accountId, int flag, boolean showDialog) {
    }

    @Override
    public void goMicroblogEditActivity(Context context, String blogId) {
    }

    @Override
    public void goMicroblogMyDraftsActivity(Context context) {
    }

    @Override
    public boolean blogCanForward(BlogModelV1 blogModel, int hasAbility) {
        // Returns false whatever hasAbility holds.
        return false;
    }

    @Override
    public boolean cancelAttention(String accountId, int flag) {
        // Returns false, and nothing is changed for the account.
        return false;
    }

    @Override
    public void goMicroblogCardActivity(Context context, String accountName, String accountId, int accountType) {
    }

    @Override
    public void startBlogDetail(Context context, String blogId) {
    }

    @Override
    public void startTweetActivity(Context context, BlogAccountModel blogAccountModel) {
    }

    /**
     * Returns null rather than the content passed in, so a blog text given here does not come back
     * formatted or plain.
     */
    @Override
    public SpannableStringBuilder transformBlogContent(Context context, String content) {
        return null;
    }

    @Override
    public void goMicroblogFansActivity(Context context) {
    }

    @Override
    public void goMicroblogAttentionActivity(Context context) {
    }

    @Override
    public void setMentionMeBlogIsRead(String mentionCount) {
    }

    @Override
    public void setCommentMeBlogIsRead(String mentionCount) {
    }

    @Override
    public boolean saveMicroblogNotReadData(Context context, JSONObject jsonObject) {
        // Both unread-count calls here and below return false without storing or syncing anything.
        return false;
    }

    @Override
    public boolean syncSelfNotReadCount(Context context) {
        return false;
    }

    @Override
    public void tweetMicroblog(Activity act) {
    }

    /**
     * Nothing is posted; the content and filePath are not read.
     */
    @Override
    public void shareToWb(Activity act, String content, String filePath) {
    }

    @Override
    public void tweetGroupMicroblog(Activity act, String selsectGroupCode, String text) {
    }

    @Override
    public void tweetDprtMicroblog(Activity act, String majorCode, String context) {
    }

    @Override
    public JSONObject getSelfNotReadCount() {
        // Returns null, not an empty JSONObject.
        return null;
    }

    @Override
    public void startMicroblogCardActivity(Activity mActivity, String oaid, BlogAccountModel microblogAccount, int requestCode) {
    }

    /**
     * The url, thumbnail and data lists are not read, so index is never checked against them.
     */
    @Override
    public void startMicroblogPictureActivity(Activity context, View srcView, int index, ArrayList<String> urls, ArrayList<String> thumbUrls, ArrayList<String> data, boolean readOnly) {
    }

    @Override
    public Intent getBlogDetailIntent(final Context context) {
        // Each Intent getter in this class returns null rather than an Intent for the given
        // context.
        return null;
    }

    @Override
    public Intent getBlogCommentDetailIntent(final Context context) {
        return null;
    }

    @Override
    public void startGroupBlogListActivity(Context context, DGroupModel groupModel) {
    }

    @Override
    public void startGroupBlogListActivity(Context context, String title,String blogType,String dataSource,String objectNo,HashMap<String, String> blogListExtraParam) {
    }

    @Override
    public void startBlogMainActivity(Context context) {
    }

    @Override
    public void startBlogSquare(Context context) {
    }

    @Override
    public void startBlogListDetail(Context context, String blogId) {
    }

    /**
     * This five-argument overload opens nothing either, whether isLocal is true or false.
     */
    @Override
    public void startBlogDetail(Context context, String blogId, String blogAccountId, String objectNo, boolean isLocal) {
    }

    @Override
    public Intent getBlogMainActivityIntent(final Context context) {
        return null;
    }

    @Override
    public Intent getTweetActivityIntent(final Context context) {
        return null;
    }

    @Override
    public Intent getFavorBlogMainActivityIntent(final Context context) {
        return null;
    }

    @Override
    public void startBlogAboutMeActivity(Activity context, BlogAccountModel account, String title,String topicName) {
    }

    /**
     * No labels are synced, on a first sync or after an upgrade.
     */
    @Override
    public void syncBlogLabels(boolean isFistSync) {
    }

    @Override
    public void syncBlogLabelsAfterupgrade() {
    }

    /**
     * Declares Throwable but returns normally without syncing.
     */
    @Override
    public void syncBlogAccountData(String oaId) throws Throwable {
    }

    @Override
    public void startBlogListActivity(Context context, String title,String blogType, String listTypr,String objectNo,HashMap<String, String> blogListExtraParam) {
    }

    @Override
    public void checkHasNewBlog() {
    }

    @Override
    public void startSharedToWbActivity(Context context, String content) {
    }

    @Override
    public void goProjectDetailActivity(Context context, String projectId) {
    }

    @Override
    public DMessageModel createShareBlogToChatMsg(Activity act, BlogModelV1 blogModel, String talkWithCompany, String talkWithId, String talkWithName, int talkWithType, int msgType) {
        // No chat message model is built for any talkWithType or msgType; the caller receives
        // null.
        return null;
    }

    /**
     * Nothing is shared and the blog model is not read.
     */
    @Override
    public void shareBlogToChat(Activity act, BlogModelV1 blogModel) {
    }
}
