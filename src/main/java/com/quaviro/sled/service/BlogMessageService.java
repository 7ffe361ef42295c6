package com.quaviro.sled.service;

import android.app.IntentService;
import android.content.Intent;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.BlogMessageModel;

/**
 * Takes the blog notices (forward, comment, reply, praise, @...) that AccountProcessor receives as
 * command 98, stores them for the blog message list and tells the blog screens with the
 * in-app broadcast ACTION_RECEIVE_ONE_BLOG_MSG (extra "blog_message_service_data").
 */
public class BlogMessageService extends IntentService {
    public static final String EXTRA_DATA = "blog_message_service_data";

    public BlogMessageService() {
        super("BlogMessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !CommonStatic.ACTION_RECEIVE_ONE_BLOG_MSG.equals(intent.getAction()))
            return;
        BlogMessageModel model = (BlogMessageModel) intent.getSerializableExtra(EXTRA_DATA);
        if (model == null)
            return;
        model.save();

        Intent notify = new Intent(CommonStatic.ACTION_RECEIVE_ONE_BLOG_MSG);
        notify.setPackage(getPackageName());
        notify.putExtra(EXTRA_DATA, model);
        sendBroadcast(notify);
    }
}
