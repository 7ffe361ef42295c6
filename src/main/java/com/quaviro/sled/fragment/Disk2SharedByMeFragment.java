/*
 * Shows a paged list of the shares the user has created, each row with an option to cancel that
 * share. The fragment's whole view is a PageRefreshListView subclass. Its loadData resets the
 * start row, loadDataing fetches one page from DiskSdkClient at that row, and loadDataAfter
 * advances the row by the number of items received. Cancelling a share deletes it through
 * Disk2Util and then reloads the list from the start.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2SharedByMeItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class Disk2SharedByMeFragment extends CMBaseFragment {

    protected View backView;
    protected PageRefreshListView listView;

    /**
     * The start row passed to getShareByMeList. loadData sets it to 0 before each fetch, so the
     * initial value 1 is overwritten before the first request.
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
                rowIndex = 0;
                super.loadData();
            }

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data = new ArrayList<>();
                data.addAll(DiskSdkClient.getInstance().getShareByMeList((rowIndex), pageSize));
                return data;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception ex, OObject<Object> extraObject) {
                super.loadDataAfter(data, ex, extraObject);
                if(data != null && data.size() > 0){
                    // The offset moves by the number of items actually returned: a full page of 15
                    // moves it from 0 to 15, and an empty or failed result leaves it unchanged.
                    rowIndex +=  data.size();
                }
            }
        };
        listView.setAdapter(listView.new BaseAdapter() {
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // Rows that the base adapter renders itself are returned as they are; any other
                // row reuses or creates a Disk2SharedByMeItemView.
                View view = super.getView2(position, convertView, parent);
                if(view != null){
                    return view;
                }
                if(convertView == null){
                    convertView = new Disk2SharedByMeItemView(getActivity());
                }
                Disk2SharedByMeItemView itemView = (Disk2SharedByMeItemView)convertView;
                final DiskShareModel model = (DiskShareModel)getItem(position);
                itemView.setModel(model);
                // The listener is set again on every bind, so a recycled row always acts on the
                // model at its current position.
                itemView.cancelShareOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the share is removed, the list reloads from the first row so the
                        // cancelled entry disappears.
                        Disk2Util.deleteShare(getBaseActivity(), model, "by", new Method.Action() {
                            @Override
                            public void invoke() {
                                listView.loadData();
                            }
                        });
                    }
                });
                return convertView;
            }
        });
        // Fifteen rows per request, matching the offset step in loadDataAfter.
        listView.setPageSize(15);
    }

    public void reloadData(){
        listView.loadData();
    }
}
