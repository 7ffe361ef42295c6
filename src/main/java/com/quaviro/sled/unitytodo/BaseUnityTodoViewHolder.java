/*
 * Holds the model bound to a to-do row and a click callback. The protected handleBaseClick first
 * passes the model to the listener, then opens the model's url in LinkWebviewActivity with the
 * model's title.
 */
package com.quaviro.sled.unitytodo;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.model.UnityTodoModel;

/**
 * Row of a unified to-do list. A tap tells the listener (which queues a status check and may
 * quick-deal the item) and then opens the item's page.
 */
public abstract class BaseUnityTodoViewHolder extends RecyclerView.ViewHolder {

    public interface TodoViewHolderListener {
        void onClick(UnityTodoModel model) throws Throwable;
    }

    protected UnityTodoModel model;
    protected TodoViewHolderListener listener;

    public BaseUnityTodoViewHolder(View itemView) {
        super(itemView);
    }

    public void setModel(UnityTodoModel model) {
        this.model = model;
    }

    public void setListener(TodoViewHolderListener listener) {
        this.listener = listener;
    }

    protected void handleBaseClick() throws Throwable {
        // With no model bound, a tap does nothing, not even the listener call.
        if (model == null) {
            return;
        }
        if (listener != null) {
            // Runs before the page opens. If it throws, the throw leaves this method and no page
            // is opened.
            listener.onClick(model);
        }
        String url = model.getUrl();
        // Rows with an empty url only notify the listener.
        if (!TextUtils.isEmpty(url)) {
            Context context = itemView.getContext();
            Intent intent = LinkWebviewActivity.createIntent(context, model.getTitle(), url, true);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
