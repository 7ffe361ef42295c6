/*
 * Stands in for messages with no dedicated view. It shows a fixed placeholder in the text bubble,
 * turns off select mode and offers only delete in its menu.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;

import java.util.ArrayList;
import java.util.List;

public class NoImplementViewHolder extends TextMessageViewHolder {
    public NoImplementViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        // Replaces whatever text the parent set from the message.
        textView.setText(R.string.no_implement_msg_content);
    }

    @Override
    protected boolean canOpenSelectMode() { return false; }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> itemList = new ArrayList<>();
        itemList.add(getMenuDeleteText());
        return itemList;
    }
}
