/*
 * Builds file-browser rows in code and passes row taps to a listener. getView reuses a row through
 * the ViewHolder stored in its tag, records the current position, and binds the FileBean via
 * onBindView. It then sets a fresh click listener that reports the view, holder and position. The
 * list passed in is used directly, with null replaced by an empty list.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.bean.FileBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the file browser: icon (folder or file), name and, in multi-select, a check box. A tap
 * goes to the {@link OnItemClickListener} with the row's holder and position.
 */
public class FileListAdapter extends BaseAdapter {

    /**
     * Called on each row tap with the tapped row view, its holder and the position bound when the
     * listener was set.
     */
    public interface OnItemClickListener {
        void onClick(View view, ViewHolder viewHolder, int position);
    }

    /**
     * Stored as the row's tag so a recycled row finds its child views without searching for them.
     */
    public static class ViewHolder {
        public View rootView;
        public ImageView imageView;
        public TextView nameView;
        public CheckBox checkBox;
        public int position;
    }

    /** FileBean.getFile_type() of a folder. */
    public static final int FILE_TYPE_FOLDER = 0;

    protected Context context;
    protected List<FileBean> dataList;
    protected String browseLocationType;
    protected int operateType;
    protected OnItemClickListener onItemClickListener;

    public FileListAdapter(Context context, OnItemClickListener listener, List<FileBean> dataList,
                           String browseLocationType, int operateType) {
        this.context = context;
        this.onItemClickListener = listener;
        // A null list becomes an empty one, so getCount and getView never need a null check.
        this.dataList = dataList == null ? new ArrayList<FileBean>() : dataList;
        this.browseLocationType = browseLocationType;
        this.operateType = operateType;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row is expected to come from this adapter, since its tag is cast straight to
        // ViewHolder.
        if(convertView == null) {
            holder = createViewHolder();
            convertView = holder.rootView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated on every bind because a recycled holder still carries the position of the row it
        // showed before.
        holder.position = position;
        onBindView(holder, dataList.get(position));
        // Replaced on each bind so the listener captures this bind's holder and position, not
        // those of an earlier use of the row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener != null)
                    onItemClickListener.onClick(v, holder, position);
            }
        });
        return convertView;
    }

    protected ViewHolder createViewHolder() {
        // Sizes are given in dp and scaled by density; at density 2 the 12 dp padding becomes 24
        // px and the 40 dp icon 80 px.
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        ViewHolder holder = new ViewHolder();
        holder.rootView = row;
        holder.imageView = new ImageView(context);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d));
        ilp.rightMargin = (int) (10 * d);
        row.addView(holder.imageView, ilp);
        holder.nameView = new TextView(context);
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.nameView.setTextColor(0xFF333333);
        // Width 0 with weight 1 makes the name take all space the icon and check box leave.
        row.addView(holder.nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        holder.checkBox = new CheckBox(context);
        // Making the box neither clickable nor focusable lets a tap on it reach the row's click
        // listener instead of toggling it. The box starts hidden.
        holder.checkBox.setClickable(false);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setVisibility(View.GONE);
        row.addView(holder.checkBox);
        return holder;
    }

    /** Fills a row; subclasses may add to it. */
    protected void onBindView(ViewHolder holder, FileBean bean) {
        holder.nameView.setText(bean.getFile_name());
        // Only type FILE_TYPE_FOLDER (0) gets the folder icon; any other type gets the file icon.
        holder.imageView.setImageResource(bean.getFile_type() == FILE_TYPE_FOLDER
                ? android.R.drawable.ic_menu_agenda : android.R.drawable.ic_menu_save);
    }
}
