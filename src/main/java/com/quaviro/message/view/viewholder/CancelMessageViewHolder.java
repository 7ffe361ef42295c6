/*
 * Shows a single line of text for a message, taken from the model's keyword, and hides the whole
 * row when that keyword is empty.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;

import java.util.List;

public class CancelMessageViewHolder extends MessageViewHolder {
    protected TextView textView;

    public CancelMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public void initialize() {
        super.initialize();
        View view = LayoutInflater.from(context).inflate(R.layout.chat_msg_content_control, null);
        textView = (TextView) view.findViewById(R.id.text_view);
        // The content view is inflated without a parent and attached through
        // addContentViewToLayout.
        addContentViewToLayout(view);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        // TextUtils.isEmpty treats null and "" alike; visibility is set in both branches because
        // holders are reused for other messages.
        if(TextUtils.isEmpty(msgEntity.getKeyword()))
            itemView.setVisibility(View.GONE);
        else
        {
            itemView.setVisibility(View.VISIBLE);
            textView.setText(msgEntity.getKeyword());
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        // Supplies no list of context-menu items for this row type.
        return null;
    }
}
