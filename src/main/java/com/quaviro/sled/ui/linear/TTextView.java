/*
 * Shows an item's content string as a single styled text block, taking background, font color,
 * boldness and an optional border color from the same JSON object. render runs from the
 * constructor, and subclasses override it to adjust that JSON before calling this version. A tap
 * runs the item's action.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.ColorUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.UnitConverter;

import org.json.JSONObject;

public class TTextView extends TextView implements View.OnClickListener {
    protected JSONObject rootData;
    protected MessageModel msgModel;

    public TTextView(Context c, MessageModel msgModel, JSONObject data) {
        super(c);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);

        this.msgModel = msgModel;
        rootData = data;
        render();
    }

    @Override
    public void onClick(View view) {
        BaseLinearItemView.invokeAction(getContext(), msgModel, rootData);
    }

    public void render() {
        try {
            // Only left and right padding of 2 dip, converted to pixels for setPadding.
            int paddingLR = UnitConverter.dip2px(getContext(), 2);

            String bgcolorString = JsonUtil.getString(rootData, "bgcolor");
            String fontColorString = JsonUtil.getString(rootData, "font_color");
            String borderColorString = JsonUtil.getString(rootData, "border_color", null);
            Boolean fontBold = JsonUtil.getBoolean(rootData, "font_bold", false);

            // The default 0x00FFFFFF has zero alpha, so without bgcolor the view is transparent;
            // the text defaults to opaque black.
            int bgcolor = ColorUtil.parseColor(bgcolorString, 0x00FFFFFF);
            int fontColor = ColorUtil.parseColor(fontColorString, 0xFF000000);

            setBackgroundColor(bgcolor);
            setTextColor(fontColor);
            if(fontBold) {
                TextPaint tp = this.getPaint();
                tp.setFakeBoldText(true);
            }

            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            setText(rootData.getString("content"));
            setPadding(paddingLR, 0, paddingLR, 0);

            // With a border color, the background becomes a rectangle with a 2-pixel stroke filled
            // with bgcolor, replacing the plain color set above.
            if(!TextUtils.isEmpty(borderColorString)) {
                int borderColor = ColorUtil.parseColor(borderColorString);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setStroke(2, borderColor);
                drawable.setColor(bgcolor);
                // setBackground exists only from API level 16; older platforms throw
                // NoSuchMethodError and fall back to setBackgroundDrawable.
                try {
                    setBackground(drawable);
                }catch (NoSuchMethodError err){
                    setBackgroundDrawable(drawable);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
