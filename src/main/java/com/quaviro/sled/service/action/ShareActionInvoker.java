/*
 * Carries out share requests whose "key" param names the handler method, reached through Reflector
 * from invoke. All handlers read the same params (type, title, content, desc, icon, json) and the
 * caller object in extra. share offers an action sheet of chat, blog and, for websites, browser
 * and copy. ShareToMessage and ShareToBlog hand off to the chat helper and a blog activity.
 * ShareMore and the fixed-target methods build a ShareContentBean with generateBean and pass it to
 * the share SDK with the shared callback field, which reports to extra when it is an ICallback and
 * toasts otherwise.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import bingo.lightapp.ICallback;

import com.quaviro.sdk.share.Share;
import com.quaviro.sdk.share.ShareUI;
import com.quaviro.sdk.share.bean.ShareContentBean;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.BingoUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.utils.ShareToChatUtil;
import com.quaviro.sled.view.ActionSheet;

import java.util.Properties;

import org.json.JSONObject;

public class ShareActionInvoker extends BaseActionInvoker {
    public ShareActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        // calls the method named by the "key" parameter
        Reflector.tryGet(this, params.getProperty("key") + "()");
    }

    /**
     * The type param is lowercased, so "Website" and "WEBSITE" both get the four-entry sheet,
     * while any other or missing type gets only chat and blog; indexes 2 and 3 can only be chosen
     * for websites.
     */
    public void share() {
        final ActionSheet actionSheet = new ActionSheet(context);
        String type = params.getProperty("type");
        if (!TextUtils.isEmpty(type)) {
            type = type.toLowerCase();
        }
        String[] action;
        if ("website".equals(type)) {
            action = new String[]{UITools.getLocaleTextResource(R.string.share_to_chat), UITools.getLocaleTextResource(R.string.share_to_blog), UITools.getLocaleTextResource(R.string.other_browser_open), UITools.getLocaleTextResource(R.string.copy_link)};
        } else {
            action = new String[]{UITools.getLocaleTextResource(R.string.share_to_chat), UITools.getLocaleTextResource(R.string.share_to_blog)};
        }
        actionSheet.show(action, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                actionSheet.hide();
                final String title = params.getProperty("title");
                final String content = params.getProperty("content");
                final String icon = params.getProperty("icon");
                final String command = params.getProperty("command");

                Intent intent = null;
                switch (index) {
                    case 0:
                        // Chat and blog report to the caller through their own paths, so they
                        // return instead of reaching the code after the switch.
                        ShareToMessage();
                        return;
                    case 1:
                        ShareToBlog();
                        return;
                    case 2:
                        // For websites content holds the link, so it is what opens in another app
                        // here and what is copied below.
                        BingoUtil.openUrlWithOtherApp(context, content);
                        break;
                    case 3:
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copied text is content followed by one space, e.g. "abc" becomes
                        // "abc ".
                        clipboard.setText(content + " ");
                        Toast.makeText(context, UITools.getLocaleTextResource(R.string.copy_success), Toast.LENGTH_SHORT).show();
                        break;
                }

                if (intent != null) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_TEXT, params.getProperty("json"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseActivity activity = (BaseActivity) context;
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (extra instanceof ICallback) {
                                ICallback callback = (ICallback) extra;
                                if (resultCode == Activity.RESULT_OK)
                                    callback.success(true);
                                else
                                    callback.error(UITools.getLocaleTextResource(R.string.copy_fail));
                            }
                        }
                    });
                }
            }
        });
    }

    /** The user picks a chat and confirms; a website goes as a link, anything else as text; the caller hears whether it was sent. */
    public void ShareToMessage() {
        String title = params.getProperty("title", "");
        String content = params.getProperty("content", "");
        ICallback callback = extra instanceof ICallback ? (ICallback) extra : null;
        // Type is compared ignoring case, like share's lowercasing; a website link sends desc as
        // its description, defaulting to "". For text, title and content are joined with a newline
        // only when both are non-empty, e.g. "A" and "B" give "A\nB" while "A" and "" give "A".
        if ("website".equalsIgnoreCase(params.getProperty("type")))
            ShareToChatUtil.shareLinkToChat(context, title, params.getProperty("desc", ""), content, callback);
        else
            ShareToChatUtil.shareTextToChat(context, TextUtils.isEmpty(title) || TextUtils.isEmpty(content) ? title + content : title + "\n" + content, callback);
    }

    /**
     * Opens the blog share activity, loaded by class name at runtime; if that class is absent, the
     * ClassNotFoundException branch sends share_fail to the caller. The json param goes in as
     * EXTRA_TEXT, and context must be a BaseActivity to receive the result.
     */
    public void ShareToBlog() {
        try {
            Intent intent = new Intent(context, Class.forName("com.quaviro.tweet.SharedToWbActivity"));
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, UITools.getLocaleTextResource(R.string.blog_menu_share));
            intent.putExtra(Intent.EXTRA_TEXT, params.getProperty("json"));
            BaseActivity activity = (BaseActivity) context;
            activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if (extra instanceof ICallback) {
                        if (resultCode == Activity.RESULT_OK) {
                            try {
                                // On RESULT_OK the caller gets {"blogId": ...} from the blogJson
                                // extra; if that extra is missing or lacks blogId, the catch still
                                // reports success with true.
                                String visitDataJson = data.getStringExtra("blogJson");
                                String blogId = new JSONObject(visitDataJson).getString("blogId");
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("blogId", blogId);
                                ((ICallback) extra).success(resultJson);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                ((ICallback) extra).success(Boolean.TRUE);
                            }
                        } else {
                            ((ICallback) extra).error(UITools.getLocaleTextResource(R.string.share_fail));
                        }
                    }
                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if (extra instanceof ICallback) {
                ICallback callback = (ICallback) extra;
                callback.error(UITools.getLocaleTextResource(R.string.share_fail));
            }
        }
    }

    /**
     * Shared SDK callback for ShareMore and the fixed-target methods: each outcome goes to extra
     * as success(true) or error when it is an ICallback, and otherwise becomes a short toast.
     * Inside, the local named callback is the ICallback, not this field.
     */
    protected Share.Callback callback = new Share.Callback() {

        @Override
        public void onCancel() {
            if (extra instanceof ICallback) {
                ICallback callback = (ICallback) extra;
                callback.error(UITools.getLocaleTextResource(R.string.share_cancel));
            } else {
                showInfo(UITools.getLocaleTextResource(R.string.share_cancel));
            }
        }

        @Override
        public void onSuccess() {
            if (extra instanceof ICallback) {
                ICallback callback = (ICallback) extra;
                callback.success(true);
            } else {
                showInfo(UITools.getLocaleTextResource(R.string.share_success));
            }
        }

        @Override
        public void onFail(String msg) {
            if (extra instanceof ICallback) {
                ICallback callback = (ICallback) extra;
                callback.error(msg);
            } else {
                showInfo(msg);
            }
        }

        public void showInfo(String info) {
            BaseApplication.Instance.postToast(info, Toast.LENGTH_SHORT);

        }
    };

    /**
     * Lets the user pick the target in ShareUI, using the bean's own type; a null bean has already
     * been reported by generateBean, so this just returns.
     */
    public void ShareMore() {
        ShareContentBean bean = generateBean();
        if (bean == null)
            return;
        ShareUI shareUI = new ShareUI((BaseActivity) context);
        shareUI.share(bean.getType(), bean, callback);
    }

    /**
     * This and the four methods after it skip ShareUI and pass a fixed target name to Share,
     * "WXSceneSession" here. Each needs context to be a BaseActivity, and on a null bean does
     * nothing beyond what generateBean reported.
     */
    protected void ShareWxFriend() {
        Share share = new Share((BaseActivity) context);
        ShareContentBean bean = generateBean();
        if (bean != null)
            share.share("WXSceneSession", bean, callback);
    }

    protected void ShareWxSquar() {

        Share share = new Share((BaseActivity) context);
        ShareContentBean bean = generateBean();
        if (bean != null)
            share.share("WXSceneTimeline", bean, callback);
    }

    protected void ShareQZone() {

        Share share = new Share((BaseActivity) context);
        ShareContentBean bean = generateBean();
        if (bean != null)
            share.share("QZone", bean, callback);
    }

    protected void ShareQQFriend() {

        Share share = new Share((BaseActivity) context);
        ShareContentBean bean = generateBean();
        if (bean != null)
            share.share("QQ", bean, callback);
    }

    protected void ShareSina() {

        Share share = new Share((BaseActivity) context);
        ShareContentBean bean = generateBean();
        if (bean != null)
            share.share("weibo", bean, callback);
    }

    /** The bean of the params; a waiting caller is told when there is nothing to share. */
    protected ShareContentBean generateBean() {
        ShareContentBean bean = generateBean(params);
        // For a website without an http content, the static builder has already toasted
        // handle_fail, so a waiting caller gets both that toast and this error.
        if (bean == null && extra instanceof ICallback)
            ((ICallback) extra).error(UITools.getLocaleTextResource(R.string.handle_fail));
        return bean;
    }

    /**
     * Maps the type param, default "text" and lowercased, to a bean. Website becomes Webpage and
     * needs an http content as its target; file uses content as path, thumb and target; picture
     * uses icon as thumb; text puts content in desc. A type outside these four gets a bean with
     * none of its fields set; null comes back only for a website without a valid target.
     */
    protected static ShareContentBean generateBean(Properties params) {
        ShareContentBean shareBean = new ShareContentBean();
        String type = params.getProperty("type", "text").toLowerCase();
        String title = params.getProperty("title", "");
        String content = params.getProperty("content", "");
        String icon = params.getProperty("icon");
        String command = params.getProperty("command", "");
        String desc = params.getProperty("desc", "");
        // A missing or blank icon falls back to a fixed default image address, which website and
        // picture beans use as the thumbnail.
        if (StringUtil.isNullOrWhiteSpace(icon)) {
            icon = "http://www.vendor.example/images/logo.png";
        }
        if ("website".equals(type)) {
            shareBean.setType("Webpage");
            shareBean.setTitle(title);
            shareBean.setDesc(desc);
            shareBean.setThumbUrl(icon);
            // Checked with HttpRequestClient.isStartWithHTTP; failing it logs, toasts and returns
            // null, so no share happens.
            if (HttpRequestClient.isStartWithHTTP(content)) {
                shareBean.setJumpUrl(content);
                shareBean.setTargetUrl(content);
            } else {
                LogPrint.error("缺少目标url,请添加有效的content字段！");
                {
                    BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_SHORT);
                }
                return null;
            }
        } else if ("file".equals(type)) {
            shareBean.setType("File");
            shareBean.setTitle(title);
            shareBean.setDesc(desc);
            shareBean.setThumbUrl(content);
            shareBean.setFilePath(content);
            shareBean.setTargetUrl(content);
        } else if ("picture".equals(type)) {
            shareBean.setType("ImageText");
            shareBean.setTitle(title);
            shareBean.setDesc(desc);
            shareBean.setThumbUrl(icon);

            shareBean.setTargetUrl(content);
        } else if ("text".equals(type)) {
            shareBean.setType("Text");
            shareBean.setTitle(title);
            // A text bean keeps the title but carries content as both desc and target, e.g.
            // content "Hello" gives desc "Hello".
            shareBean.setDesc(content);
            shareBean.setTargetUrl(content);
        }
        return shareBean;
    }
}
