/*
 * An ArrayList of conversation models with a linear lookup: find walks the list in order and
 * returns the first model whose talkWithId equals the argument, or null when none does.
 */
package com.quaviro.sled.tcp.link;

import com.quaviro.sled.model.DChatConversationModel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The conversations held in memory by ChatConversationManager (one entry per talkWithId).
 */
public class ChatConversationMemoryList extends ArrayList<DChatConversationModel> {
    public ChatConversationMemoryList() {
    }

    public ChatConversationMemoryList(Collection<? extends DChatConversationModel> c) {
        super(c);
    }

    public DChatConversationModel find(String talkWithId) {
        // A null id returns null without scanning. A model whose own talkWithId is null never
        // matches, because equals is called on the argument.
        if (talkWithId == null) return null;
        for (DChatConversationModel model : this) {
            if (talkWithId.equals(model.getTalkWithId())) return model;
        }
        return null;
    }
}
