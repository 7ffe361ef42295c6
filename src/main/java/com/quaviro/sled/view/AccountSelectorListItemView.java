/*
 * A SelectorRowView row that shows a DAccountModel's name and checked state, and keeps the model
 * for getModel.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quaviro.sled.model.DAccountModel;

/**
 * Selector row of a public account.
 */
public class AccountSelectorListItemView extends SelectorRowView {

    protected DAccountModel model;

    public AccountSelectorListItemView(Context context) {
        super(context);
    }

    public AccountSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(DAccountModel model) {
        this.model = model;
        // A null model shows an empty name and an unchecked box, so the row can be cleared by
        // passing null.
        setTexts(model == null ? "" : model.getName(), null);
        checkedView.setChecked(model != null && model.isChecked());
    }

    public DAccountModel getModel() {
        return model;
    }
}
