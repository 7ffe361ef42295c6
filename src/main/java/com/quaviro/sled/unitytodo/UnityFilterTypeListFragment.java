/*
 * Shows a single-choice list of filter types and returns the code of the row that was tapped. The
 * caller's current code, read from the "value" extra, becomes selectedModel. dataList holds models
 * for types 0, 1 and 2 plus a trailing null entry. Each row shows its model's type name and is
 * marked checked when it equals selectedModel. Tapping a row finishes with RESULT_OK and puts that
 * code in "value"; back finishes with RESULT_CANCELED.
 */
package com.quaviro.sled.unitytodo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class UnityFilterTypeListFragment extends CMBaseFragment{
    protected View backView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;

    protected List<UnityFilterModel> dataList = new ArrayList<UnityFilterModel>();
    protected UnityFilterModel selectedModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unity_filter_type_list_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing extra defaults to type 0, so the type 0 row gets the check mark.
        int type = getIntent().getIntExtra("value", 0);
        selectedModel = new UnityFilterModel(type);

        dataList.add(new UnityFilterModel(0));
        dataList.add(new UnityFilterModel(1));
        dataList.add(new UnityFilterModel(2));
        // The null entry is counted by getItemCount but is bound as a GONE row, so three rows
        // show.
        dataList.add(null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        initListView();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    protected void initListView(){
        // Assigns the layoutManager field and installs it on the list in one expression.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        setAdapter();
    }

    protected void setAdapter(){
        // Each bind reads dataList and selectedModel at that moment, so a change to either shows
        // up after notifyDataSetChanged.
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;

                // View type 0 is the only type, and getItemViewType always returns it.
                switch (viewType){
                    case 0:
                    {
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.form_single_choice_select_list_item_view, null);
                        holder = new RecyclerView.ViewHolder(view) {};
                    }
                    break;
                }

                // Inflating with a null parent leaves no layout params, so these make each row as
                // wide as the list and as tall as its content.
                if(holder.itemView.getLayoutParams() == null){
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()){
                    case 0:
                    {
                        final UnityFilterModel unityFilterModel = dataList.get(position);
                        if (unityFilterModel == null) {
                            // The null entry is hidden, and the return skips setting its tag and
                            // click listener.
                            holder.itemView.setVisibility(View.GONE);
                            return;
                        }
                        holder.itemView.setVisibility(View.VISIBLE);
                        // The tag holds this row's model, so the click handler reads the model for
                        // the row's current position even though holders are reused.
                        holder.itemView.setTag(unityFilterModel);
                        TextView textView = (TextView) holder.itemView.findViewById(R.id.text_view);
                        textView.setText(unityFilterModel.getTypeName());
                        View view = holder.itemView.findViewById(R.id.checked_view);
                        // Uses UnityFilterModel.equals. The matching row shows the mark and
                        // COMMON_BG text; the others keep the mark INVISIBLE, which holds its
                        // space, and use black text.
                        if (unityFilterModel.equals(selectedModel)) {
                            view.setVisibility(View.VISIBLE);
                            textView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                            textView.setTextColor(Color.BLACK);
                        }
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Redraws the check marks, then returns the tapped code and closes
                                // the screen.
                                selectedModel = (UnityFilterModel) holder.itemView.getTag();
                                adapter.notifyDataSetChanged();

                                Intent data = new Intent();
                                data.putExtra("value", selectedModel.getType());
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        });

                    }
                    break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }
        });

        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 15));
    }
}
