/*
 * Extends the bubble row so that, after normal binding, received messages in account talks take a
 * fill style without bubble, avatar, name or status views. Every other message goes through
 * switchOrientationStyle, which does nothing here.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;

public class MessageSwitchOrientationBubbleViewHolder extends MessageOrientationBubbleViewHolder {

    public MessageSwitchOrientationBubbleViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    protected void switchFillStyle()
    {
        // Clearing the background and padding removes the bubble frame around the body.
        contentLayout.setBackgroundDrawable(null);
        contentLayout.setPadding(0, 0, 0, 0);

        photoView.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
        if(isReceiver)
        {
            recReceiptTipView.setVisibility(View.GONE);
        }
        else
        {
            recReceiptTextView.setVisibility(View.GONE);
            sendStatusSending.setVisibility(View.GONE);
            sendStatusFailed.setVisibility(View.GONE);
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
        // Layout params are reassigned only when a right margin is set, and the width becomes
        // MATCH_PARENT so the body spans the row.
        if(lp.rightMargin != 0) {
            lp.rightMargin = 0;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentLayout.setLayoutParams(lp);
        }
    }

    protected void switchOrientationStyle()
    {
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        // The base binding runs first and sets the name and avatar visibility, which the fill
        // style then overrides.
        super.setMessageEntityCore(msgEntity);

        // received messages of talk type 5 fill the whole row without bubble, avatar or name
        if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT && isReceiver)
        {
            switchFillStyle();
        }
        else
        {
            switchOrientationStyle();
        }
    }
}
