/*
 * Fills the shared row with a share's name, icon and a detail line. It also appends a cancel text
 * to the end area. This class attaches no click handling to that text; the code that owns the list
 * wires it up through the public field.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.model.DiskShareModel;

/**
 * A share made by the user: its name, size / file count and password, and a cancel button
 * ({@link #cancelShareOptionView}).
 */
public class Disk2SharedByMeItemView extends DiskRowView {

    /**
     * The field is public so the list owner can set the click handling that cancels the share.
     */
    public TextView cancelShareOptionView;
    protected DiskShareModel model;

    public Disk2SharedByMeItemView(Context context) {
        super(context);
    }

    public Disk2SharedByMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        cancelShareOptionView = new TextView(getContext());
        cancelShareOptionView.setText(getContext().getString(R.string.cancel));
        cancelShareOptionView.setTextColor(0xFF3B8BEF);
        cancelShareOptionView.setPadding(dp(8), dp(8), dp(8), dp(8));
        endLayout.addView(cancelShareOptionView);
    }

    /**
     * model must not be null, because its fields are read straight away.
     */
    public void setModel(DiskShareModel model) {
        this.model = model;
        nameView.setText(model.getShareName());
        // The folder icon shows when the share holds more than one file or its type is "folder" or
        // "D", ignoring case. For example, a single file of type "F" gets the file icon.
        setIcon(model.getNumberOfFiles() > 1 || "folder".equalsIgnoreCase(model.getType()) || "D".equalsIgnoreCase(model.getType()));
        String detail = size(model.getSize());
        // The file count is added only when there is more than one file. For example, a size text
        // followed by "  (3)". A negative size leaves the size part empty.
        if(model.getNumberOfFiles() > 1)
            detail += "  (" + model.getNumberOfFiles() + ")";
        if(model.getPassword() != null && model.getPassword().length() > 0)
            detail += "  \uD83D\uDD12 " + model.getPassword();
        setDetail(detail);
    }

    public DiskShareModel getModel() {
        return model;
    }
}
