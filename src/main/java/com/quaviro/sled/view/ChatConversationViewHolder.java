/*
 * Binds one chat conversation to a message-center list row and turns taps on that row into
 * navigation and list actions. The constructor inflates the row, finds its child views and
 * attaches a BadgeView to the unread-count area. It also wires click, long-click and optional
 * drag-to-clear listeners, and each of these reads the conversation stored by setModel, so
 * setModel must run before any of them fire. setModel fills the avatar, type tag, preview text,
 * read marker, date and unread badge, using the static getMessageContent and
 * getDateStrFromMessageDate helpers. Pinning, unpinning and deleting save through the model and
 * MessageService, then call the refreshList hook.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.http.MessageService;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.AtSpan;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatConversationViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected TextView nameTv;
    protected ImageView photoIv;
    protected TextView typeIndicateView;
    protected TextView messTv;
    protected TextView dateTv;
    protected TextView hintView;
    protected TextView unreadView;
    protected View unreadCountLayout;
    protected View noDisturbingIconView;
    protected BadgeView badge;
    protected BezierBadgeView bezierBadgeView;
    protected RecyclerView recyclerView;
    /**
     * Null until setModel runs, and replaced on each rebind as the RecyclerView recycles this
     * holder, so the listeners act on whichever conversation is currently bound.
     */
    DChatConversationModel chatConversationModel;
    /**
     * Read once when the holder is constructed, so a holder keeps the user id of the session that
     * was logged in at that time.
     */
    String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

    public ChatConversationViewHolder(Context context, BezierBadgeView bezierBadgeView, RecyclerView recyclerView) {
        // Inflated with a null parent, so layout params declared on the row's root element are not
        // applied.
        super(LayoutInflater.from(context).inflate(R.layout.adapter_message_center_layout_item, null));

        this.context = context;
        this.bezierBadgeView = bezierBadgeView;
        this.recyclerView = recyclerView;

        photoIv = (ImageView) itemView.findViewById(R.id.photo);
        typeIndicateView = (TextView) itemView.findViewById(R.id.type_indicate_view);
        nameTv = (TextView) itemView.findViewById(R.id.name);
        messTv = (TextView) itemView.findViewById(R.id.mess);
        dateTv = (TextView) itemView.findViewById(R.id.date);
        hintView = (TextView) itemView.findViewById(R.id.hint_view);
        unreadView = (TextView) itemView.findViewById(R.id.unread_view);
        unreadCountLayout = itemView.findViewById(R.id.unread_count_layout);
        noDisturbingIconView = itemView.findViewById(R.id.no_disturbing_icon_view);

        // The badge wraps unreadCountLayout; setModel shows it with a count, or hides it, for each
        // conversation.
        badge = new BadgeView(context, unreadCountLayout);
        badge.setGravity(Gravity.CENTER);
        badge.setBadgeMargin(0);
        badge.setTextSize(10);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the holder was built with an Activity context, because
                // goToActivityChat takes an Activity.
                Activity activity = (Activity)context;
                DMessageModel msg = chatConversationModel.getMessageModel();
                if(msg == null)
                    return;
                String talkWithId = msg.getTalkWithId();
                String talkWithName = getTalkWithName(msg);
                int talkWithType = msg.getTalkWithType();
                // For private chats the stored user's name replaces the name saved with the
                // message only when the user record was updated on the server after the message
                // was sent, so a later rename wins over a stale name.
                if(talkWithType == DChatConversationModel.TALK_WITH_TYPE_PRIVATE){
                    DUserModel userModel = DUserModel.getUserById(talkWithId);
                    if(userModel != null && userModel.getLastUpdatedDateOnServer().after(msg.getSendTime()))
                        talkWithName = userModel.getName();
                }
                if(msg.getTalkWithType() != DChatConversationModel.TALK_WITH_TYPE_ACCOUNT)
                    ModuleApiManager.getMsgCenterApi().goToActivityChat(activity, msg.getTalkWithCompany(), talkWithId, talkWithName, talkWithType);
                else {
                    // Account conversations are converted to a MessageModel to read the app invoke
                    // type: type 1 runs ChatActionInvoker and marks the conversation read instead
                    // of opening a chat, and any other type opens the chat like the other kinds.
                    MessageModel oldMsg = msg.toAAModel();
                    int invokeType = oldMsg.getAppInvokeType();
                    if(invokeType == 1){
                        ChatActionInvoker.invoke(context, oldMsg);
                        ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReaded(talkWithId);
                    }else
                        ModuleApiManager.getMsgCenterApi().goToActivityChat(activity, msg.getTalkWithCompany(), talkWithId, talkWithName, talkWithType);
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Hides the soft keyboard before the popup is shown over the row.
                InputMethodManager.hideSoftInputFromWindow();
                final DMessageModel msgModel = chatConversationModel.getMessageModel();
                final String[] items;
                // Offers pin when the conversation has neither a top time nor a forced pin, and
                // unpin otherwise; setModel uses the same test to pick the pinned background.
                if(null == chatConversationModel.getTopTime() && !chatConversationModel.isForcedTop())
                    items = new String[]{UITools.getString(R.string.delete_message), UITools.getString(R.string.top_message)};
                else
                    items = new String[]{UITools.getString(R.string.delete_message), UITools.getString(R.string.cancel_top)};

                final CommonPopupWindow popupWindow = new CommonPopupWindow(context);
                popupWindow.showPopupWindow(v, getTalkWithName(msgModel), items, new CommonPopupWindow.PopupWindowItemClickListener() {

                    @Override
                    public void itemClick(int index) {
                        // The chosen item is matched by its text rather than by index, because the
                        // second slot holds either the pin or the unpin label.
                        if(items[index].contains(UITools.getString(R.string.delete_message))){
                            // Deletion goes through the message-center API, then a local
                            // ACTION_MESSAGE_CENTER_UPDATE broadcast is sent before refreshList
                            // runs.
                            ModuleApiManager.getMsgCenterApi().deleteChatConversation(chatConversationModel.getTalkWithId());
                            CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE));
                            refreshList();
                        }
                        else if(items[index].contains(UITools.getString(R.string.cancel_top))){
                            // A forced pin cannot be removed by the user: a long toast is shown
                            // and nothing is saved or sent.
                            if(chatConversationModel.isForcedTop()){
                                BaseApplication.Instance.postToast(R.string.be_set_to_force_top_cannot_cancel, Toast.LENGTH_LONG);
                                return;
                            }
                            // Unpinning clears the top time and saves the model locally, then asks
                            // MessageService to remove the stick for this talk-with id.
                            chatConversationModel.setTopTime(null);
                            chatConversationModel.save();

                            MessageService.deleteMsgStick(chatConversationModel.getTalkWithId());
                            refreshList();
                            refreshList();
                        }
                        else if(items[index].contains(UITools.getString(R.string.top_message))){

                            // Pinning stamps the current time as the top time, saves it, and
                            // registers the stick with MessageService using the message's
                            // talk-with type.
                            chatConversationModel.setTopTime(new Date());
                            chatConversationModel.save();
                            MessageService.addMsgStick(chatConversationModel.getTalkWithId(), msgModel.getTalkWithType());
                            refreshList();
                        }
                    }
                });

                return true;
            }
        });

        // Drag-to-clear is wired only when a BezierBadgeView was supplied; with null the badge
        // only shows counts.
        if(bezierBadgeView != null){
            bezierBadgeView.attach(badge, new BezierBadgeView.Listener() {
                @Override
                public void onStart() {
                    // The badge is hidden while the drag is in progress and is shown again by
                    // onCancel if the drag is abandoned.
                    badge.hide();
                    //至关重要，禁止RecyclerView拦截后续事件，否则触发ACTION_CANCEL事件，拖动效果受影响
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                }

                @Override
                public void onComplete() {
                    // A completed drag marks this talk-with id as read through the message-center
                    // API, keeps the badge hidden and broadcasts ACTION_MESSAGE_READED.
                    DMessageModel messageModel = chatConversationModel.getMessageModel();
                    ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReaded(messageModel.getTalkWithId());
                    badge.hide();
                    //调用消息中心acivity的刷新UI消息
                    Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_READED);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }

                @Override
                public void onCancel() {
                    // Restores the badge hidden in onStart.
                    badge.show();
                }
            });
        }
    }

    public void setModel(DChatConversationModel chatConversationModel) {
        // Stored first so the listeners see the new conversation even when binding stops early
        // because there is no message.
        this.chatConversationModel = chatConversationModel;

        // Pinned or force-pinned conversations get the set-top background; the background is set
        // before the null check, so it is updated even when binding stops.
        if(null == chatConversationModel.getTopTime() && !chatConversationModel.isForcedTop())
            itemView.setBackgroundResource(R.drawable.list_item_bg_selector);
        else
            itemView.setBackgroundResource(R.drawable.set_top_list_item_bg_selector);

        DMessageModel messageModel = chatConversationModel.getMessageModel();

        // Without a message only the background is updated and the rest of the binding is skipped.
        if(messageModel == null)
            return;

        ModuleApiManager.getContactApi().setAvatar(photoIv, messageModel.getTalkWithType(), messageModel.getTalkWithId(), getTalkWithName(messageModel));

        setTypeIndicateView(chatConversationModel);

        String hint = null;
        String content = getMessageContent(loginUserId, messageModel);

        // Tag values are de-duplicated in their original order and joined with no separator:
        // values "A", "B", "A" give the hint "AB". A non-empty tag list sets the hint to at least
        // an empty string.
        List<DChatConversationTagModel> tagList = chatConversationModel.getTagList();
        if(!tagList.isEmpty()){
            hint = "";
            ArrayList<String> texts = new ArrayList<String>();
            for(DChatConversationTagModel tagModel : tagList){
                String text = tagModel.getValue();
                if(!texts.contains(text))
                    texts.add(text);
            }
            if(!texts.isEmpty())
                hint = ArrayUtil.join(texts, "");
        }

        // Bulletin messages get the latest-notice prefix unless one of the tags has the key
        // NEW_BULLETIN.
        if(messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN) {
            boolean hasBulletinTag = false;
            for(DChatConversationTagModel model : tagList) {
                if("NEW_BULLETIN".equals(model.getKey())) {
                    hasBulletinTag = true;
                }
            }
            if(!hasBulletinTag) {
                content = UITools.getLocaleTextResource(R.string.the_latest_notice) + content;
            }
        }

        // A draft is shown only when the tags gave no hint; it then takes over the hint label and
        // replaces the preview with the draft passed through AtSpan.replaceDisplay.
        if(TextUtils.isEmpty(hint) && !TextUtils.isEmpty(chatConversationModel.getDraft())) {
            hint = UITools.getLocaleTextResource(R.string.draft);
            content = AtSpan.replaceDisplay(chatConversationModel.getDraft());
        }

        if(TextUtils.isEmpty(hint))
            hintView.setVisibility(View.GONE);
        else {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(hint);
        }
        // Expressions are localized after every prefix and draft substitution, so the final
        // preview text is the one converted.
        content = ExpressionsFactory.getInstance().expressionsMultiLanguage(content);
        messTv.setText(content);

        // Reset first because a recycled holder may still show the marker from the previous
        // conversation.
        unreadView.setVisibility(View.GONE);
        // The marker is shown only for a private-chat message that the current user sent to
        // someone other than themselves and that is still unread on screen.
        if(messageModel.getIsReadOnScreen() != BaseMessageModel.IS_READ_ON_SCREEN_UNKONW
                && messageModel.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_PRIVATE //私聊
                && messageModel.getFromId().equals(loginUserId) //自己发的
                && !messageModel.getFromId().equals(messageModel.getToId()) //不是发给自己
                && messageModel.getIsReadOnScreen() == BaseMessageModel.IS_READ_ON_SCREEN_UNREAD) { //未读
            String unreadText;
            // File and disk-share messages read as not received rather than unread.
            if(messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_FILE || messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE)
                unreadText = UITools.getString(R.string.not_received_file);
            else
                unreadText = UITools.getString(R.string.unreaded);
            unreadView.setText("[" + unreadText + "]");
            unreadView.setVisibility(View.VISIBLE);
        }
        nameTv.setText(getTalkWithName(messageModel));
        dateTv.setText(getDateStrFromMessageDate(messageModel.getSendTime()));

        // Counts of 100 or more display as "99+" (100 shows "99+", 99 shows "99"), and a muted
        // conversation uses the tab_notify_bg2 background. With no unread messages the badge is
        // hidden and a muted conversation shows the no-disturb icon instead.
        int unreadCount = chatConversationModel.getUnreadCount();
        noDisturbingIconView.setVisibility(View.GONE);
        if(unreadCount > 0){
            badge.show();
            if(unreadCount >= 100){
                badge.setText("99+");
            }
            else
                badge.setText("" + unreadCount);
            if(chatConversationModel.isNoNotify())
                badge.setBackgroundResource(R.drawable.tab_notify_bg2);
            else
                badge.setBackgroundResource(R.drawable.tab_notify_bg);
        } else {
            badge.hide();
            if(chatConversationModel.isNoNotify())
                noDisturbingIconView.setVisibility(View.VISIBLE);
        }

        // A conversation whose talk-with id is the login user's own id is shown as file transfer;
        // this runs last so it overrides the name and avatar set above.
        if(loginUserId.equals(messageModel.getTalkWithId()))
            setViewsWhenSelf(chatConversationModel);
    }

    /**
     * Uses the name stored on the message, except for account conversations when the current
     * language is not zh-cn, where the account record's name is used if one exists.
     */
    protected String getTalkWithName(DMessageModel messageModel){
        String name = messageModel.getTalkWithName();
        if(!"zh-cn".equals(ModuleApiManager.getSettingApi().getCurrentLanguage(com.quaviro.sled.atcompile.BaseApplication.Instance))
                && messageModel.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_ACCOUNT) {
            DAccountModel accountModel = DAccountModel.getById(messageModel.getTalkWithId());
            if(accountModel != null)
                name = accountModel.getName();
        }
        return name;
    }

    protected void setTypeIndicateView(DChatConversationModel chatConversationModel){
        // Hidden first, so types not handled below (including same-company private chats) show no
        // indicator on a recycled row.
        typeIndicateView.setVisibility(View.GONE);
        // Foreign-company private chats take precedence over the type switch and show the user's
        // foreign-company mark.
        if(chatConversationModel.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_PRIVATE
                && !LoginInfo.isSameCompany(chatConversationModel.getMessageModel().getTalkWithCompany(), chatConversationModel.getTalkWithId())){
            typeIndicateView.setTextColor(context.getResources().getColor(R.color.chatconversation_foreign_company_indicate_bg));
            typeIndicateView.setBackgroundResource(R.drawable.chatconversation_foreign_company_indicate_bg);
            typeIndicateView.setText(DUserModel.getForeignCompanyMark(chatConversationModel.getTalkWithId()));
            typeIndicateView.setVisibility(View.VISIBLE);
        }
        else {
            switch (chatConversationModel.getTalkWithType()){
                case DChatConversationModel.TALK_WITH_TYPE_GROUP: {
                    typeIndicateView.setTextColor(context.getResources().getColor(R.color.chatconversation_group_indicate_bg));
                    typeIndicateView.setBackgroundResource(R.drawable.chatconversation_group_indicate_bg);
                    typeIndicateView.setText(R.string.short_group);
                    typeIndicateView.setVisibility(View.VISIBLE);
                }
                break;
                // Talk-with type 6 shows the short_project label.
                case 6: {
                    typeIndicateView.setTextColor(context.getResources().getColor(R.color.chatconversation_project_indicate_bg));
                    typeIndicateView.setBackgroundResource(R.drawable.chatconversation_project_indicate_bg);
                    typeIndicateView.setText(R.string.short_project);
                    typeIndicateView.setVisibility(View.VISIBLE);
                }
                break;
                case DChatConversationModel.TALK_WITH_TYPE_ORG: {
                    typeIndicateView.setTextColor(context.getResources().getColor(R.color.chatconversation_organization_indicate_bg));
                    typeIndicateView.setBackgroundResource(R.drawable.chatconversation_organization_indicate_bg);
                    typeIndicateView.setText(R.string.short_organ);
                    typeIndicateView.setVisibility(View.VISIBLE);
                }
                break;
                case DChatConversationModel.TALK_WITH_TYPE_ACCOUNT: {
                    typeIndicateView.setTextColor(context.getResources().getColor(R.color.chatconversation_account_indicate_bg));
                    typeIndicateView.setBackgroundResource(R.drawable.chatconversation_account_indicate_bg);
                    typeIndicateView.setText(R.string.short_account);
                    typeIndicateView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    protected void setViewsWhenSelf(DChatConversationModel chatConversationModel){
        nameTv.setText(R.string.file_transfer);
        // Cancels any pending avatar load so that an image arriving late from setAvatar cannot
        // replace the file transfer icon.
        BGImageLoader.getInstance().cancelDisplayTask(photoIv);
        photoIv.setImageResource(R.drawable.ic_file_transfer);
    }

    public DChatConversationModel getModel() {
        return chatConversationModel;
    }

    /**
     * Empty in this class; deleting, pinning and unpinning call it, so a list refresh happens only
     * where a subclass overrides it.
     */
    protected void refreshList(){

    }

    /**
     * The local system message id always gets the fixed system tip text. Otherwise the keyword is
     * used, except for read-receipt messages not yet played or delete-after-read messages. These
     * get a bracketed label, with the keyword appended when the current user is the sender. In
     * group or org chats a non-cancel message is also prefixed with "me" or with "name: ", so a
     * receipt from another member reads "name: [label]".
     */
    public static String getMessageContent(String loginUserId, DMessageModel messageModel){
        String content;
        if(messageModel.getMsgId().equals("MSG_CTR_LOCAL_SYS_MSG"))
            content = BaseApplication.Instance.getText(R.string._msgctr_system_tip_text).toString();
        else {
            content = messageModel.getKeyword();
            if(messageModel.isNeedReadReceipt() && !messageModel.isPlayed()){
                content = "[" + BaseApplication.Instance.getText(R.string.rec_receipt_message).toString() + "]";
                if(loginUserId.equals(messageModel.getFromId()))
                    content += messageModel.getMessageContent().getMsgKeyword();
                if(messageModel.getMsgType() != BaseMessageModel.MSG_TYPE_CANCEL && (messageModel.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_GROUP || messageModel.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_ORG)){
                    if(loginUserId.equals(messageModel.getFromId()))
                        content = UITools.getLocaleTextResource(R.string.me_) + content;
                    else
                        content = messageModel.getFromName() + ": " + content;
                }
            } else if(messageModel.isDeleteAfterRead()){
                content = "[" + BaseApplication.Instance.getText(R.string.delete_after_read_message).toString() + "]";
                if(loginUserId.equals(messageModel.getFromId()))
                    content += messageModel.getMessageContent().getMsgKeyword();
                if(messageModel.getMsgType() != BaseMessageModel.MSG_TYPE_CANCEL && (messageModel.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_GROUP || messageModel.getTalkWithType() == DChatConversationModel.TALK_WITH_TYPE_ORG)){
                    if(loginUserId.equals(messageModel.getFromId()))
                        content = UITools.getLocaleTextResource(R.string.me_) + content;
                    else
                        content = messageModel.getFromName() + ": " + content;
                }
            }
        }
        return content;
    }

    public static String getDateStrFromMessageDate(Date date){
        try {
            // A null date throws inside the try and is caught along with any DateUtil exception,
            // so the method returns null and the date view shows empty text.
            return DateUtil.getDateContent(date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
