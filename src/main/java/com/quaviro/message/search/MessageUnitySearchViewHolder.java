/*
 * Binds one DMessageModel into a SearchRowViews row. setModel keeps the message so the click
 * listener can build a chat intent through ModuleApiManager's message-center API and attach the
 * message as the "toMsg" extra. The showDate flag, set through showDateView, decides at bind time
 * whether the date text is filled.
 */
package com.quaviro.message.search;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A search result row for one message: chat name (or sender), the matching text with the search
 * value highlighted and, optionally, the date. Tapping it opens the chat at that message.
 */
public class MessageUnitySearchViewHolder extends RecyclerView.ViewHolder {
    protected final SearchRowViews views;
    protected DMessageModel msg;
    /**
     * Starts true, so the date shows unless showDateView(false) is called.
     */
    protected boolean showDate = true;

    public MessageUnitySearchViewHolder(Context context) {
        this(new SearchRowViews(context));
    }

    protected MessageUnitySearchViewHolder(SearchRowViews views) {
        super(views.root);
        this.views = views;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msg == null) return;
                Intent intent = ModuleApiManager.getMsgCenterApi().makeChatIntent(v.getContext(), msg.getTalkWithCompany(),
                        msg.getTalkWithId(), msg.getTalkWithName(), msg.getTalkWithType());
                intent.putExtra("toMsg", (Serializable) msg);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Call before setModel: setModel reads showDate when filling the date, so turning it on later
     * only reveals whatever text the last bind left.
     */
    public void showDateView(boolean show) {
        showDate = show;
        views.dateView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setModel(String searchValue, DMessageModel msg) {
        this.msg = msg;
        // Falls back to the sender's name when the chat name is empty.
        String title = msg.getTalkWithName();
        if (TextUtils.isEmpty(title)) title = msg.getFromName();
        views.titleView.setText(title);
        // The keyword field is preferred and the content used only when it is empty; highlight
        // then marks searchValue in whichever was chosen.
        String text = msg.getKeyword();
        if (TextUtils.isEmpty(text)) text = msg.getContent();
        views.detailView.setText(SearchRowViews.highlight(text, searchValue));
        if (showDate && msg.getSendTime() != null) {
            // Year, month and day as four, two and two digits joined by hyphens, in the default
            // locale.
            views.dateView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(msg.getSendTime()));
        } else {
            // Cleared so a recycled row does not keep a previous message's date.
            views.dateView.setText(null);
        }
    }

    public DMessageModel getModel() {
        return msg;
    }
}
