/*
 * Renders a call-record chat message as a tinted call icon beside a description read from the
 * message's local extra info. The icon bitmap and text colour depend on which side the bubble
 * belongs to, and are applied in the self/other hooks that run after the content view is set.
 * Tinted icons are built lazily and shared by every call holder through static weak references.
 * They are rebuilt only once the garbage collector has reclaimed them. Call messages hide read
 * receipts, stay out of select mode and drop the forward menu entry.
 */
package com.quaviro.message.view.viewholder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.util.BGTheme;
import com.quaviro.sled.util.GraphicsHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class VideoCallMessageViewHolder extends MessageOrientationBubbleViewHolder {

    protected ImageView callIconView;
    protected TextView textView;

    public VideoCallMessageViewHolder(View itemView, ChatRecycleView.Adapter viewHolderFactory, boolean isRecevice) {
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
        // The same cached Bitmap instance is handed to every other-side call bubble, so it must
        // not be changed in place.
        callIconView.setImageBitmap(getOtherCallIcon());
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        callIconView.setImageBitmap(getSelfCallIcon());
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        checkMsgState();
        VideoCallMessageContent messageContent = (VideoCallMessageContent)msgEntity.getMessageContent();
        // Cleared first so a recycled holder never keeps the previous message's description when
        // the lookup below fails.
        textView.setText("");
        try {
            JSONObject extraInfo = msgEntity.getLocalExtraInfo();
            // getString throws if "desc" is absent, and a null extra info throws too; catching
            // Throwable leaves the text empty in both cases.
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
        // Runs only for a message not yet marked played while the RTC plugin reports no busy call;
        // it then resets the state of all call messages and refreshes this entity before the rest
        // of binding.
        if(!msgEntity.isPlayed() && !ChatRtcPlugin.isBusy()){
            MessageHelper.resetAllCallMsgStateWhenStart();
            msgEntity.refresh();
        }
    }

    @Override
    protected boolean canOpenSelectMode() {
        // Returning false keeps call messages out of multi-select.
        return false;
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> menuItemList = super.getContextMenuItemList();
        // The forward entry is removed by string equality with the label the base menu uses.
        menuItemList.remove(getLongClickMenuForward());
        return menuItemList;
    }

    /**
     * Returns the live cached bitmap if the weak reference still holds one. Otherwise it builds a
     * new tinted icon and stores a fresh reference. For example, the first call finds the
     * reference null and creates the icon; a call after a GC finds get() returning null and
     * rebuilds it.
     */
    protected static Bitmap getOtherCallIcon(){
        Bitmap result = null;
        if(otherCallIconRef != null)
            result = otherCallIconRef.get();
        if(result == null){
            result = createCallIcon(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
            otherCallIconRef = new WeakReference<>(result);
        }
        return result;
    }

    /**
     * Null until the first getOtherCallIcon call; VoiceCallMessageViewHolder reads it through the
     * same getter.
     */
    protected static WeakReference<Bitmap> otherCallIconRef;

    protected static Bitmap getSelfCallIcon(){
        Bitmap result = null;
        if(selfCallIconRef != null)
            result = selfCallIconRef.get();
        if(result == null){
            result = createCallIcon(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
            selfCallIconRef = new WeakReference<>(result);
        }
        return result;
    }

    /**
     * Same lazy weak cache as otherCallIconRef, tinted with the self text colour.
     */
    protected static WeakReference<Bitmap> selfCallIconRef;

    /**
     * Loads the ic_chat_call drawable, rasterises it and tints the resulting bitmap with the given
     * colour.
     */
    protected static Bitmap createCallIcon(int color){
        Drawable drawable = BaseApplication.Instance.getResources().getDrawable(R.drawable.ic_chat_call);
        Bitmap result = GraphicsHelper.drawableToBitmap(drawable);
        result = BGTheme.drawColorForBitmap(result, color);
        return result;
    }
}
