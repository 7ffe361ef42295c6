/*
 * Provides keyword search over apps: a text box with clear and search buttons, above one
 * AppListView that is bound again each time search is pressed. The keyword is copied from the box
 * into the volatile searchKeyword at setup and on each search press. The list's loader reads that
 * copy for every page, so typing alone never changes results, and volatile makes the write visible
 * to whichever thread runs the loader. initListView runs from onViewCreated, so appListView exists
 * before the search button can be pressed.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.view.AppListView;

import java.util.List;

public class AppSearchFragment extends CMBaseFragment
{
    protected View backView;
    protected TextView searchTextView;
    protected View searchClearView;
    protected View searchOkView;
    protected ViewGroup listviewContainerView;
    protected AppListView appListView;
    // Keyword of the current search, taken from the box when the search is started.
    private volatile String searchKeyword;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.app_search, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews runs here first so listviewContainerView is found before initListView adds the
        // list to it.
        initViews();
        initListView();
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        backView = findViewById(R.id.back_view);
        searchTextView = (TextView) findViewById(R.id.search_textbox_view);
        searchClearView = findViewById(R.id.search_clear_view);
        searchOkView = findViewById(R.id.search_ok_view);
        listviewContainerView = (ViewGroup) findViewById(R.id.listview_container_layout);
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the clear button's layout space while the box
                // is empty.
                searchClearView.setVisibility(TextUtils.isEmpty(s)?View.INVISIBLE:View.VISIBLE);
            }
        });
        searchOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box still starts a search, with an empty keyword.
                searchKeyword = searchTextView.getText().toString();
                appListView.bindListView();
            }
        });
        searchClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, which hides this button; the listed results
                // stay until search is pressed again.
                searchTextView.setText("");
            }
        });
    }

    protected void initListView()
    {
        // Seeds the keyword from whatever the box holds at setup, so a load before the first
        // search press uses that text.
        searchKeyword = searchTextView.getText().toString();
        appListView = new AppListView(getActivity())
        {
            @Override
            protected List<AppModel> loadRemoteData(int top, int skip)
            {
                try {
                    // Every page load uses the keyword from when search was pressed, not the
                    // current text in the box.
                    return AppBusiness.getAppListByKeywords(searchKeyword, top, skip);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };

        // bindListView is not called here; in this class the first bind comes from the search
        // button.
        listviewContainerView.addView(appListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
