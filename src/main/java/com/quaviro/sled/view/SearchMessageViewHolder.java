/*
 * Builds one message-search result row in code and binds it to a DMessageModel. The constructor
 * puts the photo on the left and a vertical column on the right: sender name and send time on top,
 * message text below. It also sets a click handler on the whole row. setModel fills the views and
 * stores the model, and the click handler reads that field at tap time. So a recycled holder opens
 * whichever message was bound to it last.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ExpressionsFactory;

/**
 * A search result of one conversation: sender photo and name, send time and the message text.
 * A tap opens the conversation at that message.
 */
public class SearchMessageViewHolder extends RecyclerView.ViewHolder {

    protected Context context;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView timeView;
    protected TextView contentView;
    protected DMessageModel model;

    public SearchMessageViewHolder(Context context) {
        super(new LinearLayout(context));
        // The context is kept because the click handler needs it both to build the chat intent and
        // to start it.
        this.context = context;
        // dp values below are multiplied by this density and truncated to px.
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout root = (LinearLayout) itemView;
        root.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        photoView = new ImageView(context);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d));
        plp.rightMargin = (int) (10 * d);
        root.addView(photoView, plp);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(context);
        nameView = new TextView(context);
        nameView.setTextColor(0xFF666666);
        // The name takes the leftover width, so the time sits at the right end of the top line.
        top.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        timeView = new TextView(context);
        timeView.setTextColor(0xFF999999);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        top.addView(timeView);
        texts.addView(top);
        contentView = new TextView(context);
        contentView.setTextColor(0xFF333333);
        // Long messages are cut at two lines ending in an ellipsis.
        contentView.setMaxLines(2);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(contentView);
        root.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any model is bound does nothing.
                if(model == null)
                    return;
                // the chat opens at this message
                android.content.Intent intent = ModuleApiManager.getMsgCenterApi().makeChatIntent(SearchMessageViewHolder.this.context,
                        model.getTalkWithCompany(), model.getTalkWithId(), model.getTalkWithName(), model.getTalkWithType());
                // The whole message model rides along under "toMsg", next to the conversation
                // partner's company, id, name and type passed to makeChatIntent.
                intent.putExtra("toMsg", model);
                SearchMessageViewHolder.this.context.startActivity(intent);
            }
        });
    }

    public void setModel(DMessageModel model) {
        this.model = model;
        nameView.setText(model.getFromName());
        // A null send time shows blank; otherwise it shows the full year, month and day with
        // 24-hour time.
        timeView.setText(model.getSendTime() == null ? "" : DateFormat.format("yyyy-MM-dd HH:mm", model.getSendTime()));
        CharSequence content = model.getContent();
        // ExpressionsFactory turns expression codes in the text into their display form. A null
        // content skips this parsing and leaves the text view empty.
        if(content != null)
            content = ExpressionsFactory.getInstance().parseExpressionsOfContent(content.toString());
        contentView.setText(content);
        // The photo is looked up by the sender's id, not by the conversation partner's.
        ModuleApiManager.getContactApi().setUserPhoto(photoView, model.getFromId());
    }

    public DMessageModel getModel() {
        return model;
    }
}
