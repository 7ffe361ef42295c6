/*
 * Shows a reply: a header quoting the sender and brief of the replied-to message, and below it the
 * reply's own content. That content is built as a separate content view from a copy of the
 * message. Tapping the header scrolls to the quoted message, but only when it belongs to the same
 * conversation. A long press on the row is forwarded to the embedded content view. Line and header
 * text colors have an other-side and a self-side variant.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.MessageContent;

import java.util.List;

public class ReplyMessageViewHolder extends MessageOrientationBubbleViewHolder implements View.OnClickListener {
    protected ViewGroup replyContentWrapperView;
    protected View replyFromLayout;
    protected TextView replyFromNameView;
    protected TextView replyFromBriefView;
    /**
     * Set on each bind and read by onClick; null when the message quotes nothing.
     */
    protected DMessageModel replyMsg;
    /**
     * The embedded view from the last bind; while it is null, a long press is consumed without
     * effect.
     */
    protected View replyContentView;

    protected View lineView1;
    protected View lineView2;

    public ReplyMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_reply, null);

        lineView1 = contentView.findViewById(R.id.line_view1);
        lineView2 = contentView.findViewById(R.id.line_view2);

        replyFromLayout = contentView.findViewById(R.id.reply_from_layout);
        replyFromNameView = contentView.findViewById(R.id.reply_from_name_view);
        replyFromBriefView = contentView.findViewById(R.id.reply_from_brief_view);
        replyContentWrapperView = contentView.findViewById(R.id.reply_content_wrapper_view);

        setContentView(contentView);
        replyFromLayout.setOnClickListener(this);

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(replyContentView != null) replyContentView.performLongClick();
                // Returning true consumes the long press, so the row's own handling does not run
                // after the forwarding.
                return true;
            }
        });
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        // Colors for the other-side bubble; initSelfAfterSetContentView sets the same four views
        // for the self side.
        lineView1.setBackgroundColor(0xFFE5E5E5);
        lineView2.setBackgroundColor(0xFFE5E5E5);
        replyFromNameView.setTextColor(0x7f000000);
        replyFromBriefView.setTextColor(0xc8000000);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        lineView1.setBackgroundColor(0x4bffffff);
        lineView2.setBackgroundColor(0x7fffffff);
        replyFromNameView.setTextColor(0xc8ffffff);
        replyFromBriefView.setTextColor(0xc8ffffff);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        // Without a reply message the quoted header is cleared and hidden; the rest of the row is
        // still updated.
        replyMsg = msgEntity.getReplyMsg();
        // The quoted message and its content are read before the superclass bind, and each is
        // null-guarded for the header below.
        MessageContent replyMsgContent = replyMsg == null ? null : replyMsg.getMessageContent();

        super.setMessageEntityCore(msgEntity);

        replyFromLayout.setVisibility(replyMsg == null ? View.GONE : View.VISIBLE);
        replyFromNameView.setText(replyMsg == null ? "" : replyMsg.getFromName());
        replyFromBriefView.setText(replyMsgContent == null ? "" : replyMsgContent.getBrief());

        // A clone with type and content set explicitly and send status forced to success. The
        // embedded view is therefore built as a delivered message, whatever the reply's own status
        // is.
        DMessageModel tmpMsg = msgEntity.clone();
        tmpMsg.setMsgType(msgEntity.getMsgType());
        tmpMsg.setContent(msgEntity.getContent());
        tmpMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
        View contentView = ChatRecycleView.createContentViewByMessage(context, tmpMsg, chatRecycleView);
        // The embedded view's click listener is cleared, so a tap on it does nothing; long press
        // still reaches it through the row listener.
        contentView.setOnClickListener(null);
        // The wrapper is emptied before adding, so repeated binds replace the embedded view
        // instead of stacking views.
        replyContentWrapperView.removeAllViews();
        replyContentWrapperView.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        replyContentView = contentView;
    }

    @Override
    public void onClick(View v) {
        // The talk-with ids must match, and the scroll target is the reply id stored on the
        // current message.
        if (chatRecycleView != null && replyMsg != null && replyMsg.getTalkWithId().equals(msgEntity.getTalkWithId())) {
            chatRecycleView.scrollToSpecifyMessage(msgEntity.getReplyMsgId());
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        return super.getContextMenuItemList();
    }
}
