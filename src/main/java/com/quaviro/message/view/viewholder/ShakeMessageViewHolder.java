/*
 * Shows a shake message as an icon with keyword text. The GIF plays when the message is bound
 * unplayed or when the user taps it. Two seconds after the GIF starts, a posted runnable marks the
 * message played, saves it and restores the normal layout. Because rows are recycled, gifMsg
 * records which message owns the running GIF. Rebinding to another message while the GIF shows
 * cancels the pending stop and marks that earlier message played directly. The Forward item and
 * the receipt text are removed.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;

import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShakeMessageViewHolder extends MessageOrientationBubbleViewHolder {
    protected View normalLayout;
    protected ImageView iconView;
    protected TextView textView;
    protected GifImageView gifView;
    /** The message whose GIF was started last. */
    protected DMessageModel gifMsg;


    /**
     * Reads msgEntity when it runs. If a different message is bound while the GIF shows, the bind
     * cancels this runnable first, so it marks the message that was animating.
     */
    protected Runnable stopGifRunnable = new Runnable() {
        @Override
        public void run() {
            msgEntity.setPlayed(true);
            msgEntity.save();
            reset();
        }
    };

    public ShakeMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View view = layoutInflater.inflate(R.layout.chat_msg_content_shake, null);
        normalLayout = view.findViewById(R.id.normal_layout);
        iconView = view.findViewById(R.id.icon_view);
        textView = view.findViewById(R.id.text_view);
        gifView =  view.findViewById(R.id.gif_view);

        setContentView(view);
        normalLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAnimate();
            }
        });
        normalLayout.setOnLongClickListener(new DefaultLongClickListener());
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        iconView.setImageResource(R.drawable.ic_shake_gray);
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        iconView.setImageResource(R.drawable.ic_shake_white);
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        // A stop still pending for another message is cancelled and finished for that message now.
        if (gifMsg != null && gifMsg != msgEntity && gifView.getVisibility() == View.VISIBLE) {
            gifView.removeCallbacks(stopGifRunnable);
            gifMsg.setPlayed(true);
            gifMsg.save();
        }
        super.setMessageEntityCore(msgEntity);
        // Reset runs before the played check, so a row recycled mid-animation returns to the
        // normal layout; only an unplayed message then restarts the GIF.
        reset();
        textView.setText(msgEntity.getKeyword());
        if(!msgEntity.isPlayed()){
            startAnimate();
        }
    }

    @Override
    protected void setRecReceiptView() {
        // The receipt text is hidden for every shake message, whatever its receipt state.
        recReceiptTextView.setVisibility(View.GONE);
    }

    protected void startAnimate(){
        // The bubble background is cleared so the GIF shows alone; reset() restores it through
        // setContentLayoutBackground.
        contentLayout.setBackgroundDrawable(null);
        normalLayout.setVisibility(View.GONE);
        gifView.setVisibility(View.VISIBLE);
        try {
            gifView.setImageDrawable(new GifDrawable(context.getResources(), R.drawable.shake_animate));
            // Removing the pending stop before posting means that repeated taps restart the 2000
            // ms window instead of queueing several stops.
            gifView.removeCallbacks(stopGifRunnable);
            gifView.postDelayed(stopGifRunnable, 2000);
            // gifMsg is updated only after the drawable loads and the stop is scheduled.
            gifMsg = msgEntity;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void reset(){
        setContentLayoutBackground();
        normalLayout.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> menuItemList = super.getContextMenuItemList();
        // Forward is removed from the inherited long-press menu; if it is absent, the list is
        // unchanged.
        menuItemList.remove(getLongClickMenuForward());
        return menuItemList;
    }
}
