package com.quaviro.sled.view.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A list row standing in for a row that could not be made: it shows the error message.
 */
public class ErrorViewHolder extends RecyclerView.ViewHolder {

    protected final String message;

    public ErrorViewHolder(Context context, String message) {
        super(createView(context, message));
        this.message = message;
    }

    protected static TextView createView(Context context, String message) {
        TextView tv = new TextView(context);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFFCC3333);
        tv.setText(message == null ? "" : message);
        return tv;
    }

    public String getMessage() {
        return message;
    }
}
