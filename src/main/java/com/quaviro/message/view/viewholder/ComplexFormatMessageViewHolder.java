/*
 * Renders a complex message as a header card plus a list of footer rows, each opening its item's
 * action when tapped. initialize inflates the layout once and keeps references to the header
 * title, header image and footer container. Each call to setMessageEntityCore rebuilds the footer
 * from the message's item list. The first item fills the header, and every later item becomes a
 * footer row. The two padding overrides switch the content view between 16dp by 8dp insets in fill
 * style and no insets in orientation style.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.ComplexMessageContentItemModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.List;

public class ComplexFormatMessageViewHolder extends MessageSwitchOrientationBubbleViewHolder {
    protected ComplexMessageContent messageContent;
    protected FrameLayout headLayout;
    protected TextView headTitle;
    protected ImageView headBg;
    protected ViewGroup footLayout;

    public ComplexFormatMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The local contentView only lives inside this method; the child views are looked up from
        // it before it is handed to setContentView.
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_format, null);
        headLayout = (FrameLayout) contentView.findViewById(R.id.head_layout);
        headTitle = (TextView) contentView.findViewById(R.id.head_title);
        headBg = (ImageView) contentView.findViewById(R.id.head_bg);
        footLayout = (ViewGroup) contentView.findViewById(R.id.foot_layout);
        setContentView(contentView);
    }

    @Override
    protected void switchFillStyle() {
        super.switchFillStyle();
        int padLR = UnitConverter.dip2px(16);
        int padTB = UnitConverter.dip2px(8);
        // Left and right get 16dp and top and bottom get 8dp, converted to pixels for the current
        // screen density.
        contentView.setPadding(padLR, padTB, padLR, padTB);
    }

    @Override
    protected void switchOrientationStyle() {
        super.switchOrientationStyle();
        contentView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        // Holders are rebound to different messages, so the footer rows from the previous message
        // must be dropped before new ones are appended.
        footLayout.removeAllViews();
        messageContent = (ComplexMessageContent) msgEntity.getMessageContent();
        List<ComplexMessageContentItemModel> contentItemModelList = ComplexMessageContentItemModel.getListFromMsg(msgEntity);
        int len = contentItemModelList.size();
        for (int i =0; i < len; ++i) {
            ComplexMessageContentItemModel itemModel = contentItemModelList.get(i);
            // Index 0 is never added to the footer; it only fills the header title, image and
            // click handlers.
            if (i == 0) {
                headTitle.setText(itemModel.getContent());
                // The placeholder is set before any load so a rebound holder does not keep showing
                // the previous message's header image while the new one downloads, or when this
                // item has no image.
                headBg.setImageResource(R.drawable.head_image_null);
                if (!TextUtils.isEmpty(itemModel.getImg())) {
                    BGImageLoader.getInstance().displayImage(ATCompileUtil.tryCompatUrlForSZGA(itemModel.getImg()), headBg);
                }
                headLayout.setOnClickListener(new OnComplexMessageContentItemClickListener(itemModel));
                headLayout.setOnLongClickListener(defaultLongClickListener);
            } else {
                // A divider goes in front of each footer row except the first, so dividers fall
                // only between rows: with 4 items, the footer holds 3 rows and 2 dividers.
                if (i > 1) {
                    View spline = new View(this.context);
                    spline.setBackgroundColor(0xffd7d7d7);
                    // The divider is one pixel tall and spans the footer width, with 8dp side
                    // margins.
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    llp.leftMargin = llp.rightMargin = UnitConverter.dip2px(this.context, 8);
                    footLayout.addView(spline, llp);
                }
                View itemLayout = LayoutInflater.from(this.context).inflate(R.layout.chat_msg_content_format_foot_item, null);
                TextView itemTitle = (TextView) itemLayout.findViewById(R.id.item_title);
                final ImageView itemImg = (ImageView) itemLayout.findViewById(R.id.item_img);
                itemTitle.setText(itemModel.getContent());
                if (TextUtils.isEmpty(itemModel.getImg())) {
                    itemImg.setVisibility(View.VISIBLE);
                    itemImg.setImageResource(R.drawable.head_image_null);
                } else {
                    itemImg.setImageResource(R.drawable.head_image_null);
                    BGImageLoader.getInstance().displayImage(ATCompileUtil.tryCompatUrlForSZGA(itemModel.getImg()), itemImg);
                }
                // Each row is inflated fresh per bind rather than reused, which is why
                // removeAllViews above is required.
                footLayout.addView(itemLayout);
                itemLayout.setOnClickListener(new OnComplexMessageContentItemClickListener(itemModel));
                itemLayout.setOnLongClickListener(defaultLongClickListener);
            }
        }
    }

    /**
     * Binds one content item to a click; the message passed to the action is read from the
     * holder's msgEntity at click time, not captured at bind time.
     */
    protected class OnComplexMessageContentItemClickListener implements View.OnClickListener {
        protected ComplexMessageContentItemModel itemModel;

        public OnComplexMessageContentItemClickListener(ComplexMessageContentItemModel itemModel) {
            this.itemModel = itemModel;
        }

        @Override
        public void onClick(View v) {
            ChatActionInvoker.invoke(context, msgEntity.toAAModel(), itemModel.convertToMessageContentItemModel());
        }
    }
}
