/*
 * Keeps a GroupUserModel and passes its user id, name and org name, in that order, to the base
 * row's bind.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quaviro.sled.model.GroupUserModel;

/**
 * Selector row of a group member.
 */
public class GroupUserSelectorListItemView extends SlideSelectRowView {

    protected GroupUserModel model;

    public GroupUserSelectorListItemView(Context context) {
        super(context);
    }

    public GroupUserSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(GroupUserModel model) {
        this.model = model;
        // model must not be null, because getUserId is called on it at once.
        bind(model.getUserId(), model.getName(), model.getOrgName());
    }

    public GroupUserModel getModel() {
        return model;
    }
}
