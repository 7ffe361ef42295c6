/*
 * A checkable list row for picking users: it shows the name, a secondary line, the photo and the
 * check state of a DUserModel. The secondary line is the user's comment if there is one.
 * Otherwise, for a user in the same company, it is the full organization name or the post
 * description, depending on the describe type. Otherwise it is getEName. An empty result hides the
 * line.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

public class UserSelectorListItemView extends FrameLayout {
    /**
     * These two values are the describe types accepted by setDescribeType; they are public static
     * but not final.
     */
    public static int ORG_TYPE = 0;
    public static int POST_DESCRIPTION = 1;

    protected TextView nameView;
    protected TextView orgView;
    protected CheckedTextView favoriteView;
    protected ImageView photoView;
    public CheckedTextView checkedView;

    protected DUserModel model;

    public UserSelectorListItemView(Context context) {
        super(context);
        initialize();
    }

    public UserSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected int mDescribeType = ORG_TYPE;

    public int getDescribeType() {
        return mDescribeType;
    }

    public void setDescribeType(int type) {
        mDescribeType = type;
    }

    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.contact_user_selector_list_item, this);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        orgView = (TextView) findViewById(R.id.org_view);
        favoriteView = (CheckedTextView) findViewById(R.id.favorite_view);
        checkedView = (CheckedTextView) findViewById(R.id.checked_view);

        setBackgroundResource(R.drawable.list_item_bg_selector);
    }

    public void setModel(DUserModel model) {
        this.model = model;

        nameView.setText(model.getName());
        String orgText = null;
        if(!TextUtils.isEmpty(model.getComment())) {
            orgText = model.getComment();
        } else {
            ModuleApiManager.getAuthApi().getLoginInfo();
            // Users in the same company get an internal detail line; users in other companies show
            // getEName instead.
            if(LoginInfo.isSameCompany(model.getECode())) {
                // Any describe type other than the two constants leaves orgText null, so the line
                // is hidden.
                if(mDescribeType==ORG_TYPE) {
                    orgText = model.getOrganFullName();
                }
                else if(mDescribeType==POST_DESCRIPTION) {
                    orgText = model.getPostDescription();
                }
            } else {
                orgText = model.getEName();
            }
        }
        if(TextUtils.isEmpty(orgText)) {
            // INVISIBLE keeps the line's space, so rows keep the same height whether or not the
            // line shows.
            orgView.setVisibility(INVISIBLE);
        } else {
            orgView.setVisibility(VISIBLE);
            orgView.setText(orgText);
        }
        ContactHelper.setUserPhoto(photoView, model);

        // Check state is read from the model, so a selection change must update the model and
        // rebind to show it.
        checkedView.setChecked(model.isChecked());
    }

    public DUserModel getModel() {
        return model;
    }
    public TextView getOrgView() {
        return orgView;
    }
    /**
     * This overload leaves the describe type unchanged, so a recycled view keeps whatever type it
     * had before.
     */
    public static View getView(Context context, View convertView, DUserModel model) {
        if(convertView == null) {
            convertView = new UserSelectorListItemView(context);
        }
        UserSelectorListItemView itemView = (UserSelectorListItemView)convertView;
        itemView.setModel(model);
        return itemView;
    }

    public static View getView(Context context, View convertView, DUserModel model,int showType) {
        if(convertView == null) {
            convertView = new UserSelectorListItemView(context);
        }
        UserSelectorListItemView itemView = (UserSelectorListItemView)convertView;
        itemView.setDescribeType(showType);
        itemView.setModel(model);
        return itemView;
    }
}
