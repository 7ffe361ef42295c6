/*
 * Builds a complex message out of a vertical stack of item views chosen by each entry's
 * display_type. setMessageEntityCore reads the "contents" array from the message JSON and creates
 * one view per entry through generateItemView. Each view is wrapped in a FrameLayout, and all
 * wrappers are passed together to ViewUtil.setItemStyle with four selector drawables. The wrappers
 * are then added to the stack in the order they arrived. The long-press menu for this holder
 * offers only delete.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.ui.linear.DataGridView;
import com.quaviro.sled.ui.linear.FormView;
import com.quaviro.sled.ui.linear.TTextView;
import com.quaviro.sled.ui.linear.TitleView;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ViewUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ComplexLinearMessageViewHolder extends MessageSwitchOrientationBubbleViewHolder {
    /**
     * Declared here as a LinearLayout, so the padding overrides and rebinding in this class act on
     * this stack.
     */
    protected LinearLayout contentView;

    public ComplexLinearMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        setContentView(contentView);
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
        // Rebinding reuses the same stack, so all item views from the previous message are removed
        // first.
        contentView.removeAllViews();
        ComplexMessageContent messageContent = (ComplexMessageContent) msgEntity.getMessageContent();
        JsonArray contents = messageContent.getContentJson().getAsJsonArray("contents");
        List<View> wrapViewList = new ArrayList<>();
        int len = contents.size();
        for (int i = 0; i < len; ++i) {
            JsonObject itemData = contents.get(i).getAsJsonObject();
            // Each entry must carry an integer display_type; it picks the view class in
            // generateItemView.
            int displayType = itemData.get("display_type").getAsInt();
            FrameLayout wrapLayout = new FrameLayout(context);
            View itemView = generateItemView(context, displayType, msgEntity, itemData);
            wrapLayout.addView(itemView);
            wrapViewList.add(wrapLayout);
            itemView.setOnLongClickListener(defaultLongClickListener);
        }
        // The wrappers are gathered first because setItemStyle receives the whole set at once,
        // together with four drawable ids, before any wrapper is added to the layout.
        View[] wrapViews = new View[wrapViewList.size()];
        wrapViewList.toArray(wrapViews);
        ViewUtil.setItemStyle(wrapViews, new int[] {
                R.drawable.chat_msg_app_item_single_selector,
                R.drawable.chat_msg_app_item_top_selector,
                R.drawable.chat_msg_app_item_middle_selector,
                R.drawable.chat_msg_app_item_bottom_selector
        }, false);
        for (View view : wrapViews) {
            contentView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Maps display type 0 to TitleView, 1 to DataGridView, 2 to TTextView and 3 to FormView, and
     * builds the view through the class's constructor taking a Context, a MessageModel and an
     * org.json JSONObject. The table is rebuilt on every call.
     */
    public static View generateItemView(Context context, int displayType, DMessageModel msgEntity, JsonObject data) {
        try {
            SparseArray<Class<?>> itemClsMap = new SparseArray<Class<?>>();
            itemClsMap.put(0, TitleView.class);
            itemClsMap.put(1, DataGridView.class);
            itemClsMap.put(2, TTextView.class);
            itemClsMap.put(3, FormView.class);
            // An unmapped type returns null here, which makes getConstructor throw; for display
            // type 7, the catch returns a blank View.
            Class<?> itemViewCls = itemClsMap.get(displayType);
            Constructor<?> constructor = itemViewCls.getConstructor(Context.class, MessageModel.class, JSONObject.class);
            // The Gson object is converted to an org.json JSONObject by serialising it and parsing
            // the string, because the item constructors take the org.json type.
            return (View) constructor.newInstance(context, msgEntity.toAAModel(), new JSONObject(data.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether an unmapped type, a missing constructor or an exception inside
            // the constructor, yields an empty placeholder view, so one bad entry does not stop
            // the rest of the message from rendering.
            return new View(context);
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        // The menu holds exactly one entry, delete.
        List<String> itemList = new ArrayList<>();
        itemList.add(getMenuDeleteText());
        return itemList;
    }
}
