/*
 * An IconArrayView whose data items are user ids; each icon's photo is loaded through the contact
 * API, using the id's string form.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

public class UsersPhotoView extends IconArrayView {

    public UsersPhotoView(Context context) {
        super(context);
    }

    public UsersPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsersPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Set after super.initialize, so it replaces any imageAction the base class assigned
        // there.
        imageAction = new Method.Action2<Object, ImageView>() {
            @Override
            public void invoke(Object objId, ImageView iv) {
                ModuleApiManager.getContactApi().setUserPhoto(iv, objId.toString());
            }
        };
    }

    public void setUserIds(String... userIds) {
        // The cast passes the varargs array as the Object[] itself instead of wrapping it as a
        // single element.
        setData((Object[]) userIds);
    }
}
