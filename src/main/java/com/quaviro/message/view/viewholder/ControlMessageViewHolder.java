/*
 * Shows a control message as one clickable line of keyword text, and hides the whole row when
 * there is no keyword. A click re-reads the bound message's JSON content at that moment and takes
 * its action_param. It then passes that value, together with the message id and conversation
 * fields, to the discovery API.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ControlMessageViewHolder extends MessageViewHolder {

    protected TextView textView;

    public ControlMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public void initialize() {
        super.initialize();

        View view = LayoutInflater.from(context).inflate(R.layout.chat_msg_content_control, null);
        textView = (TextView) view.findViewById(R.id.text_view);
        addContentViewToLayout(view);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The JSON is parsed on each click, so the listener set once in initialize()
                    // acts on whichever message is bound when tapped.
                    JSONObject json = new JSONObject(msgEntity.getContent());
                    String actionParam = json.getString("action_param");
                    Map<String, String> params = new HashMap<>();
                    params.put("msgId", msgEntity.getMsgId());
                    params.put("talkWithCompany", msgEntity.getTalkWithCompany());
                    // The talk type is an int, so it is turned into a string to fit the String
                    // map.
                    params.put("talkWithType", ""+msgEntity.getTalkWithType());
                    params.put("talkWithId", msgEntity.getTalkWithId());
                    params.put("talkWithName", msgEntity.getTalkWithName());
                    ModuleApiManager.getDiscoveryApi().invoke(context, actionParam, params);
                }
                catch (Throwable ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);

        // Both branches set visibility because a holder hidden for one message can later be bound
        // to one that has a keyword.
        if(TextUtils.isEmpty(msgEntity.getKeyword())){
            itemView.setVisibility(View.GONE);
        }
        else {
            itemView.setVisibility(View.VISIBLE);
            textView.setText(msgEntity.getKeyword());
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        return null;
    }
}
