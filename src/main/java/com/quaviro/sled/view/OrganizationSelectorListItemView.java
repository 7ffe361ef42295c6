package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.model.DOrganizationModel;

/**
 * Selector row of a department; the arrow shows it can be opened.
 */
public class OrganizationSelectorListItemView extends SelectorRowView {

    protected DOrganizationModel model;

    public OrganizationSelectorListItemView(Context context) {
        super(context);
    }

    public OrganizationSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        arrowView.setVisibility(VISIBLE);
        arrowView.setImageResource(android.R.drawable.ic_media_play);
        // android's arrow is white; grey shows it on the white row
        arrowView.setColorFilter(0xFF888888);
    }

    public void setModel(DOrganizationModel model) {
        this.model = model;
        setTexts(model == null ? "" : model.getName(), null);
        checkedView.setChecked(model != null && model.isChecked());
    }

    public DOrganizationModel getModel() {
        return model;
    }

    /** Reuses convertView when it is a row of this kind. */
    public static View getView(Context context, View convertView, DOrganizationModel model) {
        OrganizationSelectorListItemView itemView = convertView instanceof OrganizationSelectorListItemView
                ? (OrganizationSelectorListItemView) convertView : new OrganizationSelectorListItemView(context);
        itemView.setModel(model);
        return itemView;
    }
}
