/*
 * Searches the disk by keyword and shows the hits with the folder list's paging and row handling.
 * Each edit of the box trims the text into keyword and reloads from the first page. A page made
 * from a folder in the results has currentDirectoryId set, so it hides the box and lists that
 * folder through the base loadFiles. In SELECT mode a tapped file is posted as a search result and
 * the page closes.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaviro.sled.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.CommonEventBus;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the network disk by name (opened from the disk's search box). The files found open as
 * in the lists; with the "operateMode" SELECT (from a picker) a tapped file is the picker's pick
 * (Disk2SelectFragment.OnSearchResult). A folder found opens as a list of its own.
 */
public class Disk2SearchFragment extends Disk2FileListFragment {
    protected EditText searchView;
    protected String keyword = "";

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        searchView = new EditText(inflater.getContext());
        searchView.setHint(R.string.search);
        searchView.setSingleLine(true);
        // a folder opened from the results lists its files
        searchView.setVisibility(currentDirectoryId == null ? View.VISIBLE : View.GONE);
        layout.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout listLayout = new FrameLayout(inflater.getContext());
        listLayout.setId(com.quaviro.sled.common.R.id.list_layout);
        layout.addView(listLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // reload resets rowIndex to 0, so each new keyword is fetched from offset 0.
                keyword = s.toString().trim();
                reload();
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A missing extra gives null, which setOperateMode turns into NORMAL.
        setOperateMode((Disk2MainFragment.OperateMode) getIntent().getSerializableExtra("operateMode"));
        if (operateMode == Disk2MainFragment.OperateMode.SELECT) {
            setOnDiskModelSelectedListener(new Method.Func2<DiskModel, Boolean, Boolean>() {
                @Override
                public Boolean invoke(DiskModel model, Boolean selectAllWay) {
                    // Returning false lets the base click handling go on to goNext, so folders
                    // still open; true stops it after the file is posted.
                    if (!model.isFile())
                        return false;
                    CommonEventBus.getInstance().post(new Disk2SelectFragment.OnSearchResult(model));
                    finish();
                    return true;
                }
            });
        }
        // The mode and listener are set before super, which starts the first load.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected List<DiskModel> loadFiles(int offset, int limit) throws Exception {
        if (currentDirectoryId != null)
            return super.loadFiles(offset, limit);
        // Without an id this page is the search itself; an empty keyword gives an empty page with
        // no request.
        return TextUtils.isEmpty(keyword) ? new ArrayList<DiskModel>() : DiskSdkClient.getInstance().searchFile(keyword, offset, limit);
    }

    @Override
    protected Disk2FileListFragment createChildFragment(DiskModel folder) {
        // The base joins currentDirectory and the folder name, which at the search level gives "/"
        // plus the name.
        Disk2FileListFragment child = super.createChildFragment(folder);
        // a folder found anywhere is listed by its id
        if (currentDirectoryId == null)
            child.currentDirectory = folder.getId();
        return child;
    }
}
