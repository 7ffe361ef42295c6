/*
 * Lists the download tasks of one parent task, read from the hosting intent's "model" extra, in a
 * PageRefreshListView with file and folder rows, each with a delete context menu. While attached,
 * a local-broadcast receiver refreshes the list when a download start or complete broadcast names
 * one of this parent's children. The list view must exist before onViewCreated runs, because that
 * method installs the adapter and starts the first load.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2DownloadDirItemView;
import com.quaviro.sled.view.Disk2DownloadFileItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class Disk2DownloadFileListFragment extends CMBaseFragment {
    protected PageRefreshListView listView;
    protected View backView;
    protected PageRefreshListView.BaseAdapter adapter;
    protected ViewGroup listLayout;
    protected DownloadDiskTaskModel parentModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_download_file_list_fragment,null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both actions are sent through LocalBroadcastManager, so only broadcasts from inside this
        // process arrive here.
        IntentFilter intentFilter = new IntentFilter("DISK_SDK_DOWNLOAD_START_ACTION");
        intentFilter.addAction("DISK_SDK_DOWNLOAD_COMPLETE_ACTION");
        // Registered on the application-wide LocalBroadcastManager and removed in onDetach with
        // the same receiver instance, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(BaseApplication.Instance).registerReceiver(notifyDataSetChangedReceiver,intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(BaseApplication.Instance).unregisterReceiver(notifyDataSetChangedReceiver);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);
        initListView();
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

    /**
     * Each broadcast is expected to carry a DownloadDiskModel under the "model" key.
     */
    protected BroadcastReceiver notifyDataSetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A parent with no child ids cannot match any broadcast, so the broadcast is ignored
            // before the extra is read.
            if(TextUtils.isEmpty(parentModel.getChildrenIds())){
                return;
            }
            DownloadDiskModel model = (DownloadDiskModel) intent.getSerializableExtra("model");
            // This is a text containment test of the child's id against the parent's child-id
            // string; the whole list is redrawn, not a single row.
            if(parentModel.getChildrenIds().contains(model.getId())){
                adapter.notifyDataSetChanged();
            }
        }
    };

    protected void initListView() {
        listView = new PageRefreshListView(getActivity())
        {
            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data = new ArrayList<>();
                data.addAll(DownloadDiskTaskModel.getTaskListByParentId(parentModel.getId()));
                return data;
            }
        };
        // The largest int as page size lets the single full result from loadDataing fit in one
        // page.
        listView.setPageSize(Integer.MAX_VALUE);
        listLayout.addView(listView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The parent comes from the same "model" extra key that the broadcasts use, but here it
        // holds a DownloadDiskTaskModel.
        parentModel = (DownloadDiskTaskModel) getIntent().getSerializableExtra("model");
        headBarTitleView.setText(parentModel.getName());

        // The adapter is kept in a field so the receiver can call notifyDataSetChanged on it.
        listView.setAdapter(adapter = listView.new BaseAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                return 65;
            }

            @Override
            public View getView2(final int position, View convertView, ViewGroup parent) {
                // Task rows are built here only when the base adapter returns null; a non-null
                // view from the base is returned unchanged.
                View view2=super.getView2(position,convertView,parent);
                if (view2 != null) {
                    return view2;
                }

                Object obj = getItem(position);
                switch (getItemViewType(position))
                {
                    case 0:
                    {
                        final DownloadDiskTaskModel downloadDiskFileModel = (DownloadDiskTaskModel) obj;

                        // ListView reuses a convertView only within the same view type, so the
                        // cast below matches the type chosen by getItemViewType.
                        if (convertView == null)
                            convertView = new Disk2DownloadFileItemView(getActivity());

                        Disk2DownloadFileItemView itemView = (Disk2DownloadFileItemView) convertView;
                        // The menu listener is set again on every bind, so a reused view deletes
                        // the model it currently shows and not an earlier one.
                        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                            @Override
                            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                menu.add(getString2(R.string.delete)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // The deletion reports back through the callback, which
                                        // reloads the whole list from loadDataing.
                                        Disk2Util.deleteDownloadTask(getActivity(), downloadDiskFileModel.getId(),downloadDiskFileModel.getParentId(),new Method.Action() {
                                            @Override
                                            public void invoke() {
                                                listView.loadData();
                                            }
                                        });
                                        return true;
                                    }
                                });
                            }
                        });


                        itemView.setModel(downloadDiskFileModel);
                    }
                    break;
                    // Type 3 covers every task whose type is not "F", and these rows use the
                    // folder item view.
                    case 3:
                    {
                        final DownloadDiskTaskModel downloadDiskDirModel = (DownloadDiskTaskModel) obj;

                        // A recycled folder view keeps its type, so only a fresh view needs to be
                        // created.
                        if (convertView == null)
                            convertView = new Disk2DownloadDirItemView(getActivity());

                        Disk2DownloadDirItemView itemView = (Disk2DownloadDirItemView) convertView;
                        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                            @Override
                            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                menu.add(getString2(R.string.delete)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // A folder is deleted with the same call as a file, keyed
                                        // by its own id and its parent id.
                                        Disk2Util.deleteDownloadTask(getActivity(), downloadDiskDirModel.getId(),downloadDiskDirModel.getParentId(),new Method.Action() {
                                            @Override
                                            public void invoke() {
                                                listView.loadData();
                                            }
                                        });
                                        return true;
                                    }
                                });
                            }
                        });


                        itemView.setModel(downloadDiskDirModel);
                    }
                    break;
                }
                // For a view type not handled above, convertView is returned as given, which may
                // be null.
                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = getItem(position);
                if (obj instanceof DownloadDiskTaskModel) {
                    DownloadDiskTaskModel model = (DownloadDiskTaskModel) obj;
                    // Type "F" gives view type 0; any other value, null included, gives view type
                    // 3. Objects that are not tasks fall through to the base adapter's type.
                    if ("F".equals(model.getType())) {
                        return 0;
                    } else {
                        return 3;
                    }
                }
                return super.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                // ListView needs every type to be below the count. With a base count of N the
                // count becomes N + 1, so type 3 is only valid when N is at least 3.
                return super.getViewTypeCount() + 1;
            }

        });
        // The first load runs after the adapter is installed, so its results have an adapter to
        // land in.
        listView.loadData();
    }
}
