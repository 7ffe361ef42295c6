/*
 * TTextView variant that forces bold #ff333333 text by writing those keys into the item JSON
 * before the base render reads them.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.util.TypedValue;

import com.quaviro.sled.model.MessageModel;

import org.json.JSONObject;

public class TitleView extends TTextView {
    public TitleView(Context c, MessageModel msgModel, JSONObject data) {
        super(c, msgModel, data);
    }

    @Override
    public void render() {
        try {
            // Runs from the base constructor once rootData is set; these puts also modify the
            // caller's JSON object.
            rootData.put("font_bold", true);
            rootData.put("font_color", "#ff333333");

            super.render();

            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
