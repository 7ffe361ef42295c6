/*
 * Shows an auto-answer message as plain text: the content's brief, followed by one line per answer
 * item of the form 【key】content. Each key is read from the item's action parameter, parsed as INI
 * text, at section RequestAnswer and entry key. Text colour depends on whether the bubble belongs
 * to the other party or the user.
 */
package com.quaviro.message.view.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.ComplexMessageContentItemModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.UITools;

import java.util.List;

public class ComplexAutoAnswerMessageViewHolder extends MessageOrientationBubbleViewHolder{

    protected TextView textView;
    protected ComplexMessageContent messageContent;

    public ComplexAutoAnswerMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        textView = (TextView) layoutInflater.inflate(R.layout.chat_msg_content_text, null);
        setContentView(textView);
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        // Received bubbles use black text; initSelfAfterSetContentView sets white for the user's
        // own bubbles.
        textView.setTextColor(Color.BLACK);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        textView.setTextColor(Color.WHITE);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        try {
            messageContent = (ComplexMessageContent) msgEntity.getMessageContent();
            // The items are read from the message itself through
            // ComplexMessageContentItemModel.getListFromMsg, not from messageContent.
            List<ComplexMessageContentItemModel> contentItemModelList = ComplexMessageContentItemModel.getListFromMsg(msgEntity);
            // For example brief "Choose" with items keyed 1 and 2 gives "Choose\r\n【1】A\r\n【2】B".
            StringBuilder sb = new StringBuilder(messageContent.getBrief());
            for (ComplexMessageContentItemModel m : contentItemModelList){
                String actionParamString = m.getActionParam();
                IniReader iniReader = new IniReader(actionParamString);
                String key = iniReader.getValue("RequestAnswer", "key");
                sb.append("\r\n");
                sb.append("【");
                sb.append(key);
                sb.append("】");
                sb.append(m.getContent());
            }
            textView.setText(sb.toString());
        } catch (Exception e) {
            // Any failure in the cast, item parsing or INI reading replaces the whole text with
            // the localized data-parse-error string.
            e.printStackTrace();
            textView.setText(UITools.getLocaleTextResource(R.string.data_parse_error));
        }

    }
}
