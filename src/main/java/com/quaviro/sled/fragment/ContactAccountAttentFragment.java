/*
 * Shows the followed accounts in a pull-to-refresh list with a search bar laid over its top. The
 * full list is loaded once into allData. Each later loadData reuses that cache and filters it in
 * memory by the search text, so typing reruns the load without a new fetch. An invisible
 * search-bar header keeps the first row clear of the overlay. scrollSearchView moves the overlay
 * with that header on list scrolls and on pull moves, so the bar scrolls away with the content.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.listview.AccountAttentListView;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.SimpleTextWatcher;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.TotalCountView;

import java.util.ArrayList;
import java.util.List;

public class ContactAccountAttentFragment extends CMBaseFragment {
    
    protected View backView;
    
    protected AccountAttentListView refreshListView;
    
    /**
     * Cache of the unfiltered load result. It is null until the first loadDataing call returns,
     * and while it is null searchData does nothing.
     */
    protected List<Object> allData;
    protected ViewGroup listLayout;
    protected View searchBarLayout;
    protected SearchBarView searchBarView;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_account_attent_activity, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);
        searchBarLayout = findViewById(R.id.search_bar_layout);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        searchBarView.setHint(getString2(R.string.search_for_name_describe));

        refreshListView = new AccountAttentListView(getActivity()) {
            @Override
            protected void initialize() {
                super.initialize();
            }

            // The header is added before super.setAdapter because ListView on older Android
            // versions refuses header views added after an adapter is set. The header is invisible
            // but keeps its height, reserving the space the real search bar covers.
            @Override
            public void setAdapter(PageRefreshListView.BaseAdapter adapter) {
                // 占位头部，为悬浮的搜索栏留出空间
                SearchBarView tmpView = new SearchBarView(ContactAccountAttentFragment.this.getActivity());
                tmpView.setVisibility(View.INVISIBLE);
                listView.addHeaderView(tmpView);
                super.setAdapter(adapter);
            }

            // Only the first call fetches through super; later calls, pull-to-refresh included,
            // reuse allData. With a search text, only DAccountModel items whose name, either
            // pinyin field or description contains it are kept. The query, name and description
            // are lowercased, but the pinyin fields are compared as stored. For example, typing
            // "Mail" becomes "mail" and matches a name "MailBox" via "mailbox".
            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data;
                if(allData == null) {
                    allData = super.loadDataing(extraObject);
                    data = allData;
                }
                else {
                    data = allData;
                }

                if(data != null) {
                    String searchValue = searchBarView.getText().toString().toLowerCase();
                    if(!TextUtils.isEmpty(searchValue)) {
                        List<Object> tmpData = new ArrayList<>();
                        for (Object modelObj : data) {
                            if(!(modelObj instanceof DAccountModel)) continue;
                            DAccountModel model = (DAccountModel) modelObj;
                            if((model.getName() != null && model.getName().toLowerCase().contains(searchValue))
                                    || (model.getNamePinYin() != null && model.getNamePinYin().contains(searchValue))
                                    || (model.getNamePY() != null && model.getNamePY().contains(searchValue))
                                    || (model.getDescription() != null && model.getDescription().toLowerCase().contains(searchValue)))
                                tmpData.add(model);
                        }
                        data = tmpData;
                    }
                }
                return data;
            }

            // The count view is updated before super.loadDataAfter, and the empty-search message
            // is set after it. So when a search finds nothing, that EMPTY status naming the search
            // text is the last status set here.
            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                String searchText = searchBarView.getText().toString();
                TotalCountView.handleAccountCount(data,searchText);
                super.loadDataAfter(data, e, extraObject);
                if((data == null || data.isEmpty()) && !TextUtils.isEmpty(searchText)) {
                    loader.setStatus(LoaderView.Status.EMPTY,  StringUtil.format(getString2(R.string.no_relate_account),searchBarView.getText().toString()));
                }
            }

            // After a pull gesture moves the list, the overlay is realigned just as for ordinary
            // scrolling.
            @Override
            protected boolean move(float deltaY, boolean auto) {
                boolean b = super.move(deltaY, auto);
                scrollSearchView();
                return b;
            }
        };
        // Inserted at index 0 so the list is drawn beneath listLayout's other children; loading
        // starts at once with an empty search.
        listLayout.addView(refreshListView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        refreshListView.loadData();
    }



    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before closing so it does not stay up over the previous
                // screen.
                InputMethodManager.hideSoftInputFromWindow();
                finish();
            }
        });

        searchBarView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void realChanged(String s) {
                // Each real text change reloads through loadDataing, which refilters the cached
                // data.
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

    /**
     * While the placeholder header at position 0 is visible, the bar follows the header's offset.
     * With the list at top 0, a header scrolled up 30 px has top -30, giving scrollTo(0, 30) and
     * moving the bar up with it. A header pulled down 20 px gives scrollTo(0, -20). Once position
     * 0 is off screen, the bar is scrolled by its full height. The child-count check avoids
     * reading a first child before any row is laid out.
     */
    protected void scrollSearchView() {
        if(refreshListView.getListView().getFirstVisiblePosition() == 0) {
            if(refreshListView.getListView().getChildCount() > 0)
                searchBarLayout.scrollTo(0, -refreshListView.getListView().getTop()
                        - refreshListView.getListView().getChildAt(0).getTop());
        }
        else searchBarLayout.scrollTo(0, searchBarView.getHeight());
    }
    protected void searchData() {
        // Typing before the first load finishes is ignored, since there is nothing cached to
        // filter yet.
        if(allData == null) return;
        // Makes the list visible again before reloading the filtered data.
        refreshListView.setVisibility(View.VISIBLE);
        refreshListView.loadData();
    }
}
