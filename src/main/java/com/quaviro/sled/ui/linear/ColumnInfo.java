/*
 * Holds one table column's title, alignment and width, and turns a set of column widths into
 * layout weights by filling the null widths from the defined ones.
 */
package com.quaviro.sled.ui.linear;

import android.view.Gravity;
import android.widget.TextView;

import com.quaviro.sled.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ColumnInfo {
    String title;
    Float width;
    String align = "center";

    public void formatToTextView(TextView tv) {
        // Only left and right, in any case, are recognised; everything else, including the
        // default, centres the text.
        if (align.equalsIgnoreCase("left"))
            tv.setGravity(Gravity.LEFT);
        else if (align.equalsIgnoreCase("right"))
            tv.setGravity(Gravity.RIGHT);
        else
            tv.setGravity(Gravity.CENTER);
    }

    public void setWidth(float w) {
        width = w;
    }

    public void setWidth(String w) {
        // A blank string leaves the width as it was; a trailing percent sign is dropped, so "30%"
        // and "30" both give 30.
        if (StringUtil.isNullOrWhiteSpace(w))
            return;
        w = w.trim();
        if (w.endsWith("%"))
            w = w.substring(0, w.length() - 1);
        this.width = Float.parseFloat(w);
    }

    public static void calculateWidth(ColumnInfo[] cols) {
        List<ColumnInfo> undefineWidthCols = new ArrayList<ColumnInfo>();
        float widthTotal = 0;
        for (ColumnInfo col : cols) {
            if (col.width == null)
                undefineWidthCols.add(col);
            else
                widthTotal += col.width;
        }
        // No column has a width: give them all the same weight
        if (undefineWidthCols.size() == cols.length) {
            for (ColumnInfo col : cols)
                col.width = 1f;
            return;
        }
        // A single missing width takes the rest of 100, so defined widths of 30 and 45 leave 25;
        // if the defined widths already reach 100 it stays null.
        if (undefineWidthCols.size() == 1 && widthTotal < 100) {
            ColumnInfo lastCol = undefineWidthCols.get(0);
            lastCol.setWidth(100 - widthTotal);
        } else if (undefineWidthCols.size() > 1) {
            // Columns without a width get the average of the defined ones
            float averageWidth = widthTotal / (cols.length - undefineWidthCols.size());
            // Example: defined widths 20 and 40 with two missing give each missing column 30.
            for (ColumnInfo col : undefineWidthCols) {
                col.setWidth(averageWidth);
            }
        }
    }
}
