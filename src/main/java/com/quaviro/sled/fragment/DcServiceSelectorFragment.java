/*
 * Shows a searchable list of service items for picking one. It takes its filter and its selection
 * callback from two static stacks, which a caller must push onto before this fragment's view is
 * created. onCreateView2 pops both stacks once. initViews builds a list view whose loadDataing
 * loads the data a single time into allData, then reapplies the filter and the search text on
 * every reload. setViews adds an invisible search-bar-sized header, installs the row adapter and
 * starts the first load, while list movement and scroll events keep the search bar layout scrolled
 * to follow the list's top. Typing reloads from the cached data, and tapping a row hands its model
 * to the popped callback.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.listitem.DcServiceListItemView;
import com.quaviro.sled.listview.DcServiceListView;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.SimpleTextWatcher;
import com.quaviro.sled.view.SearchBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DcServiceSelectorFragment extends CMBaseFragment {

    /**
     * Handoff slot read by the next instance created: the caller pushes one filter before opening
     * the selector. An empty stack leaves dataFilterFunc null, so no filtering happens.
     */
    public static Stack<Method.Func1<ServiceModel, Boolean>> dataFilterFuncStack = new Stack<>();
    /**
     * Same handoff for the selection callback; with nothing pushed, tapping a row does nothing.
     */
    public static Stack<Method.Action2<BaseActivity, ServiceModel>> onSelectedListenerStack = new Stack<>();

    protected View backView;
    protected TextView titleView;
    protected ViewGroup listLayout;
    protected DcServiceListView refreshListView;
    protected View searchBarLayout;

    protected SearchBarView searchBarView;

    /**
     * Holds the first load's result and stays null until that load returns non-null data; while it
     * is null, searchData skips reloading.
     */
    protected List<Object> allData;
    protected Method.Func1<ServiceModel, Boolean> dataFilterFunc;
    protected Method.Action2<BaseActivity, ServiceModel> onSelectedListener;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each instance pops at most one entry, so pushes and opened selectors must pair one to
        // one, or a later selector picks up a stale entry.
        if(dataFilterFuncStack.size() > 0)
            dataFilterFunc = dataFilterFuncStack.pop();

        if(onSelectedListenerStack.size() > 0)
            onSelectedListener = onSelectedListenerStack.pop();

        return inflater.inflate(R.layout.dc_server_list_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        titleView = (TextView)findViewById(R.id.head_bar_title_view);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);
        searchBarLayout = findViewById(R.id.search_bar_layout);
        searchBarView = (SearchBarView)findViewById(R.id.search_bar_view);
        searchBarView.setHint(getString2(R.string.search_for_name));

        // Subclasses the list view to filter and search on each load, and to keep the search bar
        // in step with pull movement.
        refreshListView = new DcServiceListView(getActivity()) {
            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {

                //第一次加载。如果要支持，实时更新数据还需自己修改
                List<Object> data = allData == null ? (allData = super.loadDataing(extraObject)) : allData;//可能为null

                // A null load result skips both filtering steps and is returned as is.
                if(data != null) {
                    if(dataFilterFunc != null) {
                        List<Object> ldata = new ArrayList<>();
                        for(final Object o : data) {
                            // Entries that are not ServiceModel pass this filter unchanged; only
                            // ServiceModel instances are tested.
                            if(!(o instanceof ServiceModel))
                                ldata.add(o);
                            else {
                                final ServiceModel model = (ServiceModel) o;
                                if (dataFilterFunc.invoke(model))
                                    ldata.add(model);
                            }
                        }
                        // Only the local reference is replaced; allData keeps the unfiltered load,
                        // so every later search starts from the full set.
                        data = ldata;
                    }


                    String searchValue = searchBarView.getText().toString();
                    if (!TextUtils.isEmpty(searchValue)) {
                        List<Object> tmpData = new ArrayList<>();
                        // Unlike the filter above, this search drops every entry that is not a
                        // ServiceModel. The name match is a case-sensitive substring test, so "ab"
                        // keeps "xabz" but not "XABZ".
                        for (Object model : data) {
                            if (model instanceof ServiceModel && ((ServiceModel)model).getName().contains(searchValue))
                                tmpData.add(model);
                        }
                        return tmpData;
                    }

                }

                return data;
            }
            @Override
            protected boolean move(float deltaY, boolean auto) {
                // The base movement runs first, so the list position is updated before the search
                // bar is realigned to it.
                boolean r = super.move(deltaY, auto);
                scrollSearchView();
                return r;
            }
        };
        // Index 0 places the list first in listLayout's child order, before any children inflated
        // from the layout.
        listLayout.addView(refreshListView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchBarView.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void realChanged(String text) {
                // Every text change triggers a reload; searchData ignores changes made before the
                // first load has filled allData.
                searchData();
            }
        });
        refreshListView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollSearchView();
            }
        });
    }

    protected void setViews() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if(!TextUtils.isEmpty(title))
            titleView.setText(title);

        // The invisible bar reserves a search-bar-sized row at the list top, which
        // scrollSearchView uses as the reference the real bar tracks.
        SearchBarView tmpView = new SearchBarView(getActivity());
        tmpView.setVisibility(View.INVISIBLE);
        refreshListView.getListView().addHeaderView(tmpView);

        refreshListView.setAdapter(refreshListView.new BaseAdapter(){

            @Override
            protected int getPaddingLeftDip() {
                return 70;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // View type 0 is treated as a service row; any other type falls back to the base
                // adapter's view.
                if(getItemViewType(position) == 0) {
                    final ServiceModel model = (ServiceModel) refreshListView.getDataList().get(position);
                    final DcServiceListItemView itemView = convertView == null ? new DcServiceListItemView(getActivity()) : (DcServiceListItemView)convertView;
                    // The favorite view is hidden only when the row is created, and nothing in
                    // this adapter shows it again, so recycled rows keep it hidden.
                    if(convertView == null) {
                        itemView.favoriteView.setVisibility(View.GONE);
                    }

                    itemView.setModel(model);
                    // The listener is set again on each bind, so a recycled row selects its
                    // current model and not the one it was first made for.
                    itemView.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selected(model);
                        }
                    });
                    // Hook for subclasses to adjust each bound row; it is empty here.
                    getView(itemView);
                    return itemView;
                }
                return super.getView2(position, convertView, parent);
            }
        });


        // First load, which fills allData.
        refreshListView.loadData();
    }

    protected void getView(DcServiceListItemView itemView){}

    protected void selected(ServiceModel model){
        if(onSelectedListener != null)
            onSelectedListener.invoke(getBaseActivity(), model);
    }

    protected void scrollSearchView(){
        // The y offset is the list's top minus the first child's top, negated. With the list at
        // top 0 and the header row scrolled to top -30, scrollTo(0, 30) moves the bar up 30 px
        // along with the header; at child top 0 the bar sits at 0.
        if(refreshListView.getListView().getFirstVisiblePosition() == 0){//第一项显示出来才用滑动
            if(refreshListView.getListView().getChildCount() > 0)
                searchBarLayout.scrollTo(0, -refreshListView.getListView().getTop() - refreshListView.getListView().getChildAt(0).getTop());
        }
        else {
            // Once the header row is off screen, the bar is scrolled up by its full height, out of
            // view.
            searchBarLayout.scrollTo(0, searchBarView.getHeight());
        }
    }

    protected void searchData(){
        // Before the first load has cached data, a search change does nothing; the initial load
        // reads the current text itself.
        if(allData == null)
            return;

        refreshListView.loadData();
    }
}
