/*
 * Builds one read-receipt list row in code and fills it from a DReadReceiptMessage. The
 * constructor makes a horizontal LinearLayout the holder's itemView, holding the photo, the name
 * and the read time. setModel sets both texts, hands the photo view and user id to the contact
 * API, and keeps the model so getModel returns the last one bound.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.DReadReceiptMessage;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * A row of the read-receipt list: the member's photo and name, and when the message was read.
 */
public class RecReceiptMessageViewHolder extends RecyclerView.ViewHolder {

    protected ImageView photoView;
    protected TextView nameView;
    protected TextView timeView;
    protected DReadReceiptMessage model;

    public RecReceiptMessageViewHolder(Context context) {
        super(new LinearLayout(context));
        // Sizes below are dp values turned into px by multiplying by the screen density and
        // truncating. At density 2.0, the 40 dp photo becomes 80 px and the 12 dp side padding
        // becomes 24 px.
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout root = (LinearLayout) itemView;
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        photoView = new ImageView(context);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d));
        plp.rightMargin = (int) (10 * d);
        root.addView(photoView, plp);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setTextColor(0xFF333333);
        // Zero width with weight 1 lets the name take all the space the photo and time leave,
        // which pushes the time to the right edge.
        root.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        timeView = new TextView(context);
        timeView.setTextColor(0xFF999999);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        root.addView(timeView);
    }

    public void setModel(DReadReceiptMessage model) {
        this.model = model;
        nameView.setText(model.getUserName());
        // The time stays blank unless the message is marked read and has a read time. When shown,
        // it is two-digit month and day, then 24-hour hours and minutes.
        timeView.setText(model.isReaded() && model.getReadTime() != null
                ? DateFormat.format("MM-dd HH:mm", model.getReadTime()) : "");
        ModuleApiManager.getContactApi().setUserPhoto(photoView, model.getUserId());
    }

    public DReadReceiptMessage getModel() {
        return model;
    }
}
