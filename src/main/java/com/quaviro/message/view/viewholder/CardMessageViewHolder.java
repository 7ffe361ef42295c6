/*
 * Renders a contact-card message in a chat bubble as an avatar, name and short type label, and
 * opens the matching card screen when tapped. setMessageEntityCore stores the parsed card content
 * in messageContent, and onClick reads it, so a click depends on an earlier bind. Long press goes
 * to defaultLongClickListener. The context menu drops forwarding and adds reply, and select mode
 * is disabled for these rows.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.CardMessageContent;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.List;

public class CardMessageViewHolder extends MessageOrientationBubbleViewHolder implements View.OnClickListener{
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView typeView;

    /**
     * Content of the most recently bound message; read by onClick.
     */
    protected CardMessageContent messageContent;

    public CardMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_card, null);
        photoView = (ImageView) contentView.findViewById(R.id.photo_view);
        nameView = (TextView) contentView.findViewById(R.id.name_view);
        typeView = (TextView) contentView.findViewById(R.id.type_view);
        setContentView(contentView);
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        // Gives the sender's own card bubble the inverted white background instead of the base
        // one.
        contentLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_inversion_white_content_selector);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        // The cast requires the message content to be a CardMessageContent; any other type throws
        // here.
        messageContent = (CardMessageContent) msgEntity.getMessageContent();

        // The contact API picks the avatar from the card's type, id and name.
        ModuleApiManager.getContactApi().setAvatar(photoView
                , messageContent.getCardType()
                , messageContent.getCardId()
                , messageContent.getCardName());
        nameView.setText(messageContent.getCardName());
        typeView.setText(messageContent.getTypeBrief());
    }

    @Override
    public void onClick(View v) {
        // Unknown card types, for example 3, fall through to the user card screen; any exception
        // from the contact API is printed rather than propagated.
        try {
            // Card types: 1 user, 2 group, 4 organization, 5 account
            switch (messageContent.getCardType()){
                case 1: {
                    ModuleApiManager.getContactApi().startContactUserCardActivity(context, messageContent.getCardId());
                    break;
                }
                case 2:{
                    ModuleApiManager.getContactApi().startContactGroupCardActivity(context, messageContent.getCardId());
                    break;
                }
                case 5:{
                    ModuleApiManager.getContactApi().startContactAccountCardActivity(context, messageContent.getCardId());
                    break;
                }
                case 4:{
                    ModuleApiManager.getContactApi().startContactOrganizationCardActivity(context, messageContent.getCardId());
                    break;
                }
                default:
                    ModuleApiManager.getContactApi().startContactUserCardActivity(context, messageContent.getCardId());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean canOpenSelectMode() {
        return false;
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        // Starts from the base menu, removes the forward entry and appends the reply entry.
        result.remove(getLongClickMenuForward());
        result.add(getLongClickMenuReply());
        return result;
    }
}
