/*
 * Fills the top strip shared by every collection row. The constructor finds the avatar, name and
 * date views by id in the row it is given. setModel asks the contact module to set the avatar from
 * the source type, id and name. It then shows the display name and the created date formatted by
 * DateUtil.displayTimeNew.
 */
package com.quaviro.sled.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;

public class UnityCollectionViewHolderHeader {

    protected ImageView photoView;
    protected TextView nameView;
    protected TextView dateView;

    protected UnityCollectionModel model;

    /**
     * Each row layout that uses this header must contain all three ids. Otherwise findViewById
     * returns null and setModel fails.
     */
    public UnityCollectionViewHolderHeader(View itemView) {
        photoView = (ImageView) itemView.findViewById(R.id.photo_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        dateView = (TextView) itemView.findViewById(R.id.date_view);
    }

    public void setModel(UnityCollectionModel model) {
        this.model = model;

        ModuleApiManager.getContactApi().setAvatar(photoView,
                model.getSourceType(),
                model.getSourceId(),
                model.getSourceName());
        nameView.setText(model.getSourceDisplayName());
        dateView.setText(DateUtil.displayTimeNew(model.getCreatedDate()));
    }
}
