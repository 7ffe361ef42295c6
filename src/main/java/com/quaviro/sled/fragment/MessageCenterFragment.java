package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The message tab: one row per conversation (chat with a user, a group, an organisation or a
 * service account), pinned and newest first, with its last message, time and unread count. A tap
 * opens the chat. currTalkWithId tells the rest of the app which chat is on screen.
 */
public class MessageCenterFragment extends SimplePageFragment {
    /**
     * Id of the chat on screen with "_onresume" or "_onPause" appended (set by the chat screen);
     * notifications are skipped for the chat the user is looking at.
     */
    public static String currTalkWithId;

    protected ListView listView;
    protected TextView emptyView;
    protected final List<DChatConversationModel> conversations = new ArrayList<DChatConversationModel>();
    protected ConversationAdapter adapter;
    protected boolean isShowService = true;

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
        listView = new ListView(context);
        listView.setBackgroundColor(0xFFFFFFFF);
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat(conversations.get(position));
            }
        });
        frame.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText("暂无消息");
        emptyView.setTextColor(0xFF999999);
        emptyView.setGravity(Gravity.CENTER);
        frame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    protected void initReceivers() {
        super.initReceivers();
        if (getBaseActivity() != null) {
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
        ModuleApiManager.getMsgCenterApi().setMessageReaded();
        refresh();
    }

    /**
     * Reloads the conversations and the tab's unread badge.
     */
    public void refresh() {
        if (listView == null) return;
        conversations.clear();
        List<DChatConversationModel> list = null;
        try {
            list = ChatConversationManager.getInstance().getListByOrder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int unread = 0;
        if (list != null) {
            for (DChatConversationModel model : list) {
                if (model == null) continue;
                if (!isShowService && model.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_ACCOUNT) continue;
                conversations.add(model);
                if (!model.isNoNotify()) unread += Math.max(0, model.getUnreadCount());
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
        if (mode == Mode.TAB) {
            TabActivity.setMenuNotifyStatic(getTabKey(), unread <= 0 ? "" : (unread > 99 ? "99+" : String.valueOf(unread)));
        }
    }

    protected void openChat(DChatConversationModel model) {
        DMessageModel last = model.getMessageModel();
        String name = last != null ? last.getTalkWithName() : null;
        ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity2(), model.getTalkWithCompany(), model.getTalkWithId(),
                TextUtils.isEmpty(name) ? model.getTalkWithId() : name, model.getTalkWithType());
    }

    /** The name of the conversation's user, group, unit or service account (its last message may be gone, burnt after reading), else its id. */
    protected String conversationName(DChatConversationModel model) {
        String id = model.getTalkWithId();
        String name = null;
        switch (model.getTalkWithType()) {
            case DChatConversationModel.TALK_WITH_TYPE_PRIVATE:
                DUserModel user = DUserModel.getUserById(id);
                name = user == null ? null : user.getName();
                break;
            case DChatConversationModel.TALK_WITH_TYPE_GROUP:
                DGroupModel group = DGroupModel.getById(id);
                name = group == null ? null : group.getName();
                break;
            case DChatConversationModel.TALK_WITH_TYPE_ORG:
                DOrganizationModel organization = DOrganizationModel.getById(id);
                name = organization == null ? null : organization.getName();
                break;
            case DChatConversationModel.TALK_WITH_TYPE_ACCOUNT:
                DAccountModel account = DAccountModel.getById(id);
                name = account == null ? null : account.getName();
                break;
        }
        return TextUtils.isEmpty(name) ? id : name;
    }

    protected int dp2(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources2().getDisplayMetrics());
    }

    protected class ConversationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp2(12), dp2(10), dp2(12), dp2(10));
            DChatConversationModel model = conversations.get(position);
            if (model.isForcedTop() || model.getTopTime() != null) {
                row.setBackgroundColor(0xFFF7F7F7);
            }
            DMessageModel last = model.getMessageModel();
            String name = last != null && !TextUtils.isEmpty(last.getTalkWithName()) ? last.getTalkWithName() : conversationName(model);

            TextView avatar = new TextView(context);
            avatar.setText(TextUtils.isEmpty(name) ? "?" : name.substring(0, 1));
            avatar.setTextColor(0xFFFFFFFF);
            avatar.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF3A7BD5);
            avatar.setBackground(circle);
            row.addView(avatar, new LinearLayout.LayoutParams(dp2(44), dp2(44)));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp2(12), 0, dp2(8), 0);
            TextView nameView = new TextView(context);
            nameView.setText(name);
            nameView.setSingleLine(true);
            nameView.setTextColor(0xFF333333);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            texts.addView(nameView);
            TextView briefView = new TextView(context);
            briefView.setSingleLine(true);
            briefView.setTextColor(0xFF999999);
            String brief = "";
            if (!TextUtils.isEmpty(model.getDraft())) {
                brief = "[草稿] " + model.getDraft();
            } else if (last != null) {
                try {
                    // a control message shows its tip (the keyword), as the chat does
                    brief = last.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL ? last.getKeyword()
                            : last.getMessageContent() != null ? last.getMessageContent().getBrief() : last.getContent();
                } catch (Exception e) {
                    brief = last.getContent();
                }
            }
            briefView.setText(brief);
            texts.addView(briefView);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout right = new LinearLayout(context);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.RIGHT);
            TextView timeView = new TextView(context);
            timeView.setTextColor(0xFFAAAAAA);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            if (last != null && last.getSendTime() != null) {
                timeView.setText(DateUtil.displayTimeNew(last.getSendTime()));
            }
            right.addView(timeView);
            int unread = model.getUnreadCount();
            if (unread > 0) {
                TextView badge = new TextView(context);
                badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
                badge.setTextColor(0xFFFFFFFF);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                badge.setGravity(Gravity.CENTER);
                badge.setPadding(dp2(5), 0, dp2(5), 0);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp2(9));
                bg.setColor(model.isNoNotify() ? 0xFFBBBBBB : 0xFFF43530);
                badge.setBackground(bg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp2(18));
                lp.gravity = Gravity.RIGHT;
                right.addView(badge, lp);
            }
            row.addView(right);
            return row;
        }
    }
}
