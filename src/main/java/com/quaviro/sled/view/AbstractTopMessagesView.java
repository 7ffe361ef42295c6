/*
 * Holds the pinned messages of one conversation in messages, newest first. load fills the list
 * from the TopMessageModel table. addTopMessage, deleteTopMessage and readed change it in memory,
 * and each change ends in refreshView so the subclass redraws. openMessage marks a message read
 * and saves it, then runs its action parameters through the discovery API. load must come first,
 * because openMessage uses the conversation fields it sets.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.activeandroid.query.Select;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pinned messages (bulletins) above a chat. Subclasses decide how they are shown; this keeps
 * the list of the conversation (newest first), follows additions, deletions and reads, and opens
 * a message through its action.
 */
public abstract class AbstractTopMessagesView extends FrameLayout {

    protected String talkWithId;
    protected int talkWithType;
    protected String talkWithName;
    protected String talkWithCompany;
    /**
     * Ordered newest first; addTopMessage keeps at most one entry per refId.
     */
    protected final List<TopMessageModel> messages = new ArrayList<TopMessageModel>();
    /**
     * Starts true; only onResume and onPause change it.
     */
    protected boolean resumed = true;

    public AbstractTopMessagesView(Context context) {
        super(context);
    }

    public AbstractTopMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected int dp(float v) {
        // The cast truncates: 10.9 becomes 10, not 11.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /** Shows the messages of the current list. */
    protected abstract void refreshView();

    public void load(String talkWithId, int talkWithType, String talkWithName, String talkWithCompany) {
        this.talkWithId = talkWithId;
        this.talkWithType = talkWithType;
        this.talkWithName = talkWithName;
        this.talkWithCompany = talkWithCompany;
        // The list is cleared before the query, so a null talkWithId or a failed query leaves it
        // empty. refreshView still runs in both cases.
        messages.clear();
        if(talkWithId != null) {
            try {
                List<TopMessageModel> list = new Select().from(TopMessageModel.class)
                        .where("talkWithId=? and isDeleted=0", talkWithId).orderBy("createdDate DESC").execute();
                if(list != null)
                    messages.addAll(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshView();
    }

    public void addTopMessage(TopMessageModel model) {
        if(model == null)
            return;
        // Any older entry with the same refId is dropped first. The model then takes the top, so a
        // re-pinned message moves up instead of appearing twice.
        deleteFromList(model.getRefId());
        messages.add(0, model);
        refreshView();
    }

    public void deleteTopMessage(String refId) {
        if(deleteFromList(refId))
            refreshView();
    }

    protected boolean deleteFromList(String refId) {
        boolean removed = false;
        // Walking backwards keeps the indexes not yet visited valid while entries are removed.
        // Every match is removed, not only the first.
        for(int i = messages.size() - 1; i >= 0; i--) {
            if(TextUtils.equals(messages.get(i).getRefId(), refId)) {
                messages.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    /** The bulletin was read elsewhere. */
    public void readed(String refId) {
        // Only the in-memory models change; nothing is saved here. refreshView runs even when no
        // refId matched.
        for(TopMessageModel m : messages)
            if(TextUtils.equals(m.getRefId(), refId))
                m.setReaded(true);
        refreshView();
    }

    /** Marks the message read and stores that. */
    protected void markRead(TopMessageModel model) {
        model.setReaded(true);
        try {
            model.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens the message through its action and marks it read. */
    protected void openMessage(TopMessageModel model) {
        // The read state is saved and redrawn even when the message has no action to run.
        markRead(model);
        refreshView();
        if(TextUtils.isEmpty(model.getActionParams()))
            return;
        // These defaults give the action the conversation's id, name and type.
        Map<String, String> params = new HashMap<String, String>();
        params.put("talkWithId", talkWithId);
        params.put("talkWithName", talkWithName);
        params.put("talkWithType", String.valueOf(talkWithType));
        try {
            ModuleApiManager.getDiscoveryApi().invoke(getContext(), model.getActionParams(), params, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }
}
