/*
 * Fills a selector row from a checkable conversation: the title is the last message's partner
 * name, and the second line is that message's content. When there is no last message or no name in
 * it, the conversation's partner id is used as the title. The check box follows the model's
 * checked flag; a null model passes null texts and leaves the box unchecked.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quaviro.contact.selector.CheckChatConversationModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DMessageModel;

/**
 * Selector row of a recent conversation: the partner's name and the last message.
 */
public class ChatConversationSelectorListItemView extends SelectorRowView {

    protected CheckChatConversationModel model;

    public ChatConversationSelectorListItemView(Context context) {
        super(context);
    }

    public ChatConversationSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(CheckChatConversationModel model) {
        this.model = model;
        String name = null, last = null;
        DChatConversationModel conversation = model == null ? null : model.getChatConversationModel();
        if(conversation != null) {
            DMessageModel msg = conversation.getMessageModel();
            if(msg != null) {
                name = msg.getTalkWithName();
                last = msg.getContent();
            }
            // Also covers a conversation without a last message, so the row still shows the
            // partner id.
            if(name == null)
                name = conversation.getTalkWithId();
        }
        setTexts(name, last);
        checkedView.setChecked(model != null && model.isChecked());
    }

    public CheckChatConversationModel getModel() {
        return model;
    }
}
