/*
 * Renders a generic action message as an icon, title and description in a chat bubble. Binding
 * caches the parsed content in messageContent. A tap hands the content's action parameters, plus
 * default title and target values, to the discovery API and then calls sendReadedWhenReceiver.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.Common1MessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class Common1MessageViewHolder extends MessageOrientationBubbleViewHolder implements View.OnClickListener{
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView descView;

    protected Common1MessageContent messageContent;

    public Common1MessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_common1, null);
        iconView = (ImageView) contentView.findViewById(R.id.icon_view);
        titleView = (TextView) contentView.findViewById(R.id.title_view);
        descView = (TextView) contentView.findViewById(R.id.desc_view);
        setContentView(contentView);
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        // Gives the sender's own bubble the inverted white background.
        contentLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_inversion_white_content_selector);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        messageContent = (Common1MessageContent) msgEntity.getMessageContent();

        {
            // The default icon is set first so a reused holder never keeps the previous message's
            // icon when this message has none or while the image loads.
            iconView.setImageResource(R.drawable.ic_service_default);
            if(!TextUtils.isEmpty(messageContent.getIcon())){
                // The icon path is turned into a full URL by HttpRequestClient.getFileUrl and
                // loaded asynchronously by Universal Image Loader.
                ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(messageContent.getIcon()),iconView);
            }

            // Title and description colours come from shared constants, not from the layout.
            titleView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_TITLE_COLOR);
            descView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_DESC_COLOR);
        }

        titleView.setText(messageContent.getTitle());
        descView.setText(messageContent.getDesc());
    }

    @Override
    public void onClick(View v) {
        try {
            // Defaults passed alongside the action parameters; the talk type is sent as text, so
            // type 2 becomes "2".
            Map<String, String> defaultParams = new HashMap<>();
            defaultParams.put("title", messageContent.getTitle());
            defaultParams.put("targetType", "" + msgEntity.getTalkWithType());
            defaultParams.put("targetId", msgEntity.getTalkWithId());
            ModuleApiManager.getDiscoveryApi().invoke(context, messageContent.getActionParams(), defaultParams);
            // Reached only when invoke returns normally; if it throws, the exception is printed
            // and this call is skipped.
            sendReadedWhenReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
