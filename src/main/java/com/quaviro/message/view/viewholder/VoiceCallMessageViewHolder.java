/*
 * Renders a voice-call record message the same way as the video-call holder does. It uses the same
 * call layout and the static tinted icons cached on VideoCallMessageViewHolder, so both holder
 * types share one bitmap per side. The description comes from the "desc" field of the local extra
 * info. Read receipts are hidden, select mode is refused and the forward entry is dropped.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.plugin.ChatRtcPlugin;

import java.util.List;

import org.json.JSONObject;

public class VoiceCallMessageViewHolder extends MessageOrientationBubbleViewHolder {

    protected ImageView callIconView;
    protected TextView textView;

    public VoiceCallMessageViewHolder(View itemView, ChatRecycleView.Adapter viewHolderFactory, boolean isRecevice) {
        super(itemView, viewHolderFactory, isRecevice);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_call, null);
        callIconView = (ImageView) contentView.findViewById(R.id.call_icon_view);
        textView = (TextView) contentView.findViewById(R.id.text_view);
        setContentView(contentView);
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        // Uses the video-call holder's weak cache, so voice and video call bubbles share the same
        // icon bitmaps.
        callIconView.setImageBitmap(VideoCallMessageViewHolder.getOtherCallIcon());
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        callIconView.setImageBitmap(VideoCallMessageViewHolder.getSelfCallIcon());
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        checkMsgState();
        VoiceCallMessageContent messageContent = (VoiceCallMessageContent)msgEntity.getMessageContent();
        // Cleared first so a failed lookup leaves empty text rather than text from a recycled
        // message.
        textView.setText("");
        try {
            JSONObject extraInfo = msgEntity.getLocalExtraInfo();
            // A missing "desc" key or a null extra info throws, and the catch leaves the text
            // empty.
            textView.setText(extraInfo.getString("desc"));
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    protected void setRecReceiptView(){
        recReceiptTextView.setVisibility(View.GONE);
    }

    protected void checkMsgState(){
        // Only an unplayed message shown while no RTC call is busy resets all call message states
        // and refreshes this entity.
        if(!msgEntity.isPlayed() && !ChatRtcPlugin.isBusy()){
            MessageHelper.resetAllCallMsgStateWhenStart();
            msgEntity.refresh();
        }
    }

    @Override
    protected boolean canOpenSelectMode() {
        return false;
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> menuItemList = super.getContextMenuItemList();
        // Removes the forward entry by matching the base menu's label string.
        menuItemList.remove(getLongClickMenuForward());
        return menuItemList;
    }
}
