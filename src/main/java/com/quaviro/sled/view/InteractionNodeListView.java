/*
 * Lists every DInteractionNodeModel returned by the default query as vertical text rows and passes
 * the tapped model to a listener. initialize inflates the layout, initRecyclerView builds an
 * adapter that reads dataList directly, and load fills that list. load must run after
 * initRecyclerView because it notifies the adapter. getData hands out the same list, so the list
 * is the one source of rows.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DInteractionNodeModel;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.List;

public class InteractionNodeListView extends FrameLayout {
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    /**
     * Backing list of the adapter; changes made to it show only after the adapter is notified.
     */
    protected List<DInteractionNodeModel> dataList = new ArrayList<>();
    protected Method.Action1<DInteractionNodeModel> onItemClickListener;

    public InteractionNodeListView(Context context) {
        super(context);
        initialize();
    }

    public InteractionNodeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public InteractionNodeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public InteractionNodeListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    protected void initialize() {
        inflate(getContext(), R.layout.interaction_node_list_view, this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        initRecyclerView();
        // Runs during construction, so the query is made when the view is created.
        load();
    }

    protected void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflating without a parent leaves the row with no layout params, which is why
                // they are set below.
                View contentView = View.inflate(getContext(), R.layout.interaction_node_list_item, null);
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(contentView) {};
                // Rows fill the width and wrap their height.
                if(viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final DInteractionNodeModel model = dataList.get(position);
                TextView textView = (TextView)holder.itemView.findViewById(R.id.text_view);
                textView.setText(model.getNodeName());
                // The listener field is read at click time, so a listener set after rows are bound
                // still receives clicks.
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onItemClickListener != null)
                            onItemClickListener.invoke(model);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 8));
    }

    protected void load() {
        // addAll appends, so another call to load would add the query results a second time.
        dataList.addAll(DInteractionNodeModel.getDefaultQuery().queryList());
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(Method.Action1<DInteractionNodeModel> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Returns the live list the adapter reads, not a copy.
     */
    public List<DInteractionNodeModel> getData() {
        return dataList;
    }

    public boolean hasData() {
        return !getData().isEmpty();
    }
}
