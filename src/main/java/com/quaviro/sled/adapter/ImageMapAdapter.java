/*
 * Binds image-picker files to a grid of ImageCheckedView cells. Each bind sets the cell's model,
 * marks it checked when selectedList contains that model, and starts loading its image. A cell's
 * height is set to a quarter of the grid's width the first time it is bound. The selection list is
 * the caller's own list, so its changes show on the next redraw.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.view.ImageCheckedView;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture grid of the image picker: one {@link ImageCheckedView} per file, tagged with its
 * path and showing its selection number.
 */
public class ImageMapAdapter extends QBaseAdapter<FileModel> {

    protected List<FileModel> selectedList;

    public ImageMapAdapter(Context context, List<FileModel> dataList, List<FileModel> selectedList) {
        super(context, dataList);
        this.selectedList = selectedList == null ? new ArrayList<FileModel>() : selectedList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled view that is not an ImageCheckedView is discarded and a new cell is made.
        ImageCheckedView itemView = convertView instanceof ImageCheckedView ? (ImageCheckedView) convertView
                : new ImageCheckedView(context);
        // Sizing runs only while the cell has no layout params, so it is set once per cell. If the
        // grid has no width yet, the cell gets WRAP_CONTENT and keeps it. Example: a 1080 px wide
        // grid gives 270 px tall cells.
        if(itemView.getLayoutParams() == null && parent instanceof AbsListView) {
            int size = parent.getWidth() > 0 ? parent.getWidth() / 4 : AbsListView.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        FileModel model = dataList.get(position);
        // Selection is found with List.contains, so it depends on FileModel equality.
        itemView.setModel(model, selectedList.contains(model));
        itemView.loadImage();
        return itemView;
    }
}
