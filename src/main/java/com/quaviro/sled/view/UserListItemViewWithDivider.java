/*
 * A UserListItemView that differs only in its layout, one that includes a divider. getView reuses
 * a given convertView or creates a new one, and it sets the description type before the model, so
 * the model is drawn with the right type.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DUserModel;

public class UserListItemViewWithDivider extends UserListItemView {
    public UserListItemViewWithDivider(Context context) {
        super(context);
    }

    public UserListItemViewWithDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.contact_user_list_item_with_divider;
    }

    /**
     * convertView must be null or an instance of this class; any other view type throws
     * ClassCastException on the cast.
     */
    public static View getView(Context context, View convertView, DUserModel model, int showType) {
        if(convertView == null) {
            convertView = new UserListItemViewWithDivider(context);
        }
        UserListItemViewWithDivider itemView = (UserListItemViewWithDivider)convertView;
        itemView.setDescribeType(showType);
        itemView.setModel(model);
        return itemView;
    }
}
