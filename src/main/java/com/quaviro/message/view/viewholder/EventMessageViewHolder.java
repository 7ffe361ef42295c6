/*
 * Shows an event message's value as plain text in a bubble: black on the other side's bubble and
 * white on one's own. The TextView is created once in initialize() and refilled on each bind.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.EventMessageContent;

public class EventMessageViewHolder extends MessageOrientationBubbleViewHolder
{
    protected TextView textView;
    protected DMessageModel msgEntity;

    public EventMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Reuses the plain text layout, but applies no movement method or size scaling here.
        textView = (TextView) layoutInflater.inflate(R.layout.chat_msg_content_text, null);
        setContentView(textView);
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        textView.setTextColor(0xff000000);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        textView.setTextColor(0xffffffff);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        this.msgEntity = msgEntity;

        // Any content that is not an EventMessageContent makes this cast throw.
        EventMessageContent messageContent = (EventMessageContent)msgEntity.getMessageContent();
        textView.setText(messageContent.getValue());
    }
}
