/*
 * Builds the intents for the blog screens and starts them. Most screens are a fragment class
 * hosted by NormalFragmentActivity, with their parameters in extras, and start() adds
 * FLAG_ACTIVITY_NEW_TASK for non-Activity callers. List pages share blogListIntent(), which packs
 * the list's data key and a query map of at most one entry. Account, attention and unread-count
 * calls pass straight to MicroblogBusiness. The project detail loads on its own thread and posts
 * its start back to the main looper, while the label sync blocks the calling thread.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.link.business.SquareData;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.BlogFromSharedActivityNormal;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.BlogCardFragment;
import com.quaviro.sled.fragment.BlogCommentDetailedFragment;
import com.quaviro.sled.fragment.BlogDetailed2Fragment;
import com.quaviro.sled.fragment.BlogMainFragment;
import com.quaviro.sled.fragment.BlogMessageFragment;
import com.quaviro.sled.fragment.MicroblogProjectTopicListFragment;
import com.quaviro.sled.fragment.ProjectDetailMembersFragment;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ShareMessageContent;
import com.quaviro.sled.module.empty.EmptyMicroblogApi;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.utils.ShareToChatUtil;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.Method;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.tweet.MicroblogEditActivity;
import com.quaviro.tweet.SharedToWbActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Microblog API installed by MicroblogModule. It opens the blog screens of the tree: blog homepage
 * (BlogMainFragment, also for one list: a group's, a topic's, the favourites), blog detail
 * (BlogDetailed2Fragment), comment detail (BlogCommentDetailedFragment), the editor
 * (MicroblogEditActivity), the share-to-blog screen (SharedToWbActivity), the account card
 * (BlogCardFragment), the square's topics (MicroblogProjectTopicListFragment) and a project's
 * members (ProjectDetailMembersFragment). The screens that are not in the tree (fans, drafts...)
 * keep the do-nothing behaviour of EmptyMicroblogApi.
 */
public class MicroblogApi extends EmptyMicroblogApi {

    /**
     * Returning true overrides the false of EmptyApi, so callers treat the module as installed.
     */
    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "Microblog";
    }

    @Override
    public IBlogItemView createBlogItemView(Context context) {
        return new BlogItemView(context);
    }

    @Override
    public Intent getBlogDetailIntent(Context context) {
        // The intent carries no blog id; the start methods below add it under INTENT_BLOG_ID.
        return NormalFragmentActivity.makeIntent(context, BlogDetailed2Fragment.class);
    }

    @Override
    public Intent getBlogCommentDetailIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, BlogCommentDetailedFragment.class);
    }

    @Override
    public void startBlogDetail(Context context, String blogId) {
        Intent intent = getBlogDetailIntent(context);
        intent.putExtra(BlogDetailed2Fragment.INTENT_BLOG_ID, blogId);
        start(context, intent);
    }

    @Override
    public void startBlogDetail(Context context, String blogId, String blogAccountId, String objectNo, boolean isLocal) {
        Intent intent = getBlogDetailIntent(context);
        intent.putExtra(BlogDetailed2Fragment.INTENT_BLOG_ID, blogId);
        // These keys are plain strings, so renaming one changes the extra the detail screen
        // receives.
        intent.putExtra("blogAccountId", blogAccountId);
        intent.putExtra("objectNo", objectNo);
        intent.putExtra("isLocal", isLocal);
        start(context, intent);
    }

    @Override
    public void startBlogListDetail(Context context, String blogId) {
        // A blog opened from a list gets the same detail screen as a single blog, with only its
        // id.
        startBlogDetail(context, blogId);
    }

    @Override
    public Intent getBlogMainActivityIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, BlogMainFragment.class);
    }

    @Override
    public void startBlogMainActivity(Context context) {
        start(context, getBlogMainActivityIntent(context));
    }

    /** A blog page showing one list: the list's data key, queried with key=value when key is not null. */
    protected static Intent blogListIntent(Context context, Class<? extends BlogMainFragment> page, String title, MicroblogBusiness.DisplayTypeV1 type, String key, String value) {
        Intent intent = NormalFragmentActivity.makeIntent(context, page);
        // An empty or null title is left out rather than stored as an extra.
        if (!TextUtils.isEmpty(title))
            intent.putExtra("title", title);
        // type must not be null, because its data key is read here.
        intent.putExtra("blogType", type.getDataKey());
        HashMap<String, String> params = new HashMap<String, String>();
        // The map is always put, and it stays empty when key is null. For example, a topic "news"
        // gives {"topic":"news"}, and the favourites get an empty map. HashMap is Serializable, so
        // it travels as one extra.
        if (key != null)
            params.put(key, value);
        intent.putExtra("blogListExtraParam", params);
        return intent;
    }

    @Override
    public Intent getFavorBlogMainActivityIntent(Context context) {
        // No key is given, so the favourites page gets an empty query map and only the FAVOR data
        // key.
        return blogListIntent(context, BlogMainFragment.class, context.getString(com.quaviro.sled.microblog.R.string.blog_tab_favor), MicroblogBusiness.DisplayTypeV1.FAVOR, null, null);
    }

    @Override
    public void goBlogTopicListActivity(Context context, String topicName) {
        // The title wraps the name in '#', so "news" shows as "#news#", while the query uses the
        // bare name.
        start(context, blogListIntent(context, BlogMainFragment.class, "#" + topicName + "#", MicroblogBusiness.DisplayTypeV1.TOPIC, "topic", topicName));
    }

    @Override
    public void startGroupBlogListActivity(Context context, DGroupModel groupModel) {
        // groupModel must not be null, as its name and id are read directly.
        start(context, blogListIntent(context, BlogMainFragment.class, groupModel.getName(), MicroblogBusiness.DisplayTypeV1.GROUP, "groupId", groupModel.getGroupId()));
    }

    /** The card of an account (user, group or service: accountType) with its posts. */
    @Override
    public void goMicroblogCardActivity(Context context, String accountName, String accountId, int accountType) {
        // accountId goes into the query map and also, below, as its own extra. accountType is not
        // put into the intent.
        Intent intent = blogListIntent(context, BlogCardFragment.class, accountName, MicroblogBusiness.DisplayTypeV1.TA, "accountId", accountId);
        intent.putExtra("accountId", accountId);
        start(context, intent);
    }

    /** The square's hot topics; the topic chosen there opens with its posts. */
    @Override
    public void startBlogSquare(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, MicroblogProjectTopicListFragment.class);
        // The list type and the page name (pname) select the square's topic list.
        intent.putExtra("type", SquareData.LIST_TYPE_TOPIC);
        intent.putExtra("pname", context.getString(com.quaviro.sled.microblog.R.string.blog_square));
        // Only a BaseActivity offers the result callback below. Any other context just opens the
        // list, with no follow-up on the chosen topic.
        if (!(context instanceof BaseActivity)) {
            start(context, intent);
            return;
        }
        final BaseActivity activity = (BaseActivity) context;
        // ActivityResultAction is an inner class of BaseActivity, so it is created on the activity
        // instance with activity.new.
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // Only an OK result with data opens the topic; a cancel or a missing intent does
                // nothing. The topic's posts open from the same activity.
                if (resultCode == Activity.RESULT_OK && data != null)
                    goBlogTopicListActivity(activity, data.getStringExtra("topic"));
            }
        });
    }

    /** The project's detail: its members (ProjectDetailMembersFragment), once loaded from the server. */
    @Override
    public void goProjectDetailActivity(final Context context, final String projectId) {
        // The detail load runs on a new thread so the caller's thread is not blocked.
        new Thread() {
            @Override
            public void run() {
                BlogProjectTopicModel detail = SquareData.detailsData(projectId);
                // When the load gives null, nothing opens and the user gets no message.
                if (detail == null)
                    return;
                final Intent intent = NormalFragmentActivity.makeIntent(context, ProjectDetailMembersFragment.class);
                // The key "prjectId" is kept exactly as written; any other spelling is a different
                // extra.
                intent.putExtra("prjectId", projectId);
                // The current user's id comes from the auth API, so getLoginInfo() must not return
                // null here.
                intent.putExtra("accountId", ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                intent.putExtra("detailsData", detail);
                // The start is posted to the main looper because this code runs on the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MicroblogApi.start(context, intent);
                    }
                });
            }
        }.start();
    }

    @Override
    public Intent getTweetActivityIntent(Context context) {
        return new Intent(context, MicroblogEditActivity.class);
    }

    /** The editor, writing as the given blog account (null: the user's own accounts). */
    @Override
    public void startTweetActivity(Context context, BlogAccountModel blogAccountModel) {
        Intent intent = getTweetActivityIntent(context);
        // With a null account, the "account" extra is absent rather than null.
        if (blogAccountModel != null)
            intent.putExtra("account", blogAccountModel);
        start(context, intent);
    }

    @Override
    public void tweetMicroblog(Activity act) {
        // act is an Activity, so it starts the editor directly, without start() and its flag.
        act.startActivity(getTweetActivityIntent(act));
    }

    @Override
    public void startSharedToWbActivity(Context context, String content) {
        Intent intent = new Intent(context, SharedToWbActivity.class);
        // ACTION_SEND with text/plain and EXTRA_TEXT gives the screen the same shape as a system
        // text share.
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        start(context, intent);
    }

    /**
     * Content shared into the app (SharedToWbActivity): text and one file path, or (a file opened
     * with the app) a JSON description {"type":"file","content":path}; the editor opens with it
     * through BlogFromSharedActivityNormal and the sharing screen closes.
     */
    @Override
    public void shareToWb(Activity act, String content, String filePath) {
        String text = content;
        String path = filePath;
        try {
            // Any exception here, such as content that is not JSON, keeps text and path as passed.
            JSONObject file = new JSONObject(content);
            // For example, {"type":"file","content":"/sdcard/a.pdf"} gives no text and the path
            // "/sdcard/a.pdf", which replaces filePath. JSON with any other type stays as text, so
            // the raw JSON string becomes the text.
            if ("file".equals(file.optString("type"))) {
                text = null;
                path = file.optString("content");
            }
        } catch (Exception notJson) {
            // plain text
        }
        Intent intent = new Intent(act, BlogFromSharedActivityNormal.class);
        // Empty text or an empty path is left out. The path is sent as a file Uri under
        // EXTRA_STREAM.
        if (!TextUtils.isEmpty(text))
            intent.putExtra(Intent.EXTRA_TEXT, text);
        if (!TextUtils.isEmpty(path))
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        act.startActivity(intent);
        // finish() after the start removes the sharing screen from the back stack, so Back does
        // not return to it.
        act.finish();
    }

    protected static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The blog data of the login sync: the label list (stored for the label tabs and the label
     * settings, then posted on the blog bus) and the blog accounts the user writes as.
     */
    @Override
    public void syncBlogLabels(boolean isFistSync) {
        try {
            // blockingFirst() waits on the calling thread for the first result, so this method
            // must not run on the main thread. If the stream ends empty, it throws
            // NoSuchElementException, which is caught below.
            DataResult2<List<DBlogLabelModel>> result = BlogServiceV1.Instance.getLabelList2().blockingFirst();
            if (result.isSuccess() && result.getData() != null) {
                // The stored labels are deleted only after a successful, non-null result, so a
                // failed request keeps the old list. Labels the server no longer sends disappear.
                new Delete().from(DBlogLabelModel.class).execute();
                for (DBlogLabelModel label : result.getData())
                    label.save();
                DBlogLabelModel.AllBlogLabelModelList event = new DBlogLabelModel.AllBlogLabelModelList();
                event.setBlogLabelModels(result.getData());
                // Subscribers of the blog bus get the same list that was just stored.
                BlogEventBus.getInstance().getEventBus().post(event);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // This is a separate try, so a failed label sync does not skip the account sync.
        try {
            syncBlogAccountData(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is static, so it holds for the life of the process: one check per run, whatever the
     * instance.
     */
    private static boolean labelsChecked;

    /** Once a run: the labels the login sync stores are fetched when an upgraded install has none yet. */
    @Override
    public void syncBlogLabelsAfterupgrade() {
        if (labelsChecked)
            return;
        // The flag is set before the query and the sync, so later calls return at once even if the
        // sync fails.
        labelsChecked = true;
        // A null first row means the label table is empty.
        if (new Select().from(DBlogLabelModel.class).querySingle() == null) {
            new Thread() {
                @Override
                public void run() {
                    // The sync blocks, so it runs on its own thread.
                    syncBlogLabels(false);
                }
            }.start();
        }
    }

    @Override
    public void syncBlogAccountData(String oaId) throws Throwable {
        MicroblogBusiness.syncBlogAccountData(oaId);
    }

    @Override
    public void getBlogAccountModel(String oaId, boolean needUpdate, boolean canShowLoadingDialog, Method.Action1<BlogAccountModel> callback) {
        // Only oaId and callback reach MicroblogBusiness; needUpdate and canShowLoadingDialog are
        // not passed on.
        MicroblogBusiness.getBlogAccountModel(oaId, callback, null);
    }

    @Override
    public boolean isAttention(String accountId) {
        return MicroblogBusiness.isAttention(accountId);
    }

    @Override
    public void attentAccount(Context context, String accountId, Method.Action1 callback) {
        MicroblogBusiness.attentAccount(context, accountId, callback);
    }

    @Override
    public boolean cancelAttention(String accountId, int flag) {
        return MicroblogBusiness.cancelAttention(accountId, flag);
    }

    @Override
    public void doAttention(boolean isAttention, String accountId, int flag, boolean showDialog) {
        // showDialog is not used; flag passes to whichever call isAttention selects.
        if (isAttention)
            MicroblogBusiness.attention(accountId, flag);
        else
            MicroblogBusiness.cancelAttention(accountId, flag);
    }

    @Override
    public JSONObject getSelfNotReadCount() {
        return MicroblogBusiness.getSelfNotReadCount();
    }

    @Override
    public boolean saveMicroblogNotReadData(Context context, JSONObject jsonObject) {
        return MicroblogBusiness.saveMicroblogNotReadData(context, jsonObject);
    }

    @Override
    public boolean syncSelfNotReadCount(Context context) {
        JSONObject counts = getSelfNotReadCount();
        // A null count skips the save and returns false. Otherwise the result is whether the save
        // succeeded.
        return counts != null && saveMicroblogNotReadData(context, counts);
    }

    /** The notices about the user (comments, replies, praises, mentions): BlogMessageFragment. */
    @Override
    public void goBlogAboutMeActivity(Context context, BlogAccountModel blogAccountModel, String oaId, String title) {
        // Only the title is passed on; blogAccountModel and oaId are not put into the intent.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogMessageFragment.class);
        if (!TextUtils.isEmpty(title))
            intent.putExtra("title", title);
        start(context, intent);
    }

    @Override
    public void startBlogAboutMeActivity(Activity context, BlogAccountModel account, String title, String topicName) {
        // topicName is dropped, and oaId is passed as null.
        goBlogAboutMeActivity(context, account, null, title);
    }

    @Override
    public boolean blogCanForward(BlogModelV1 blogModel, int hasAbility) {
        // hasAbility is ignored: any non-null blog that is not deleted can be forwarded.
        return blogModel != null && !blogModel.isDeleted();
    }

    /**
     * A chat message (type 10, a share) of the blog for the chat target (company, id, name, type
     * in this order, as ChatFragment passes them); tapping it opens the blog's detail.
     */
    @Override
    public DMessageModel createShareBlogToChatMsg(Activity act, BlogModelV1 blogModel, String talkWithCompany, String talkWithId, String talkWithName, int talkWithType, int msgType) {
        // The base message for the chat target is built, converted to DMessageModel, then filled
        // as a blog share.
        DMessageModel msg = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, msgType).toDModel();
        BlogShareToChat.fill(msg, blogModel);
        return msg;
    }

    /** The user picks a chat and the blog is sent there as a share message. */
    @Override
    public void shareBlogToChat(Activity act, final BlogModelV1 blogModel) {
        // A null or deleted blog is not shared, and the user gets no message.
        if (blogCanForward(blogModel, 0))
            BlogShareToChat.share(act, blogModel);
    }

    static class BlogShareToChat extends ShareToChatUtil {
        static void share(Activity act, final BlogModelV1 blogModel) {
            // ShareToChatUtil builds a MSG_TYPE_SHARED message, and the filler then puts the blog
            // into it.
            share(act, BaseMessageModel.MSG_TYPE_SHARED, new MessageFiller() {
                @Override
                public void fill(DMessageModel msg) {
                    BlogShareToChat.fill(msg, blogModel);
                }
            });
        }

        static void fill(DMessageModel msg, BlogModelV1 blogModel) {
            // The message content must be a ShareMessageContent, or this cast throws
            // ClassCastException.
            ShareMessageContent content = (ShareMessageContent) msg.getMessageContent();
            content.setMsgName(blogModel.getAccountName());
            content.setBrief(blogModel.getAccountName());
            content.setMsgContent(BlogHelper.getBlogText(blogModel.getContent()));
            // For example, blog id 123 gives the action parameter "[BlogMessage]\nblogId=123",
            // with a real newline.
            content.setActionParam("[BlogMessage]\nblogId=" + blogModel.getBlogId());
        }
    }
}
