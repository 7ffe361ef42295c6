/*
 * Wraps a SearchRowViews row for a MessageSearchChatConversationModel. setModel stores the model
 * and search text and fills the title and count line; the click listener set up in the constructor
 * reads those stored fields to open MessageSearchByTalkWithFragment through
 * NormalFragmentActivity.
 */
package com.quaviro.message.search;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quaviro.sled.activity.NormalFragmentActivity;

/**
 * A search result row for a conversation with several matching messages. Tapping it lists those
 * messages (MessageSearchByTalkWithFragment).
 */
public class MessageSearchChatConversationViewHolder extends RecyclerView.ViewHolder {
    protected final SearchRowViews views;
    protected String searchValue;
    protected MessageSearchChatConversationModel model;

    public MessageSearchChatConversationViewHolder(Context context) {
        this(new SearchRowViews(context));
    }

    protected MessageSearchChatConversationViewHolder(SearchRowViews views) {
        super(views.root);
        this.views = views;
        // The date column stays hidden for good, since a conversation row has no single date.
        views.dateView.setVisibility(View.GONE);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that arrive before the first setModel.
                if (model == null) return;
                Intent intent = NormalFragmentActivity.makeIntent(v.getContext(), MessageSearchByTalkWithFragment.class);
                intent.putExtra("talkWithType", model.getTalkWithType());
                intent.putExtra("talkWithId", model.getTalkWithId());
                intent.putExtra("talkWithName", model.getTalkWithName());
                // Forwarded so the per-conversation page searches the same text.
                intent.putExtra("searchValue", searchValue);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * model must be non-null; for count 3 the detail line reads "3 related messages".
     */
    public void setModel(String searchValue, MessageSearchChatConversationModel model) {
        this.searchValue = searchValue;
        this.model = model;
        views.titleView.setText(model.getTalkWithName());
        views.detailView.setText(model.getCount() + " related messages");
    }

    public MessageSearchChatConversationModel getModel() {
        return model;
    }
}
