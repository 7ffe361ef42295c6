/*
 * Shows a grid of picture thumbnails from a list of local file paths, followed by one "add
 * picture" cell while fewer than nine paths are present. getCount sizes the grid, and getView
 * decides for each position whether it has a path. Each cell is a square ImageView whose tag holds
 * its path, or null for the add cell.
 */
package com.quaviro.sled.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RemarkPicAdapter extends BaseAdapter {
    ArrayList<String> remarkPicList;
    int imgWidth;

    public RemarkPicAdapter(ArrayList<String> remarkPicList, int imgWdith) {
        this.remarkPicList = remarkPicList;
        this.imgWidth = imgWdith;
    }

    public void updatePicList(ArrayList<String> remarkPicList) {
        this.remarkPicList = remarkPicList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Null list gives 0 cells; 3 paths give 4 cells with the last being the add cell; 9 or
        // more paths give exactly 9 cells with no add cell.
        return remarkPicList == null ? 0 : (remarkPicList.size() < 9 ? remarkPicList.size() + 1 : 9);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int padding;
        ImageView remarkImage;
        // A fresh square ImageView, imgWidth pixels on each side, is built on every call and
        // convertView is never reused.
        remarkImage = new ImageView(parent.getContext());
        AbsListView.LayoutParams alvLp = new AbsListView.LayoutParams(imgWidth, imgWidth);
        remarkImage.setLayoutParams(alvLp);
        remarkImage.setScaleType(ImageView.ScaleType.FIT_XY);
        padding = (int) UnitConverter
                .applyDimension(parent.getContext(),
                        TypedValue.COMPLEX_UNIT_DIP, 4);
        remarkImage.setPadding(padding, padding, padding,
                padding);
        String url = null;
        // For the add cell, position equals the list size, so get throws; the exception is
        // swallowed and url stays null.
        try {
            url = remarkPicList.get(position);
        } catch (Exception e) {
        }
        if (url == null) {
            remarkImage.setImageResource(R.drawable.signin_btn_add_pic_selector);
            remarkImage.setTag(null);
        } else {
            ImageLoader.getInstance().displayImage("file://"+url.trim(),
                    remarkImage);
            remarkImage.setTag(url);
        }

        return remarkImage;
    }
}
