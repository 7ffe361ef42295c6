/*
 * Shows a location-sharing notice as a single line of text with a location icon. Tapping it opens
 * the sharing screen while that conversation's session is running. setMessageEntityCore reads
 * "cmd" from the message's JSON content, and only cmd 1 updates the text and its colour. The two
 * post-setContentView hooks put the icon before the text for one bubble side and after it for the
 * other. The context menu and the read-receipt view are turned off.
 */
package com.quaviro.message.view.viewholder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.LocationShare.SingleLocationShareService;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DLocationShareSessionModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

public class SharedLocationMessageViewHolder extends MessageOrientationBubbleViewHolder {

    /**
     * On a parse failure this keeps the value from the previous bind, or 0 on a fresh holder.
     */
    private int cmd ;
    /**
     * Kept as a field and padded on each bind. The endsWith and startsWith checks stop repeated
     * binds from stacking more than one space on a side.
     */
    private String text = UITools.getLocaleTextResource(R.string.who_start_location_sharing);
    private TextView textView;

    public SharedLocationMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }
    @Override
    public void initialize() {
        super.initialize();
        textView = (TextView) layoutInflater.inflate(R.layout.chat_msg_content_text, null);
        // getTextSize returns pixels, so the size is scaled by the user's text multiple and set
        // back in pixel units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textView.getTextSize()* ModuleApiManager.getSettingApi().getTextSizeMultiple());
        setContentView(textView);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The session id comes from the talk-with id, so a tap does nothing once that
                // conversation's sharing session has stopped.
                if (DLocationShareSessionModel.isRunning(msgEntity.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msgEntity.getTalkWithId()))) {
                    // In a group chat, only members may open the sharing screen
                    if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP){
                        if(!DGroupUserRelationModel.isExists(msgEntity.getTalkWithId(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
                            return;
                    }
                    SingleLocationShareService.startLocationShareFragment(context, true,msgEntity.getTalkWithType(),
                            msgEntity.getTalkWithId(), msgEntity.getTalkWithCompany(), msgEntity.getTalkWithName());
                }
            }
        });
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        try {
            String content = msgEntity.getContent() ;
            this.cmd = JsonUtil.getInteger(new JSONObject(content),"cmd");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        switch (this.cmd) {
            case 1:
                // The current user's own notice is padded after the text, and anyone else's is
                // padded before it.
                if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msgEntity.getFromId())) {
                    if(!text.endsWith(" ")) {
                        text += " ";
                    }
                } else {
                    if (!text.startsWith(" ")) {
                        text = " " + text;
                    }
                }
                textView.setText(text);
                // A stopped session shows grey text. A running one uses the normal text colour for
                // the bubble side.
                if(!DLocationShareSessionModel.isRunning(msgEntity.getTalkWithType(),
                        SingleLocationShareService.createLocalSessionId(msgEntity.getTalkWithId()))) {
                    textView.setTextColor(Color.parseColor("#7A7A7A"));
                } else {
                    if (isReceiver) {
                        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
                    } else {
                        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean canOpenMenuMode() {
        return false;
    }

    @Override
    protected void setRecReceiptView() {
        this.recReceiptTextView.setVisibility(View.GONE);
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        int textSize = UnitConverter.dip2px(context, 13);
        String text = UITools.getLocaleTextResource(R.string.who_start_location_sharing);
        Drawable imgAudio = context.getResources().getDrawable(R.drawable.location_share_icon_dark);
        // setCompoundDrawables draws nothing unless bounds are set, so the bounds are taken from
        // the drawable's minimum size.
        imgAudio.setBounds(0, 0, imgAudio.getMinimumWidth(), imgAudio.getMinimumHeight());
        textView.setCompoundDrawables(imgAudio,null,null,null);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        Drawable imgAudio = context.getResources().getDrawable(R.drawable.location_share_icon_dark);
        imgAudio.setBounds(0, 0, imgAudio.getMinimumWidth(), imgAudio.getMinimumHeight());
        // Same icon as the other hook, but placed in the end slot instead of the start slot.
        textView.setCompoundDrawables(null,null,imgAudio,null);
    }

}
