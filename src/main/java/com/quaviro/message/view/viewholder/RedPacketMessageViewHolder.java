/*
 * Renders a red packet message as an image plus a comment line. Each bind casts the content to
 * RedPacketMessageContent and stores it. A tap hands the sender's id, name and type, together with
 * that content's action parameter, to the discovery module API.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.RedPacketMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.HashMap;
import java.util.Map;

public class RedPacketMessageViewHolder extends MessageOrientationBubbleViewHolder {
    protected ImageView imageView;
    protected TextView textView;
    /**
     * Replaced on every bind, so the click handler always acts on the message bound last.
     */
    protected RedPacketMessageContent messageContent;

    public RedPacketMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View view = layoutInflater.inflate(R.layout.chat_msg_content_red_packet, null);
        imageView = view.findViewById(R.id.image_view);
        textView = view.findViewById(R.id.text_view);
        setContentView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any Throwable from building the parameters or from the module call is printed
                // and swallowed, so a failing tap does nothing instead of crashing.
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("fromId", msgEntity.getFromId());
                    params.put("fromName", msgEntity.getFromName());
                    // Concatenating with "" turns the sender type into the String that the map
                    // requires.
                    params.put("fromType", msgEntity.getFromType() + "");
                    ModuleApiManager.getDiscoveryApi().invoke(context, messageContent.getActionParam(), params);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        // The cast throws ClassCastException if the holder is bound to a message whose content is
        // not a red packet.
        messageContent = (RedPacketMessageContent) msgEntity.getMessageContent();
        BGImageLoader.getInstance().displayImage(messageContent.getPacketImg(), imageView);
        textView.setText(messageContent.getComments());
    }

}
