/*
 * Draws a table from an item whose content field holds JSON text with an optional column array of
 * specs and a data array of rows of cell strings. The constructor calls render, which sizes the
 * grid to the widest of the specs and the rows, builds a ColumnInfo per column and turns the
 * widths into weights. It then stacks an optional bold header and the rows vertically. A tap
 * anywhere on the grid runs the item's action.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataGridView extends LinearLayout implements View.OnClickListener {
    protected boolean hasHead;

    protected JSONObject rootData;
    protected JSONObject content;
    protected MessageModel msgModel;
    protected JSONArray column = null;
    protected JSONArray data = null;
    protected ColumnInfo[] columnInfos;
    protected int colCount = 0;

    protected int evenColor = 0xFFF9F9F9;
    protected int oddColor = 0xFFFFFFFF;

    public DataGridView(Context c, MessageModel msgModel, JSONObject data) {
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
            hasHead = false;

            // content is a JSON string nested inside the item, not an object, so it is parsed a
            // second time here.
            content = new JSONObject(rootData.getString("content"));

            if(content.has("column")) {
                column = content.getJSONArray("column");
                colCount = Math.max(colCount, column.length());
            }

            if(content.has("data")) {
                data = content.getJSONArray("data");
                int len = data.length();
                for(int i=0;i<len;i++) {
                    JSONArray record = data.getJSONArray(i);
                    colCount = Math.max(colCount, record.length());
                }
            }

            columnInfos = new ColumnInfo[colCount];
            for(int i=0;i<colCount;i++) {
                // A missing spec, including no column array at all (column stays null), or a spec
                // without align throws; the catch puts a default ColumnInfo at that index: no
                // title, centred, null width.
                try{
                    JSONObject colItem = column.getJSONObject(i);

                    ColumnInfo columnInfo = new ColumnInfo();
                    columnInfo.title = JsonUtil.getString(colItem, "title");
                    columnInfo.align = colItem.getString("align");

                    // One non-empty title anywhere is enough to draw the whole header row.
                    if (!TextUtils.isEmpty(columnInfo.title))
                        hasHead = true;

                    if(colItem.has("width")) {
                        String widthString = colItem.getString("width");
                        columnInfo.setWidth(widthString);
                    }

                    columnInfos[i] = columnInfo;
                }catch (Exception err) {
                    err.printStackTrace();
                    columnInfos[i] = new ColumnInfo();
                }
            }

            // Must run before drawing; with no widths given, each column gets weight 1 and the
            // columns share the row equally.
            ColumnInfo.calculateWidth(columnInfos);

            headRender();
            dataRender();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected void headRender() {
        if(!hasHead)
            return;
        LinearLayout layout = new LinearLayout(getContext());
        for(int i=0;i<colCount;i++) {
            ColumnInfo columnInfo = columnInfos[i];

            TextView tv = new TextView(getContext());
            columnInfo.formatToTextView(tv);
            tv.getPaint().setFakeBoldText(true);
            tv.setTextColor(0xFF000000);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tv.setText(columnInfo.title);

            LinearLayout.LayoutParams llp = genLP();
            // width is still null only when a single column lacked a width and the others already
            // summed to 100 or more; that cell then keeps weight 0 and only its wrapped size.
            if(columnInfo.width != null)
                llp.weight = columnInfo.width;
            layout.addView(tv, llp);
        }
        addView(layout);

        View view = new View(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        view.setBackgroundColor(0xFFDDDDDD);
        addView(view);
    }

    protected void dataRender() throws JSONException {
        int rowCount = data.length();
        for(int i=0;i<rowCount;i++) {
            JSONArray dataRow = data.getJSONArray(i);
            LinearLayout layout = new LinearLayout(getContext());
            // Rows alternate starting with oddColor (white) at index 0, then evenColor (light
            // grey) at index 1.
            layout.setBackgroundColor(i % 2 == 0 ? oddColor : evenColor);
            for(int j=0;j<colCount;j++) {

                String text = dataRow.getString(j);
                ColumnInfo columnInfo = columnInfos[j];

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
            // Dividers go before every row but the first, so no line trails the last row.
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
        // Cells wrap their content; the weight set by callers shares the row's leftover width in
        // proportion to the column widths.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        // The tap action is read from the top-level item JSON, not from the parsed content.
        BaseLinearItemView.invokeAction(getContext(), msgModel, rootData);
    }
}
