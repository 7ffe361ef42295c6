/*
 * Shows the shares other users made to this user as a paged list built in code, and the list is
 * the fragment's whole view. rowIndex is the offset of the next page: a full load resets it to 0,
 * and each page that loads advances it by that page's row count. Disk2SharedMainFragment calls
 * reloadData after shares are cleared.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2SharedToMeItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class Disk2SharedToMeFragment extends CMBaseFragment{
    protected View backView;
    protected PageRefreshListView listView;
    /**
     * Starts at 1, but the loadData call from onViewCreated resets it to 0 before the first fetch.
     */
    protected int rowIndex = 1;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initListView();
        return listView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.loadData();
    }

    protected void initListView(){
        listView = new PageRefreshListView(getActivity()) {

            @Override
            public void loadData() {
                // A full reload restarts paging from offset 0.
                rowIndex = 0;
                super.loadData();
            }

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data = new ArrayList<>();
                // Requests pageSize rows starting at rowIndex. Exceptions propagate out of
                // loadDataing.
                data.addAll(DiskSdkClient.getInstance().getShareToMeList(rowIndex, pageSize));
                return data;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                super.loadDataAfter(data, e, extraObject);
                // Example with pageSize 15: the first page returns 15 rows, so rowIndex becomes 15
                // and the next page is requested from 15. A null or empty result leaves the offset
                // unchanged.
                if (data != null && data.size() > 0) {
                    rowIndex += data.size();
                }
            }
        };
        listView.setAdapter(listView.new BaseAdapter(){

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view = super.getView2(position, convertView, parent);
                // A view produced by the base adapter takes precedence over the item view.
                if(view != null)
                    return view;
                if(convertView == null) {
                    // Recycled convertViews are reused and rebound to the new model.
                    convertView = new Disk2SharedToMeItemView(getActivity());
                }
                Disk2SharedToMeItemView itemView = (Disk2SharedToMeItemView) convertView;
                DiskShareModel model = (DiskShareModel) getItem(position);
                itemView.setModel(model);

                return convertView;
            }
        });
        // Page size 15, read by loadDataing for each request.
        listView.setPageSize(15);
    }

    public void reloadData(){
        if(listView != null) {
            listView.loadData();
        }
    }
}
