package com.quaviro.sled.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;

/**
 * A disk entry row: folder or file icon, name, size and change time. In multi-select lists the
 * check box ({@link #getMultipleChooseView()}) shows; a movable entry shows a move mark.
 */
public class Disk2ItemView extends DiskRowView {

    protected DiskModel model;
    protected DiskShareModel shareModel;
    protected CheckedTextView multipleChooseView;
    protected TextView moveView;
    protected boolean moveAble;

    public Disk2ItemView(Context context) {
        super(context);
    }

    public Disk2ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        moveView = new TextView(getContext());
        moveView.setText("\u2261");
        moveView.setTextColor(0xFFBBBBBB);
        moveView.setPadding(dp(8), 0, dp(8), 0);
        moveView.setVisibility(GONE);
        endLayout.addView(moveView);
        multipleChooseView = SelectorRowView.createCheckedView(getContext());
        multipleChooseView.setVisibility(GONE);
        endLayout.addView(multipleChooseView, new LayoutParams(dp(36), dp(36)));
    }

    public void setModel(DiskModel model) {
        this.model = model;
        nameView.setText(model.getName());
        setIcon(!model.isFile());
        StringBuilder detail = new StringBuilder();
        if(model.isFile())
            detail.append(size(model.getSize()));
        if(model.getModifiedTime() != null) {
            if(detail.length() > 0)
                detail.append("  ");
            detail.append(DateFormat.format("yyyy-MM-dd HH:mm", model.getModifiedTime()));
        }
        setDetail(detail.toString());
    }

    public DiskModel getModel() {
        return model;
    }

    /** The share this entry was opened from, if any. */
    public void setShareModel(DiskShareModel shareModel) {
        this.shareModel = shareModel;
    }

    public DiskShareModel getShareModel() {
        return shareModel;
    }

    public void setMoveAble(boolean moveAble) {
        this.moveAble = moveAble;
        moveView.setVisibility(moveAble ? VISIBLE : GONE);
    }

    public boolean isMoveAble() {
        return moveAble;
    }

    /** The multi-select check box; shown only when a selection listener uses it. */
    public CheckedTextView getMultipleChooseView() {
        multipleChooseView.setVisibility(VISIBLE);
        return multipleChooseView;
    }
}
