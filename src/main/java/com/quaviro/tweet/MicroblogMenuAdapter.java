package com.quaviro.tweet;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.util.UnitConverter;

/**
 * Extra actions of the blog editor (disk file, local file, @, topic, long post). Each cell's tag
 * is its icon's drawable id, which tells the click handler which action was chosen.
 */
public class MicroblogMenuAdapter extends BaseAdapter {
    protected final int[] items = new int[] {
            R.drawable.mb_item_disk_file_selector,
            R.drawable.mb_item_local_file_selector,
            R.drawable.mb_item_at_selector,
            R.drawable.mb_item_topic_selector,
            R.drawable.mb_item_long_wb_selector
    };

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        int size = UnitConverter.dip2px(64);
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(items[position]);
        imageView.setTag(items[position]);
        return imageView;
    }
}
