/*
 * Lists blog accounts with a name and photo, and for types 0 and 10 a check box. Check state lives
 * in a map keyed by account id concatenated with account type. The constructor builds the map
 * once, marking true each account whose key also appears in hasValue. getView reads the map on
 * every bind, and getCheckedMap hands out the same map, so edits to it show on the next redraw.
 * mData must be non-null when constructed, since initCheckMap iterates it.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.util.MicroblogPhotoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAdapter
        extends BaseAdapter {

    private Context mContext;
    private List<BlogAccountModel> mData;
    private List<BlogAccountModel> mHasValue;
    private int mType;
    private LayoutInflater mInflater;
    /**
     * Keys are string concatenations, e.g. id "12" with type "3" gives "123".
     */
    private Map<String, Boolean> checkedMap;

    public SelectAdapter(Context context, List<BlogAccountModel> mData, List<BlogAccountModel> hasValue, int type) {
        super();
        this.mContext = context;
        this.mData = mData;
        this.mHasValue = hasValue;
        this.mInflater = LayoutInflater.from(mContext);
        this.mType = type;
        initCheckMap(mData);
    }

    /**
     * Null models get no entry; models sharing a key share one entry, and since isContain depends
     * only on the key, they get the same value.
     */
    private void initCheckMap(List<BlogAccountModel> mData) {
        checkedMap = new HashMap<>();
        for (BlogAccountModel model : mData) {
            if (model != null) {
                if (mHasValue != null && mHasValue.size() > 0) {
                    if (isContain(model, mHasValue)) {
                        checkedMap.put(model.getAccountId() + model.getAccountType(), true);
                    } else {
                        checkedMap.put(model.getAccountId() + model.getAccountType(), false);
                    }
                } else {
                    checkedMap.put(model.getAccountId() + model.getAccountType(), false);
                }
            }
        }
    }

    /**
     * Linear scan comparing concatenated keys, so building the map costs data size times hasValue
     * size.
     */
    private boolean isContain(BlogAccountModel model, List<BlogAccountModel> mHasValue) {
        for (int i = 0; i < mHasValue.size(); i++) {
            BlogAccountModel model2 = mHasValue.get(i);
            String key = model.getAccountId() + model.getAccountType();
            if (key.equals(model2.getAccountId() + model2.getAccountType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        BlogAccountModel model;
        // An empty list returns null for any position; otherwise position must be in range or get
        // throws.
        if (mData.size() > 0) {
            model = mData.get(position);
            return model;
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with no parent, and the holder is stored in the tag so recycled rows skip
            // the findViewById lookups.
            convertView = mInflater.inflate(R.layout.adapter_select_item, null);
            viewHolder.photoIv = (ImageView) convertView.findViewById(R.id.photo_iv);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            viewHolder.checkbox = (CheckedTextView) convertView.findViewById(R.id.checked_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BlogAccountModel model = mData.get(position);
        viewHolder.nameTv.setText(model.getAccountName());
        MicroblogPhotoUtil.setMicroblogPhoto(model, viewHolder.photoIv);
        // Types 0 and 10 show the check box, types 1 and 2 hide it
        if (mType == 0 || mType == 10) {
            viewHolder.checkbox.setVisibility(View.VISIBLE);
            viewHolder.checkbox.setChecked(checkedMap.get(model.getAccountId() + model.getAccountType()));
        } else if (mType == 1 || mType == 2) {
            viewHolder.checkbox.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        CheckedTextView checkbox;
        TextView nameTv;
        ImageView photoIv;
    }

    /**
     * Returns the live map, not a copy, so callers read and change the same selection state the
     * rows display.
     */
    public Map<String, Boolean> getCheckedMap() {
        return checkedMap;
    }

}
