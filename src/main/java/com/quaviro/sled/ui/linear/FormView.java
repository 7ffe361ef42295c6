/*
 * Draws a two-column key/value list from an item whose content field holds JSON text. That text
 * has key and value column specs (align and optional width) and a data array of objects, each with
 * key and value strings. render parses these and derives two column weights through
 * ColumnInfo.calculateWidth. dataRender then adds one horizontal row per entry, with thin dividers
 * between rows and no header or row striping. A tap anywhere runs the item's action.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormView extends LinearLayout implements View.OnClickListener {
    protected JSONObject rootData;
    protected JSONObject content;
    protected MessageModel msgModel;
    protected JSONObject key, value;
    protected JSONArray data;
    protected ColumnInfo[] columnInfos;

    public FormView(Context c, MessageModel msgModel, JSONObject data) {
        super(c);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
        setOrientation(VERTICAL);

        this.msgModel = msgModel;
        rootData = data;
        render();
    }

    protected void render() {
        try {
            // Any missing key, value or data field, or a spec without align, throws and is caught
            // below, so nothing is drawn at all.
            content = new JSONObject(rootData.getString("content"));
            key = content.getJSONObject("key");
            value = content.getJSONObject("value");
            data = content.getJSONArray("data");

            columnInfos = new ColumnInfo[2];

            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.align = key.getString("align");
            if(key.has("width")) {
                String widthString = key.getString("width");
                columnInfo.setWidth(widthString);
            }
            columnInfos[0] = columnInfo;

            columnInfo = new ColumnInfo();
            columnInfo.align = value.getString("align");
            if(value.has("width")) {
                String widthString = value.getString("width");
                columnInfo.setWidth(widthString);
            }
            columnInfos[1] = columnInfo;

            // Example: a key width of "30%" and no value width give the value column 70; with
            // neither given, both get weight 1.
            ColumnInfo.calculateWidth(columnInfos);

            dataRender();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected void dataRender() throws JSONException {
        int rowCount = data.length();
        for(int i=0;i<rowCount;i++) {
            // A row missing its key or value string throws out of the loop; rows already added
            // stay on screen.
            JSONObject dataRow = data.getJSONObject(i);
            LinearLayout layout = new LinearLayout(getContext());

            {
                String text = dataRow.getString("key");
                ColumnInfo columnInfo = columnInfos[0];

                TextView tv = new TextView(getContext());
                columnInfo.formatToTextView(tv);
                tv.setText(text);
                tv.setTextColor(0xFF000000);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                LinearLayout.LayoutParams llp = genLP();
                // width stays null only when one column has no width and the other's is 100 or
                // more; the cell then gets no share of the leftover width.
                if(columnInfo.width != null)
                    llp.weight = columnInfo.width;
                layout.addView(tv, llp);
            }
            {
                String text = dataRow.getString("value");
                ColumnInfo columnInfo = columnInfos[1];

                TextView tv = new TextView(getContext());
                columnInfo.formatToTextView(tv);
                tv.setText(text);
                tv.setTextColor(0xFF000000);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                LinearLayout.LayoutParams llp = genLP();
                if(columnInfo.width != null)
                    llp.weight = columnInfo.width;
                layout.addView(tv, llp);
            }

            // Dividers sit before every row except the first, giving 1-pixel lines between rows
            // only.
            if(i != 0) {
                View view = new View(getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                view.setBackgroundColor(0xFFDDDDDD);
                addView(view);
            }
            addView(layout);
        }
    }

    protected LinearLayout.LayoutParams genLP() {
        // Wrapped cells with weights share the leftover row width in proportion to the two column
        // widths.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        // The action comes from the top-level item JSON, not the parsed content.
        BaseLinearItemView.invokeAction(getContext(), msgModel, rootData);
    }
}
