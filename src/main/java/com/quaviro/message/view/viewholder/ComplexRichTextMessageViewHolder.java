/*
 * Shows a complex message as a rich-text card with a title, an optional image and a brief that has
 * expressions parsed. setMessageEntityCore fills the holder's exposed contents array from the
 * message JSON and renders only the first entry. The click listener, installed once in initialize,
 * also acts on the first entry: it passes that entry's action type and parameter to
 * ChatActionInvoker. The padding overrides switch between 16dp by 8dp insets and none.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import org.apaches.commons.lang.ArrayUtils;

public class ComplexRichTextMessageViewHolder extends MessageSwitchOrientationBubbleViewHolder {
    /**
     * Filled by GsonFill from the message JSON's contents array on each bind; the click listener
     * reads whatever the most recent bind left here.
     */
    @Expose
    protected ContentItem[] contents;
    protected TextView titleView;
    protected ImageView imageView;
    protected TextView briefView;
    protected ComplexMessageContent messageContent;

    public ComplexRichTextMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_rich_text, null);
        titleView = (TextView) contentView.findViewById(R.id.title_view);
        imageView = (ImageView) contentView.findViewById(R.id.image_view);
        briefView = (TextView) contentView.findViewById(R.id.brief_view);
        setContentView(contentView);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message without entries makes a tap do nothing, rather than indexing an empty
                // or null array.
                if (ArrayUtils.isEmpty(contents)) {
                    return;
                }
                ContentItem firstContentItem = contents[0];
                ChatActionInvoker.invoke(context, msgEntity.toAAModel(), firstContentItem.actionType,
                        firstContentItem.actionParam);
            }
        });
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    protected void switchFillStyle() {
        super.switchFillStyle();
        int padLR = UnitConverter.dip2px(16);
        int padTB = UnitConverter.dip2px(8);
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
        messageContent = (ComplexMessageContent) msgEntity.getMessageContent();
        JsonObject contentJson = messageContent.getContentJson();
        // Clearing first means that if the JSON yields no contents, the empty branch runs instead
        // of showing the previous message's entries on a reused holder.
        contents = null;
        // The holder itself is the fill target, so only its exposed fields, currently contents,
        // are taken from the JSON.
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), contentJson.toString(), this);
        // With no entries, the text is cleared and the image hidden, so nothing from an earlier
        // bind stays on screen.
        if (ArrayUtils.isEmpty(contents)) {
            titleView.setText(null);
            briefView.setText(null);
            imageView.setVisibility(View.GONE);
            return;
        }
        ContentItem firstContentItem = contents[0];
        titleView.setText(firstContentItem.content.title);
        // The brief goes through ExpressionsFactory before display, while the title is set as
        // plain text.
        briefView.setText(ExpressionsFactory.getInstance().parseExpressionsOfContent(firstContentItem.content.brief));
        if (!TextUtils.isEmpty(firstContentItem.img)) {
            String img = ATCompileUtil.tryCompatUrlForSZGA(firstContentItem.img);
            imageView.setVisibility(View.VISIBLE);
            // The placeholder is shown until the loader replaces it, so a reused holder never
            // displays the previous message's picture.
            imageView.setImageResource(R.drawable.head_image_null);
            BGImageLoader.getInstance().displayImage(img, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * One JSON entry; action_type and action_param are mapped by explicit names, while content and
     * img follow the field names under the builder's naming.
     */
    protected class ContentItem {
        @Expose
        @SerializedName("action_type")
        protected int actionType;
        @Expose
        @SerializedName("action_param")
        protected String actionParam;
        @Expose
        InnerContent content;
        @Expose
        String img;
    }

    /**
     * The nested content object of an entry, supplying the card's title and brief.
     */
    protected class InnerContent {
        @Expose
        String title;
        @Expose
        String brief;
    }
}
