package com.quaviro.contact.selector;

import com.quaviro.sled.model.DChatConversationModel;

import java.io.Serializable;

/**
 * A conversation row of the contact selector: the conversation plus its selection state.
 * "checked" means selected by the user, "fix" means pre-selected or not selectable, so the check
 * box is locked. It travels inside SelectorModel.raw, so it must be serializable.
 */
public class CheckChatConversationModel implements Serializable {

    protected DChatConversationModel chatConversationModel;
    protected boolean checked;
    protected boolean fix;

    public CheckChatConversationModel(DChatConversationModel chatConversationModel) {
        this.chatConversationModel = chatConversationModel;
    }

    public DChatConversationModel getChatConversationModel() {
        return chatConversationModel;
    }

    public void setChatConversationModel(DChatConversationModel chatConversationModel) {
        this.chatConversationModel = chatConversationModel;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isFix() {
        return fix;
    }

    public void setFix(boolean fix) {
        this.fix = fix;
    }
}
