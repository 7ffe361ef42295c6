/*
 * Binds a DGroupModel into a selector row: the group name as the only text, and a check box that
 * mirrors the model's checked flag.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quaviro.sled.model.DGroupModel;

/**
 * Selector row of a chat group.
 */
public class GroupSelectorListItemView extends SelectorRowView {

    protected DGroupModel model;

    public GroupSelectorListItemView(Context context) {
        super(context);
    }

    public GroupSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(DGroupModel model) {
        this.model = model;
        // A null model shows empty text and an unchecked box instead of failing.
        setTexts(model == null ? "" : model.getName(), null);
        // The box reflects the model only at bind time. Nothing here writes a toggled state back
        // to the model.
        checkedView.setChecked(model != null && model.isChecked());
    }

    public DGroupModel getModel() {
        return model;
    }
}
