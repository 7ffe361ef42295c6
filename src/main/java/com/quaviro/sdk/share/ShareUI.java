package com.quaviro.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.quaviro.sdk.share.bean.ShareContentBean;

/**
 * Lets the user pick where to share: the system share sheet with the content.
 */
public class ShareUI {
    protected Activity activity;

    public ShareUI(Activity activity) {
        this.activity = activity;
    }

    /** type is the content type (ShareType); the bean holds the content. */
    public void share(String type, ShareContentBean bean, Share.Callback callback) {
        if (type != null && bean.getType() == null)
            bean.setType(type);
        try {
            activity.startActivity(Intent.createChooser(Share.createSendIntent(bean), bean.getTitle()));
            if (callback != null)
                callback.onSuccess();
        } catch (RuntimeException e) { // no app for it, or a file:// URI the platform refuses to hand out
            if (callback != null)
                callback.onFail(e.getMessage());
        }
    }
}
