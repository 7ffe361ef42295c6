package com.quaviro.sled.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.activity.BDLocationViewFragment;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.ImageBrowserFragment;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.tweet.MicroblogEditActivity;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Blog helpers used by the blog screens: text of the rich content (at-mentions are written
 * "@{json with id and name}", topics "#topic#"), and shortcuts to the blog business calls and
 * screens.
 */
public class BlogHelper {
    public static final int BLOG_IMAGE_MIN_IMAGE_WIDTH = MicroblogBusiness.BLOG_IMAGE_MIN_IMAGE_WIDTH;
    public static final int BLOG_IMAGE_MIN_IMAGE_HEIGHT = MicroblogBusiness.BLOG_IMAGE_MIN_IMAGE_HEIGHT;
    public static final int BLOG_IMAGE_MAX_IMAGE_WIDTH = MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH;
    public static final int BLOG_IMAGE_MAX_IMAGE_HEIGHT = MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT;

    /** "@" followed by a flat JSON object (names have their braces made full-width). */
    protected static final Pattern AT_PATTERN = Pattern.compile("@(\\{[^{}]*\\})");
    /** "#topic#" without line breaks or another '#' inside. */
    protected static final Pattern TOPIC_PATTERN = Pattern.compile("#([^#\\r\\n]+?)#");

    public static final String AT_ALL_ID = "all";

    /**
     * The at-mention that stands for all members of a project.
     */
    public static String createAtAllString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", AT_ALL_ID);
        jsonObject.addProperty("name", UITools.getLocaleTextResource(R.string.all_member));
        return "@" + jsonObject.toString();
    }

    /**
     * The content as a reader sees it: each at-mention becomes "@name".
     */
    public static String getBlogText(String content) {
        if (TextUtils.isEmpty(content))
            return content == null ? "" : content;
        Matcher matcher = AT_PATTERN.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group();
            try {
                JSONObject jsonObject = new JSONObject(matcher.group(1));
                replacement = "@" + jsonObject.optString("name");
            } catch (Exception e) {
                // not a mention; keep the text
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Length of the text as shown (mentions count as "@name"), trimmed first when asked.
     */
    public static int getBlogTextLength(String content, boolean trim) {
        String text = getBlogText(content);
        if (trim)
            text = text.trim();
        return text.length();
    }

    /**
     * Calls action with (start, end, topic) for each "#topic#" in text; end is exclusive and the
     * topic is given without the '#'.
     */
    public static void findTopic(String text, Method.Action3<Integer, Integer, String> action) {
        if (TextUtils.isEmpty(text) || action == null)
            return;
        Matcher matcher = TOPIC_PATTERN.matcher(text);
        while (matcher.find()) {
            String topic = matcher.group(1);
            if (TextUtils.isEmpty(topic.trim()))
                continue;
            action.invoke(matcher.start(), matcher.end(), topic);
        }
    }

    /**
     * The distinct topics of the content, in order.
     */
    public static List<String> getTopics(String content) {
        final List<String> topics = new ArrayList<String>();
        findTopic(content, new Method.Action3<Integer, Integer, String>() {
            @Override
            public void invoke(Integer start, Integer end, String topic) {
                if (!topics.contains(topic))
                    topics.add(topic);
            }
        });
        return topics;
    }

    public static void sendForwardSuccess() {
        MicroblogBusiness.sendForwardSuccess();
    }

    public static String getDiskGroupId(BlogModelV1 blogModel) {
        return MicroblogBusiness.getDiskGroupId(blogModel);
    }

    public static DisplayImageOptions createDisplayImageOptions(BlogModelV1 blogModel) {
        return MicroblogBusiness.createDisplayImageOptions(blogModel);
    }

    public static void doTask(Activity activity, String processText, Method.Func<Boolean> fun, Method.Action1<Boolean> callback) {
        MicroblogBusiness.doTask(activity, processText, fun, callback);
    }

    public static void praise(boolean isPraised, String blogId, Method.Action1<Boolean> action1) {
        MicroblogBusiness.praise(isPraised, blogId, action1);
    }

    /**
     * Comments on the blog, or replies to the comment replyId. A reply can also be given the way
     * the blog detail gives it: the comment's blogId holds the replied comment's id instead of the
     * blog's.
     */
    public static void comment(String blogId, BlogCommentModel blogCommentModel, String replyId, Method.Action1<String> action) {
        if (TextUtils.isEmpty(replyId) && blogCommentModel != null && !TextUtils.isEmpty(blogCommentModel.getBlogId())
                && !blogCommentModel.getBlogId().equals(blogId))
            replyId = blogCommentModel.getBlogId();
        MicroblogBusiness.comment(blogId, blogCommentModel, replyId, action);
    }

    public static void getBlogAccountModel(String accountId, Method.Action1<BlogAccountModel> succeeCallback, Method.Action1<Throwable> failCallback) {
        MicroblogBusiness.getBlogAccountModel(accountId, succeeCallback, failCallback);
    }

    public static BlogModelV1 parseJsonToBlog(JSONObject jsonObject) throws Exception {
        return MicroblogBusiness.parseJsonToBlog(jsonObject);
    }

    /**
     * Maps the server's blog objects; null stays null.
     */
    public static List<BlogModelV1<BlogCommentModel>> jsonToBlogModel(List<JsonObject> jsonObjects) {
        if (jsonObjects == null)
            return null;
        Type type = new TypeToken<BlogModelV1<BlogCommentModel>>() {
        }.getType();
        List<BlogModelV1<BlogCommentModel>> result = new ArrayList<BlogModelV1<BlogCommentModel>>();
        for (JsonObject jsonObject : jsonObjects) {
            if (jsonObject == null)
                continue;
            BlogModelV1<BlogCommentModel> model = GsonFactory.getGson().fromJson(jsonObject, type);
            if (model != null)
                result.add(model);
        }
        return result;
    }

    /**
     * Opens the card of the blog's author (user, group or organisation account).
     */
    public static void onClickBlogNameOrIcon(Context context, int accountType, String accountId) {
        if (TextUtils.isEmpty(accountId))
            return;
        ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(context, null, accountId, accountType);
    }

    public static void startTweetActivity(BaseActivity activity) {
        ModuleApiManager.getMicroblogApi().startTweetActivity(activity, null);
    }

    public static void startForwardActivity(BaseActivity activity, BlogModelV1 blogModel) {
        startForwardActivity(activity, blogModel, null);
    }

    /**
     * Opens the editor in forward mode for blogModel; action gets the new blog's JSON once sent.
     */
    public static void startForwardActivity(BaseActivity activity, BlogModelV1 blogModel, final Method.Action1<String> action) {
        if (blogModel == null)
            return;
        TweetInfo tweetInfo = new TweetInfo();
        tweetInfo.editType = MicroblogBusiness.BLOG_EDIT_TYPE_FORWARD;
        tweetInfo.setForward(1);
        tweetInfo.setSrcBlog(blogModel);
        tweetInfo.setSrcBlogId(blogModel.getBlogId());
        Intent intent = new Intent(activity, MicroblogEditActivity.class);
        intent.putExtra("type", MicroblogBusiness.BLOG_EDIT_TYPE_FORWARD);
        intent.putExtra("blogModel", blogModel);
        intent.putExtra("info", tweetInfo);
        activity.startActivityForResult(intent, new BaseActivity.ActivityResultActionStatic(activity) {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if (action != null && resultCode == Activity.RESULT_OK && data != null) {
                    action.invoke(data.getStringExtra("blogJson"));
                }
            }
        });
    }

    public static void shareBlogToChat(Activity activity, BlogModelV1 blogModel) {
        ModuleApiManager.getMicroblogApi().shareBlogToChat(activity, blogModel);
    }

    /**
     * Shows the place a blog was written at on the map.
     */
    public static void startLocationActivity(Context context, BlogModelV1 blogModel) {
        if (blogModel == null || blogModel.getLocation() == null)
            return;
        BlogModelV1.BlogLocation location = blogModel.getLocation();
        Intent intent = NormalFragmentActivity.makeIntent(context, BDLocationViewFragment.class);
        try {
            intent.putExtra("longitude", Double.parseDouble(location.getLongitude()));
            intent.putExtra("latitude", Double.parseDouble(location.getLatitude()));
        } catch (Exception e) {
            return;
        }
        intent.putExtra("addr", location.getAddr());
        context.startActivity(intent);
    }

    /**
     * Opens the image browser on fileData at index.
     */
    public static void startImageBrowserActivity(Activity activity, View srcView, boolean readOnly, int index, List<FileModel> fileData, boolean isCollectEnable) {
        if (fileData == null || fileData.isEmpty())
            return;
        ImageBrowserFragment.fileDataStack.push(new ArrayList<FileModel>(fileData));
        Intent intent = NormalFragmentActivity.makeIntent(activity, ImageBrowserFragment.class);
        intent.putExtra("currIndex", index);
        intent.putExtra("readOnly", readOnly);
        intent.putExtra("isCollectEnable", isCollectEnable);
        activity.startActivity(intent);
    }
}
