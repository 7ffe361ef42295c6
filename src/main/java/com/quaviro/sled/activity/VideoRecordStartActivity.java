package com.quaviro.sled.activity;

import java.io.File;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.utils.ShareToChatUtil;

/**
 * The "record a video" built-in action: records a short video, then lets the user pick a chat to
 * send it to.
 */
public class VideoRecordStartActivity extends VideoSelectorActivity {
    @Override
    protected void onVideoRecorded(File recorded) {
        final File kept = keepRecording(this, recorded);
        if (kept != null) {
            // sent as the chat sends a recorded video: the file goes up with the message
            ShareToChatUtil.share(this, BaseMessageModel.MSG_TYPE_VIDEO, new ShareToChatUtil.MessageFiller() {
                @Override
                public void fill(DMessageModel msg) {
                    ((VideoMessageContent) msg.getMessageContent()).setSendFile(kept);
                }
            });
        }
        finish();
    }
}
