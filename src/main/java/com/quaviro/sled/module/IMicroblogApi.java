/*
 * Microblog contract covering account lookup and follow state, blog list fragments and item views,
 * tweeting and sharing, unread counts, and Intents and launchers for the blog screens. List
 * screens are built as ABlogListFragment subclasses that hold a BlogListFragmentListener for
 * first-page and later loads. Single items are built as IBlogItemView instances.
 */
package com.quaviro.sled.module;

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

public interface IMicroblogApi {

    interface BlogListFragmentListener {
        /**
         * 加载第一页数据
         */
        void onLoadFirstData();
        void onLoadMoreData();
    }

    /**
     * Abstract base returned by createBlogListFragment. listener stays null until
     * setBlogListFragmentListener runs, so subclasses must check it before use.
     */
    public abstract class ABlogListFragment extends Fragment {
        protected BlogListFragmentListener listener;
        public void setBlogListFragmentListener(BlogListFragmentListener listener){ //设置监听器
            this.listener = listener;
        }
        public abstract void loadData();
        public abstract void setting(String title, String text) ;
    }

    /**
     * The result arrives through callback instead of a return value, with needUpdate and
     * canShowLoadingDialog passed as flags.
     */
    void getBlogAccountModel(String oaId, boolean needUpdate, boolean canShowLoadingDialog, final Method.Action1<BlogAccountModel> callback);

    /**
     * Returns an ABlogListFragment configured from the list type, account, source, extra data map
     * and listener.
     */
    ABlogListFragment createBlogListFragment(String blogListType, String oaId, String listSource, HashMap<String, String> dataParamMap, BlogListFragmentListener listener);

    void goBlogAboutMeActivity(Context context, BlogAccountModel blogAccountModel, String oaId, String title);

    void goBlogTopicListActivity(Context context, String topicName);

    IBlogItemView createBlogItemView(Context context);

    /*微博话题列表界面*/
    void goMicroblogProjectTopicListActivity(Context context, String dprt, int queryType);

    void saveBlogAccountModelData(Context context, JSONObject jsonObject);

    boolean isAttention(String accountId);

    /**
     * callback is a raw Method.Action1, so its argument type is unchecked.
     */
    void attentAccount(Context context, String accountId, Method.Action1 callback);

    /**
     * doAttention returns nothing and takes a showDialog flag, while cancelAttention returns a
     * boolean; both take the account id with an int flag.
     */
    void doAttention(boolean isAttention, String accountId, int flag, boolean showDialog);

    void goMicroblogEditActivity(Context context, String blogId);

    void goMicroblogMyDraftsActivity(Context context);

    /**
     * hasAbility is an int passed with the blog, and the method returns a boolean.
     */
    boolean blogCanForward(BlogModelV1 blogModel, int hasAbility);

    public boolean cancelAttention(String accountId, int flag) ;

    public void goMicroblogCardActivity(Context context, String accountName, String accountId, int accountType) ;

    public void startBlogDetail(Context context, String blogId);


    void startTweetActivity(Context context, BlogAccountModel blogAccountModel);

    SpannableStringBuilder transformBlogContent(Context context, String content);

    void goMicroblogFansActivity(Context context);

    public void goMicroblogAttentionActivity(Context context);


    /**
     * Both read-marking methods take the count as a String.
     */
    void setMentionMeBlogIsRead(String mentionCount);

    void setCommentMeBlogIsRead(String mentionCount);

    /**
     * Unread counts are saved from a JSONObject, synced with a boolean result, and read back as a
     * JSONObject through getSelfNotReadCount.
     */
    boolean saveMicroblogNotReadData(Context context, JSONObject jsonObject);

    boolean syncSelfNotReadCount(Context context);

    public void tweetMicroblog(Activity act);

    public void shareToWb(Activity act, String content, String filePath);

    public void tweetGroupMicroblog(Activity act,  String selsectGroupCode, String text) ;

    public void tweetDprtMicroblog(Activity act,  String majorCode, String context);

    public JSONObject getSelfNotReadCount();

    public void startMicroblogCardActivity(Activity mActivity, String oaid, BlogAccountModel microblogAccount, int requestCode);

    public void startMicroblogPictureActivity(Activity context, View srcView, int index, ArrayList<String> urls, ArrayList<String> thumbUrls, ArrayList<String> data, boolean readOnly) ;

    /**
     * These getters build Intents for the caller to start.
     */
    public Intent getBlogDetailIntent(final Context context);

    public Intent getBlogCommentDetailIntent(final Context context);

    public void startGroupBlogListActivity(Context context, DGroupModel groupModel) ;

    /**
     * The long overload takes a title, blog type, data source, object number and an extra
     * parameter map instead of a DGroupModel.
     */
    public void startGroupBlogListActivity(Context context, String title,String blogType,String dataSource,String objectNo,HashMap<String, String> blogListExtraParam) ;

    public void startBlogMainActivity(Context context) ;
    public void startBlogSquare(Context context) ;

    public void startBlogListDetail(Context context, String blogId) ;

    public void startBlogDetail(Context context, String blogId, String blogAccountId, String objectNo, boolean isLocal) ;

    public Intent getBlogMainActivityIntent(final Context context) ;
    public Intent getTweetActivityIntent(final Context context) ;

    public Intent getFavorBlogMainActivityIntent(final Context context) ;

    public void startBlogAboutMeActivity(Activity context, BlogAccountModel account, String title,String topicName) ;

    public void syncBlogLabels(boolean isFistSync);

    public void syncBlogLabelsAfterupgrade();
    /**
     * The only method here that declares Throwable.
     */
    public void syncBlogAccountData(String oaId)throws Throwable;

    public void startBlogListActivity(Context context, String title,String blogType, String listTypr,String objectNo,HashMap<String, String> blogListExtraParam);

    public void checkHasNewBlog();

    public void startSharedToWbActivity(Context context, String content);

    public void goProjectDetailActivity(Context context, String projectId);

    /**
     * Builds and returns a DMessageModel for the given chat target and msgType, while
     * shareBlogToChat takes only the activity and the blog.
     */
    public DMessageModel createShareBlogToChatMsg(Activity act, BlogModelV1 blogModel, String talkWithCompany, String talkWithId, String talkWithName, int talkWithType, int msgType);
    public void shareBlogToChat(Activity act, BlogModelV1 blogModel);
}
