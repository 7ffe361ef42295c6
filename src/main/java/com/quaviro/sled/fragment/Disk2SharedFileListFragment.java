/*
 * Shows the contents of a shared item using the inherited file-list behaviour. The share model and
 * the save-button flag come from the intent. This variant has its own layout and back button, has
 * no search bar, loads the entire list as a single page, and turns off moving for every item view.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.view.Disk2ItemView;

public class Disk2SharedFileListFragment extends Disk2FileListFragment {

    protected View backView;

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_shared_file_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Both values are assigned before super.onViewCreated, so the inherited fields already
        // hold the intent values when the parent's setup runs.
        shareModel = (DiskShareModel) intent.getSerializableExtra("model");
        isShowSaveBtn = intent.getBooleanExtra("isShowSaveBtn", false);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initList() {
        // Set before super.initList so the parent builds the list without a search bar.
        hasSearchBar = false;
        super.initList();
        // Integer.MAX_VALUE as the page size requests the whole directory in one page.
        listView.setPageSize(Integer.MAX_VALUE);
    }

    @Override
    protected Disk2ItemView getDiskItemView(DiskModel model, View convertView) {
        Disk2ItemView itemView = super.getDiskItemView(model, convertView);
        // Turns off moving for every item view in this list.
        itemView.setMoveAble(false);
        return itemView;
    }
}
