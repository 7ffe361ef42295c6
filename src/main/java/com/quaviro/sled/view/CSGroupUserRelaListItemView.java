package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quaviro.sled.model.DGroupUserRelationModel;

/**
 * Selector row of a project (group) member relation.
 */
public class CSGroupUserRelaListItemView extends SlideSelectRowView {

    /** Mode of {@link #setMode}: 2 shows the check box for multi-select, others hide it. */
    public static final int MODE_MULTI_SELECT = 2;

    protected DGroupUserRelationModel model;

    public CSGroupUserRelaListItemView(Context context) {
        super(context);
    }

    public CSGroupUserRelaListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(DGroupUserRelationModel model) {
        this.model = model;
        bind(model.getUserId(), model.getName(), model.getOrgName());
    }

    public void setMode(int mode, DGroupUserRelationModel model) {
        setModel(model);
        setSelectMode(mode == MODE_MULTI_SELECT, 0);
    }

    public DGroupUserRelationModel getModel() {
        return model;
    }
}
