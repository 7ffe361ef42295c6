/*
 * Uses separate inverted-bubble cell layouts for received and own messages. It also keeps a border
 * view sized to the content layout by listening for that layout's size changes, then passes the
 * new size on to subclasses.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.view.SizeChangeFrameLayout;

public class MessageOrientationInversionBubbleViewHolder extends MessageOrientationViewHolder {
    /**
     * Narrows the base contentLayout to SizeChangeFrameLayout. It is set by a cast in initialize,
     * so both cell layouts must supply that type.
     */
    protected SizeChangeFrameLayout contentLayout;
    protected View bubbleBorderView;

    public MessageOrientationInversionBubbleViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver){
        super(itemView, adapter, isReceiver);
    }

    @Override
    protected View createCellLayout() {
        View cellLayout;
        if(isReceiver) {
            cellLayout = layoutInflater.inflate(R.layout.chat_msg_other_inversion_bubble_cell, null);
        }
        else{
            cellLayout = layoutInflater.inflate(R.layout.chat_msg_self_inversion_bubble_cell, null);
        }
        return cellLayout;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs after super.initialize, so the base field is already set when it is cast.
        contentLayout = (SizeChangeFrameLayout) super.contentLayout;
        bubbleBorderView = layout.findViewById(R.id.bubble_border_view);
        contentLayout.setListener(contentLayoutSizeChangedListener);
    }

    // Keeps the bubble border sized to the content
    SizeChangeFrameLayout.OnSizeChangedListener contentLayoutSizeChangedListener = new SizeChangeFrameLayout.OnSizeChangedListener() {
        @Override
        public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
            // The resize is posted with a 1 ms delay instead of being done inside the size
            // callback. The border is made visible, given the content's new width and height, and
            // then onContentSizeChanged is called.
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bubbleBorderView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams vlp = bubbleBorderView.getLayoutParams();
                    vlp.width = w;
                    vlp.height = h;
                    bubbleBorderView.setLayoutParams(vlp);

                    onContentSizeChanged(w, h);
                }
            }, 1);
        }
    };

    /**
     * Hook for subclasses, empty here; called after the border has been resized.
     */
    protected void onContentSizeChanged(int width, int height){

    }
}
