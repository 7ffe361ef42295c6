/*
 * Binds one chat message row whose layout depends on whether the message was received or sent.
 * initialize inflates the matching cell, finds the avatar, name and content container, and wires
 * the avatar click to a user or account card. Subclasses then pass their message body to
 * setContentView, which swaps it into the container and finishes the wiring for that side. It must
 * run before a sent message is bound, because the send-status and receipt views are looked up
 * there. Binding through setMessageEntityCore or onBindViewHolder refreshes these views from
 * msgEntity.
 */
package com.quaviro.message.view.viewholder;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.message.view.fragment.RecReceiptMessageFragment;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;

public class MessageOrientationViewHolder extends MessageViewHolder{

    /**
     * Fixed at construction; it picks the inflated cell, which wiring setContentView does, and
     * which binding path runs, so it must match the layout the row was built for.
     */
    protected boolean isReceiver;

    protected ImageView photoView;
    protected TextView nameView;
    public ViewGroup contentLayout;
    protected View contentView;
    protected View sendStatusSending;
    protected View sendStatusFailed;
    protected TextView recReceiptTextView;
    /**
     * Looked up in initialize for both sides, while the send-status and receipt text views exist
     * only after setContentView on a sent row.
     */
    protected View recReceiptTipView;

    public MessageOrientationViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter);
        this.isReceiver = isReceiver;
    }

    protected View createCellLayout()
    {
        // Inflated with a null parent, so the cell is not attached here; initialize hands it to
        // addContentViewToLayout.
        View cellView;
        if(isReceiver)
            cellView = layoutInflater.inflate(R.layout.chat_msg_other_cell, null);
        else
            cellView = layoutInflater.inflate(R.layout.chat_msg_self_cell, null);
        return cellView;
    }


    @Override
    public void initialize()
    {
        super.initialize();

        addContentViewToLayout(createCellLayout());

        photoView = (ImageView) layout.findViewById(R.id.photo_view);
        nameView = (TextView) layout.findViewById(R.id.name_view);
        contentLayout = (ViewGroup) layout.findViewById(R.id.content_layout);
        recReceiptTipView = layout.findViewById(R.id.rec_receipt_tip_view);

        photoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // From type 1 opens a user card, with the chat button only in group or account
                // talks and only when the sender is not the logged-in user; type 5 opens an
                // account card without it; any other type does nothing.
                int fromType = msgEntity.getFromType();
                switch (fromType)
                {
                    case 1:
                        boolean isShowChatButton = false;
                        if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP || msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
                        {
                            isShowChatButton = !ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msgEntity.getFromId());
                        }
                        ModuleApiManager.getContactApi().startContactUserCardActivity(context, msgEntity.getFromId(), isShowChatButton);
                        break;
                    case 5:
                        ModuleApiManager.getContactApi().startContactAccountCardActivity(context, msgEntity.getFromId(), false);
                        break;
                }
            }
        });

    }

    protected void initOtherAfterSetContentView()
    {
        // Returning true consumes the long press, so the avatar click listener does not also fire;
        // without an adapter the press is swallowed.
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(adapter != null)
                {
                    adapter.onAvatarLongClick(msgEntity);
                }
                return true;
            }
        });
    }

    protected void initSelfAfterSetContentView()
    {
        sendStatusSending = layout.findViewById(R.id.send_status_sending);
        sendStatusFailed = layout.findViewById(R.id.send_status_failed);

        recReceiptTextView = (TextView)layout.findViewById(R.id.rec_receipt_text_view);

        sendStatusFailed.setOnClickListener(reSendClickListener);
        recReceiptTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only group talks open the receipt list, keyed by msgId; taps on a private-talk
                // label do nothing.
                if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP)
                {
                    Intent intent = NormalFragmentActivity.makeIntent(context, RecReceiptMessageFragment.class);
                    intent.putExtra("msgId", msgEntity.getMsgId());
                    context.startActivity(intent);
                }
            }
        });
    }

    View.OnClickListener reSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The status is persisted and the row redrawn before sending, so the spinner replaces
            // the failed icon while the send is under way.
            msgEntity.setResend(true);
            msgEntity.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
            msgEntity.update();

            refresh();

            MessageService.getClient().sendDMessage(msgEntity, null, null);
        }
    };

    protected void setContentView(View contentView)
    {
        this.contentView = contentView;

        // Clearing first keeps only the newest body when this is called again on the same holder.
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);

        if(isReceiver)
            initOtherAfterSetContentView();
        else
            initSelfAfterSetContentView();
    }

    public View getContentView()
    {
        return contentView;
    }


    @Override
    public void setMessageEntityCore(DMessageModel msgEntity)
    {
        super.setMessageEntityCore(msgEntity);

        // Name and avatar are refreshed only here, while onBindViewHolder below redoes just the
        // side-specific views.
        setUserInfoViews();
        if(!isReceiver)
        {
            setMessageEntityOnSelf();
        }
        else
        {
            setMessageEntityOnOther();
        }
    }

    @Override
    public void onBindViewHolder() {
        super.onBindViewHolder();

        if(!isReceiver)
        {
            setMessageEntityOnSelf();
        }
        else
        {
            setMessageEntityOnOther();
        }
    }

    protected void setUserInfoViews()
    {
        // The name shows only on received messages outside private talks, built from fromName and
        // fromId; the avatar is set in every case.
        if(!isReceiver)
        {
            nameView.setVisibility(View.GONE);
        }
        else
        {
            if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE)
            {
                nameView.setVisibility(View.GONE);
            }
            else
            {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(DUserModel.getDisplayName(msgEntity.getFromName(), msgEntity.getFromId()));
            }
        }

        ModuleApiManager.getContactApi().setAvatar(photoView, msgEntity.getFromType(), msgEntity.getFromId(), msgEntity.getFromName());
    }

    protected void setMessageEntityOnSelf()
    {
        setSendStatusViews();
        setRecReceiptView();
    }

    protected void setMessageEntityOnOther()
    {
    }

    protected void setSendStatusViews()
    {
        // INVISIBLE rather than GONE keeps the indicator's space, so the bubble does not shift
        // between sending, failed and sent.
        if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING)
        {
            sendStatusSending.setVisibility(View.VISIBLE);
            sendStatusFailed.setVisibility(View.INVISIBLE);
        }
        else if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_FAIL)
        {
            sendStatusSending.setVisibility(View.INVISIBLE);
            sendStatusFailed.setVisibility(View.VISIBLE);
        }
        else
        {
            sendStatusSending.setVisibility(View.INVISIBLE);
            sendStatusFailed.setVisibility(View.INVISIBLE);
        }
    }

    protected void setRecReceiptView()
    {
        // Since && binds tighter than ||, a message qualifies by its own receipt flag, or by the
        // global flag only in private talks; e.g. a sent private message without its flag still
        // qualifies when IS_NEED_RECEIPT_FOR_ALL_MSG is true.
        boolean isNeedShowRecRecepitView = msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SUCCESS
                && !msgEntity.getFromId().equals(msgEntity.getToId())
                && !msgEntity.getTalkWithId().contains("@")
                && msgEntity.getIsReadOnScreen() != BaseMessageModel.IS_READ_ON_SCREEN_UNKONW
                && (msgEntity.isNeedReadReceipt()
                    || ATCompileUtil.ATMessageCenter.IS_NEED_RECEIPT_FOR_ALL_MSG && msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE);

        if(isNeedShowRecRecepitView)
        {
            if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP)
            {
                // A read count of -1 triggers a refresh of the group counts before they are read
                // below.
                if(msgEntity.getRecReceiptReadedCount() == -1)
                    msgEntity.refreshRecReceiptCount();
            }
        }

        // Hiding first means every early return below leaves the label hidden.
        recReceiptTextView.setVisibility(View.GONE);

        if(!isNeedShowRecRecepitView)
            return;

        if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE)
        {
            recReceiptTextView.setVisibility(View.VISIBLE);
            recReceiptTextView.setText(msgEntity.getIsReadOnScreen() == BaseMessageModel.IS_READ_ON_SCREEN_READED ? getReadedString() : getUnreadedString());

            int color;
            if(msgEntity.getIsReadOnScreen() == BaseMessageModel.IS_READ_ON_SCREEN_READED)
            {
                color = 0xff999999;
            }
            else
            {
                color = BaseApplication.getInstanceResources().getColor(R.color.common_bg);
            }

            recReceiptTextView.setTextColor(color);
        }
        else if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP)
        {
            // With no counts known yet, the label stays hidden.
            if(msgEntity.getRecReceiptReadedCount() + msgEntity.getRecReceiptUnreadedCount() <= 0)
                return;

            recReceiptTextView.setVisibility(View.VISIBLE);

            if(msgEntity.getRecReceiptUnreadedCount() == 0) // 已全部阅读
            {
                recReceiptTextView.setText(getAllReadedString());
                recReceiptTextView.setTextColor(0xff999999);
            }
            else // 未全部阅读
            {
                // Three unread members, for example, pass "3" into the unreaded_person_count
                // template.
                recReceiptTextView.setText(StringUtil.format(getUnreadedPersonCountString(), msgEntity.getRecReceiptUnreadedCount() + ""));
                recReceiptTextView.setTextColor(BaseApplication.getInstanceResources().getColor(R.color.common_bg));
            }
        }

    }



    /**
     * Only received rows send the read instruction for msgEntity; on sent rows this does nothing.
     */
    protected void sendReadedWhenReceiver()
    {
        if(isReceiver)
        {
            MessageHelper.sendRecReceiptReadedInstruct(msgEntity);
        }
    }

    /**
     * These label getters can be overridden to change the receipt wording without touching
     * setRecReceiptView.
     */
    protected String getReadedString()
    {
        return UITools.getString(R.string.readed);
    }
    protected String getUnreadedString()
    {
        return UITools.getString(R.string.unreaded);
    }
    protected String getAllReadedString()
    {
        return UITools.getString(R.string.all_readed);
    }
    protected String getUnreadedPersonCountString()
    {
        return UITools.getString(R.string.unreaded_person_count);
    }
}
