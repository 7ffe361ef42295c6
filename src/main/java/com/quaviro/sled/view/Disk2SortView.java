/*
 * Shows category names in a horizontal RecyclerView backed by the datas list. The inner adapter
 * reads that list and keeps selectedIndex. A tap on a tab that is not already selected moves the
 * selection, redraws every tab and then calls the listener with the adapter and the tapped model.
 * setDatas replaces the list contents and resets the selection to the first tab without calling
 * the listener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.model.DiskSortNameModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The disk's category tabs (mine, team, organisation, ...), scrolling sideways. A tap selects a
 * category and tells the listener; setting new data keeps the selection at the first entry.
 */
public class Disk2SortView extends FrameLayout {

    /**
     * The callback receives the adapter, so it can read or change the selection itself.
     */
    public interface SwitchViewTypeListener {
        void switchViewType(Disk2SortAdapter adapter, DiskSortNameModel.SortModel sortModel);
    }

    public class Disk2SortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * This is an index into datas and is not range-checked. After setDatas with an empty list
         * it stays 0, and then no tab matches it.
         */
        protected int selectedIndex;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            // A full redraw is needed so the previously selected tab also loses its highlight.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The horizontal padding is 14 dp and the vertical padding is half of that, for
            // example 28 px and 14 px at density 2.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
            tv.setPadding(pad, pad / 2, pad, pad / 2);
            tv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // ViewHolder is abstract, so an empty anonymous subclass is enough to wrap the
            // TextView.
            return new RecyclerView.ViewHolder(tv) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final DiskSortNameModel.SortModel model = datas.get(position);
            TextView tv = (TextView) holder.itemView;
            tv.setText(model.getName());
            // The selected tab is drawn blue with fake bold; every other tab is grey and regular.
            boolean selected = position == selectedIndex;
            tv.setTextColor(selected ? 0xFF3B8BEF : 0xFF666666);
            tv.getPaint().setFakeBoldText(selected);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time instead of using the bound position,
                    // because holders are recycled. A negative value means the holder has left the
                    // adapter. Tapping the tab that is already selected returns early, so the
                    // listener is not called again for it.
                    int pos = holder.getAdapterPosition();
                    if(pos < 0 || pos == selectedIndex)
                        return;
                    // The selection is updated before the listener runs, so getSelectedIndex
                    // inside the callback already returns the new tab.
                    setSelectedIndex(pos);
                    if(listener != null)
                        listener.switchViewType(Disk2SortAdapter.this, model);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    protected RecyclerView recyclerView;
    /**
     * The field initializer runs before the constructor body, so the adapter already exists when
     * initialize attaches it.
     */
    protected Disk2SortAdapter adapter = new Disk2SortAdapter();
    protected final List<DiskSortNameModel.SortModel> datas = new ArrayList<DiskSortNameModel.SortModel>();
    protected SwitchViewTypeListener listener;

    public Disk2SortView(Context context) {
        super(context);
        initialize();
    }

    public Disk2SortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(SwitchViewTypeListener listener) {
        this.listener = listener;
    }

    public void setDatas(List<DiskSortNameModel.SortModel> list) {
        datas.clear();
        if(list != null)
            datas.addAll(list);
        // The field is set directly and then a single notify follows, instead of calling
        // setSelectedIndex and notifying twice.
        adapter.selectedIndex = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * This returns the live list. A caller that edits it must then notify the adapter, or the tabs
     * go stale.
     */
    public List<DiskSortNameModel.SortModel> getData() {
        return datas;
    }

    public int size() {
        return datas.size();
    }

    public Disk2SortAdapter getAdapter() {
        return adapter;
    }
}
