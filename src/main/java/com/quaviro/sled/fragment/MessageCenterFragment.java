/*
 * Shows the conversations in a RecyclerView with an empty-state text stacked in the same frame.
 * refresh rebuilds the shared conversations list from ChatConversationManager's ordered list. It
 * skips conversations without a last message and, when "isShowService" is false, service accounts.
 * It then updates the adapter, the empty view and, in tab mode, the tab badge with the unread
 * total. refresh runs when the view is created, when the fragment resumes, when a matching
 * broadcast arrives, when a row asks for it and after the badge is cleared.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.view.ChatConversationViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The message tab: one ChatConversationViewHolder row per conversation (chat with a user, a group, an
 * organisation or a service account), pinned and newest first. A tap opens the chat, a long press
 * deletes, pins or unpins it, and its badge can be dragged away. currTalkWithId tells the rest of the
 * app which chat is on screen.
 */
public class MessageCenterFragment extends SimplePageFragment {
    /**
     * Id of the chat on screen with "_onresume" or "_onPause" appended (set by the chat screen);
     * notifications are skipped for the chat the user is looking at.
     */
    public static String currTalkWithId;

    /**
     * Also acts as the "view built" flag, since refresh does nothing while it is null.
     */
    protected RecyclerView recyclerView;
    protected TextView emptyView;
    /**
     * The adapter's only data. refresh clears and refills it in place, so the adapter keeps
     * reading the same list object.
     */
    protected final List<DChatConversationModel> conversations = new ArrayList<DChatConversationModel>();
    protected RecyclerView.Adapter<ChatConversationViewHolder> adapter;
    /**
     * false hides service account conversations. It is read from the hosting activity's intent and
     * defaults to true.
     */
    protected boolean isShowService = true;

    /**
     * Each matching broadcast triggers a full reload rather than an update of one row.
     */
    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected String getDefaultTitle() {
        return "消息";
    }

    @Override
    protected View createContentView(Context context) {
        if (getActivity2() != null && getActivity2().getIntent() != null) {
            isShowService = getActivity2().getIntent().getBooleanExtra("isShowService", true);
        }
        FrameLayout frame = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setBackgroundColor(0xFFFFFFFF);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RecyclerView.Adapter<ChatConversationViewHolder>() {
            @Override
            public ChatConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The badge view is passed only when the host is a TabActivity; otherwise null is
                // passed.
                ChatConversationViewHolder holder = new ChatConversationViewHolder(getActivity2(),
                        getActivity2() instanceof TabActivity ? ((TabActivity) getActivity2()).getBezierBadgeView() : null, recyclerView) {
                    @Override
                    protected void refreshList() {
                        // A row that changes its conversation calls back here, and the whole list
                        // reloads.
                        refresh();
                    }
                };
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return holder;
            }

            @Override
            public void onBindViewHolder(ChatConversationViewHolder holder, int position) {
                holder.setModel(conversations.get(position));
            }

            @Override
            public int getItemCount() {
                return conversations.size();
            }
        };
        recyclerView.setAdapter(adapter);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText("暂无消息");
        emptyView.setTextColor(0xFF999999);
        emptyView.setGravity(Gravity.CENTER);
        // Added after the RecyclerView, so it draws on top. refresh switches it between visible
        // and gone.
        frame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    protected void initReceivers() {
        super.initReceivers();
        // Registration needs a hosting BaseActivity, and onDestroy applies the same check before
        // unregistering.
        if (getBaseActivity() != null) {
            // The update, read and unread-count actions all lead to the same refresh.
            IntentFilter filter = new IntentFilter(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
            filter.addAction(CommonStatic.ACTION_MESSAGE_READED);
            filter.addAction(CommonStatic.ACTION_MESSAGE_CENTER_TAB_UNREAD_COUNT_CHANGE);
            registerReceiver(updateReceiver, filter);
        }
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        refresh();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        if (getBaseActivity() != null) {
            try {
                // Errors from unregistering are printed and ignored, so super.onDestroy still
                // runs.
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean canClearMenuNotify() {
        return true;
    }

    /**
     * The badge was dragged away: every conversation counts as read.
     */
    @Override
    public void onMenuNotifyClear() {
        // Marks messages read through the message center API, then reloads so the rows and badge
        // show the new counts.
        ModuleApiManager.getMsgCenterApi().setMessageReaded();
        refresh();
    }

    /**
     * Reloads the conversations and the tab's unread badge.
     */
    public void refresh() {
        // Does nothing until createContentView has run. This also covers broadcasts or resumes
        // that arrive before the view exists.
        if (recyclerView == null) return;
        conversations.clear();
        List<DChatConversationModel> list = null;
        try {
            // On failure list stays null, so the page shows as empty and the badge total is zero.
            list = ChatConversationManager.getInstance().getListByOrder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int unread = 0;
        if (list != null) {
            for (DChatConversationModel model : list) {
                // a row shows the last message (ChatConversationViewHolder); a chat whose messages are all gone has none
                if (model == null || model.getMessageModel() == null) continue;
                // Service accounts are dropped before counting, so their unread messages never
                // reach the badge.
                if (!isShowService && model.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_ACCOUNT) continue;
                conversations.add(model);
                // Muted conversations are listed but add nothing to the badge, and negative counts
                // are clamped to zero. For example, counts 3, 5 (muted) and -1 give 3.
                if (!model.isNoNotify()) unread += Math.max(0, model.getUnreadCount());
            }
        }
        // The adapter is told only after the list is complete, so it never sees a partly rebuilt
        // list.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
        if (mode == Mode.TAB) {
            // An empty string clears the badge, and totals above 99 show "99+". For example, 150
            // shows "99+" and 42 shows "42".
            TabActivity.setMenuNotifyStatic(getTabKey(), unread <= 0 ? "" : (unread > 99 ? "99+" : String.valueOf(unread)));
        }
    }
}
