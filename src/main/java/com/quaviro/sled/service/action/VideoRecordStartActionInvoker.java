/*
 * Starts VideoRecordStartActivity from the action's context; the action reads no parameters.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.VideoRecordStartActivity;

/**
 * [VideoRecordStart]: opens the video recorder, like the built-in VideoCapture.
 */
public class VideoRecordStartActionInvoker extends BaseActionInvoker {
    public VideoRecordStartActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        context.startActivity(new Intent(context, VideoRecordStartActivity.class));
    }
}
