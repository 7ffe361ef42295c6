/*
 * Dispatches a share request by channel name. share handles the link and SMS channels directly.
 * Other known channels go through vendorPackage to a package, which isInstalled checks before
 * createSendIntent is launched restricted to it. text and link build the body used by both the SMS
 * and send paths. onSuccess means the intent was started, not that the user finished sharing.
 */
package com.quaviro.sdk.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.quaviro.sdk.share.bean.ShareContentBean;
import com.quaviro.sdk.share.util.ShareChannel;
import com.quaviro.sdk.share.util.ShareType;

import java.io.File;

/**
 * Shares content to one channel (ShareChannel). The vendor share SDKs are not part of the app, so
 * WeChat, QQ, QZone and Weibo get the system share intent aimed at the vendor's app (a failure when it
 * is not installed); Link copies the link to the clipboard and SMS opens the messaging app.
 */
public class Share {
    public interface Callback {
        void onCancel();

        void onSuccess();

        void onFail(String msg);
    }

    protected Activity activity;

    public Share(Activity activity) {
        this.activity = activity;
    }

    public void share(String channel, ShareContentBean bean, Callback callback) {
        try {
            if (ShareChannel.LINK.equals(channel)) {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The title is the clip label, and the content is the target URL or, when that is
                // empty, the jump URL.
                cm.setPrimaryClip(ClipData.newPlainText(bean.getTitle(), link(bean)));
                if (callback != null)
                    callback.onSuccess();
                return;
            }
            if (ShareChannel.SMS.equals(channel)) {
                // smsto: with no number opens the messaging app with the body prefilled and no
                // recipient.
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                sms.putExtra("sms_body", text(bean));
                activity.startActivity(sms);
                if (callback != null)
                    callback.onSuccess();
                return;
            }
            String pkg = vendorPackage(channel);
            // A channel outside the mapping fails without starting anything.
            if (pkg == null) {
                if (callback != null)
                    callback.onFail("unknown share channel: " + channel);
                return;
            }
            if (!isInstalled(pkg)) {
                if (callback != null)
                    callback.onFail(channel + ": app not installed");
                return;
            }
            Intent intent = createSendIntent(bean);
            // setPackage sends the intent only to that app, so no chooser is shown.
            intent.setPackage(pkg);
            activity.startActivity(intent);
            if (callback != null)
                callback.onSuccess();
        } catch (RuntimeException e) { // no app for it, or a file:// URI the platform refuses to hand out
            if (callback != null)
                callback.onFail(e.getMessage());
        }
    }

    protected boolean isInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent.
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected static String vendorPackage(String channel) {
        // Each pair of channels maps to one package, so both go through that app's send handler.
        if (ShareChannel.WX.equals(channel) || ShareChannel.WXTL.equals(channel))
            return "com.tencent.mm";
        if (ShareChannel.QQ.equals(channel) || ShareChannel.QZONE.equals(channel))
            return "com.tencent.mobileqq";
        if (ShareChannel.WEIBO.equals(channel))
            return "com.sina.weibo";
        return null;
    }

    protected static String link(ShareContentBean bean) {
        return !TextUtils.isEmpty(bean.getTargetUrl()) ? bean.getTargetUrl() : bean.getJumpUrl();
    }

    protected static String text(ShareContentBean bean) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(bean.getTitle()))
            sb.append(bean.getTitle());
        // The description is skipped when it only repeats the link.
        if (!TextUtils.isEmpty(bean.getDesc()) && !bean.getDesc().equals(link(bean)))
            sb.append(sb.length() > 0 ? "\n" : "").append(bean.getDesc());
        String link = link(bean);
        // File shares leave the link out, since the file travels as the stream; pieces are joined
        // by newlines, so title A, description B and link u give A\nB\nu.
        if (!TextUtils.isEmpty(link) && !ShareType.FILE.equals(bean.getType()))
            sb.append(sb.length() > 0 ? "\n" : "").append(link);
        return sb.toString();
    }

    /** ACTION_SEND with the text, or the file for File content. */
    public static Intent createSendIntent(ShareContentBean bean) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (ShareType.FILE.equals(bean.getType()) && !TextUtils.isEmpty(bean.getFilePath())) {
            // A wildcard type, because the file's kind is not known.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bean.getFilePath())));
        } else {
            intent.setType("text/plain");
        }
        if (!TextUtils.isEmpty(bean.getTitle()))
            intent.putExtra(Intent.EXTRA_SUBJECT, bean.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text(bean));
        return intent;
    }
}
