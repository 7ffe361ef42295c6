/*
 * Fallback holder for message types with no dedicated view: it shows a fixed "not implemented"
 * string in the control layout and returns null for its menu item list.
 */
package com.quaviro.message.view.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;

import java.util.List;

public class UnkonwMessageViewHolder extends MessageViewHolder {
    protected TextView textView;

    public UnkonwMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public void initialize() {
        super.initialize();
        View view = LayoutInflater.from(context).inflate(R.layout.chat_msg_content_control, null);
        textView = view.findViewById(R.id.text_view);
        // The view is added with addContentViewToLayout, because this holder extends
        // MessageViewHolder rather than the bubble holder.
        this.addContentViewToLayout(view);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        // Set visible on every bind before the placeholder text is shown.
        itemView.setVisibility(View.VISIBLE);
        textView.setText(R.string.no_implement_msg_content);
    }

    @Override
    protected List<String> getContextMenuItemList() {
        return null;
    }
}
