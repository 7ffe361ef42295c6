/*
 * Builds one bound-device row as two stacked texts. initialize creates the type and date views,
 * and setModel fills them from a DeviceModel. The five-argument constructor runs both steps, then
 * registers the row with the activity and picks one of four backgrounds from the row's position in
 * the list.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.DeviceModel;

/**
 * A row of the bound-devices list: device type and bind date. The row is registered for the
 * activity's context menu (long press), and takes the grouped-list background for its place.
 */
public class DeviceView extends LinearLayout {

    protected TextView typeView;
    protected TextView dateView;
    protected DeviceModel model;

    public DeviceView(Context context) {
        super(context);
        initialize();
    }

    public DeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * @param count the number of rows, index this row's place (for the background)
     */
    public DeviceView(Activity activity, Context context, DeviceModel model, int count, int index) {
        super(context);
        // initialize must run before setModel, because setModel writes into the text views that
        // initialize creates.
        initialize();
        setModel(model);
        // A null activity skips the registration, so such a row gets no long-press menu from this
        // constructor.
        if(activity != null)
            activity.registerForContextMenu(this);
        int[] bg = ViewUtil.BG_RES;
        // A single row (count 0 or 1) takes bg[0], the first row bg[1], the last row bg[3] and any
        // middle row bg[2]. For example, with count 3, index 0 gets bg[1], index 1 gets bg[2] and
        // index 2 gets bg[3]. ViewUtil.BG_RES needs at least four entries.
        setBackgroundResource(count <= 1 ? bg[0] : index == 0 ? bg[1] : index == count - 1 ? bg[3] : bg[2]);
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp converted to pixels for the screen density, then truncated. For example, at
        // density 2 this gives 24 px on every side.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        typeView = new TextView(getContext());
        typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        typeView.setTextColor(0xFF333333);
        addView(typeView);
        dateView = new TextView(getContext());
        dateView.setTextColor(0xFF999999);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(dateView);
    }

    public void setModel(DeviceModel model) {
        this.model = model;
        // A null model is stored, but the texts keep whatever they showed before.
        if(model == null)
            return;
        typeView.setText(model.getDevice_type());
        dateView.setText(model.getBind_date());
        // A null or empty bind date hides the date line, so the type text sits alone instead of
        // above a blank line.
        dateView.setVisibility(TextUtils.isEmpty(model.getBind_date()) ? GONE : VISIBLE);
    }

    public DeviceModel getModel() {
        return model;
    }
}
