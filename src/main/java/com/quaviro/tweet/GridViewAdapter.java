/*
 * Adapts a list of image paths to grid cells, each a MicroblogImageView whose bitmap is decoded
 * off the UI thread by MicroblogCommom. In showOnly mode an add-picture cell follows the images
 * while there are fewer than MAX_PIC_TWEET. Otherwise each cell is marked when its path appears in
 * selItems. The view's tag holds the path it currently shows, so late loads for recycled views are
 * dropped.
 */
package com.quaviro.tweet;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaviro.sled.microblog.R;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private List<String> items;
    private List<String> selItems;
    private int width;
    private boolean showOnly;
    public GridViewAdapter(List<String> items, List<String> selItems, int width, boolean showOnly) {
        this.items = items;
        this.selItems = selItems;
        this.width = width;

         this.showOnly = showOnly;
    }

    @Override
    public int getCount() {
        // showOnly 模式下图片未满时末尾多显示一个添加图片按钮
        if (showOnly) {
            // For example, 3 items give 4 cells, while 9 items give 9 cells and no add cell; null
            // items give none.
            int count = 0;
            if (items != null) {
                if (items.size() <  MicroblogCommom.MAX_PIC_TWEET)
                    count = items.size() + 1;
                else
                    count = MicroblogCommom.MAX_PIC_TWEET;
            }
            return count;
        } else {
            return items != null ? items.size() : 0;
        }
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
        String path = null;
        try{
            // The add cell's position equals items.size(), so the lookup fails there and path
            // stays null.
            path = items.get(position);
        }catch (Exception e){
            ;
        }

        // A reused view keeps whatever it showed before; the branches below reset its tag and
        // image.
        final MicroblogImageView view = convertView == null ?
                new MicroblogImageView(parent.getContext(), width, path):
                (MicroblogImageView)convertView;
        boolean sel = false;
        if (!showOnly && selItems != null){
            for (int i=0; i<selItems.size(); i++){
                String oldPath = selItems.get(i);
                if (oldPath.equals(path)){
                    sel = true;
                    break;
                }
            }
        }

        view.setSel(sel);
        if ( items.size() < MicroblogCommom.MAX_PIC_TWEET &&
             position == items.size() && showOnly) {
                // Clearing the tag makes any pending load for this recycled view fail the tag
                // check in loadSuccess.
                view.setTag(null);
                view.setImageResource(R.drawable.mb_btn_add_pic_selector);
        }
        else {
            view.setTag(path);
            // Clears the previous bitmap so a recycled cell does not show an old image while the
            // new one loads.
            view.setImageBitmap(null);
            view.setPath(path);
            MicroblogCommom.getInstance().getBitmapAsync(path,
                    width, new MicroblogCommom.BitmapLoaderListener(){
                        @Override
                        public void loadSuccess(Bitmap bm, String path) {

                            String oldPath = (String)view.getTag();
                            // The view may have been recycled for another path before the load
                            // finished; only a matching tag lets the bitmap through.
                            if (oldPath != null && oldPath.equals(path)) {
                                view.setImageBitmap(bm);
                            }
                        }

                        @Override
                        public void loadFailed() {

                        }
                    });

        }

        return view;
    }
}
