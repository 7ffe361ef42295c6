package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DiskSortNameModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2ItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the network disk as a paged list (folders and files of currentDirectory, in the
 * order chosen with sortList). Tapping a folder opens it as a new page of the same kind on the
 * host's back stack (the host is told through onGoNextFragmentListener); tapping a file offers it
 * to onDiskModelSelectedListener (pickers) and otherwise opens its detail page.
 */
public class Disk2FileListFragment extends CMBaseFragment {
    public static final String SP_NAME = "disk2_file_list";
    public static final String SP_KEY_ORDERS = "orders";
    /** Order choices shown by sortList: label and the server's "orders" value. */
    protected static final String[][] SORT_ORDERS = new String[][] {
            { "按名称", "[{\"field\":\"name\",\"order\":\"asc\"}]" },
            { "按修改时间", "[{\"field\":\"modifiedTime\",\"order\":\"desc\"}]" },
            { "按大小", "[{\"field\":\"size\",\"order\":\"desc\"}]" },
    };

    protected PageRefreshListView listView;
    protected int rowIndex = 0;
    /** Path of the folder on the disk (sent as "path"). */
    protected String currentDirectory = "/";
    protected String currentDirectoryId;
    /** This page's part of the full path shown by the host (the folder name). */
    protected String path;
    protected DiskShareModel shareModel;
    protected boolean isShowSaveBtn;
    protected boolean hasSearchBar = true;
    protected boolean readOnly;
    protected boolean isUploadAble = true;
    protected boolean editable = true;
    protected Disk2MainFragment.OperateMode operateMode = Disk2MainFragment.OperateMode.NORMAL;
    protected DiskSortNameModel.SortModel sortModel;
    protected Method.Action1<CMBaseFragment> onGoNextFragmentListener;
    protected Method.Func2<DiskModel, Boolean, Boolean> onDiskModelSelectedListener;
    protected Method.Action1<Disk2ItemView> onBindingDiskItemViewListener;

    public static String getOrders(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(SP_KEY_ORDERS, SORT_ORDERS[1][1]);
    }

    /**
     * Lets the user pick the order of the disk lists; callback gets the new order once saved.
     */
    public static void sortList(final Context context, final Method.Action1<String> callback) {
        String current = getOrders(context);
        String[] labels = new String[SORT_ORDERS.length];
        int checked = -1;
        for (int i = 0; i < SORT_ORDERS.length; i++) {
            labels[i] = SORT_ORDERS[i][0];
            if (SORT_ORDERS[i][1].equals(current)) checked = i;
        }
        new AlertDialog.Builder(context)
                .setTitle("排序")
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String orders = SORT_ORDERS[which][1];
                        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(SP_KEY_ORDERS, orders).apply();
                        dialog.dismiss();
                        if (callback != null) callback.invoke(orders);
                    }
                })
                .show();
    }

    public void setOnGoNextFragmentListener(Method.Action1<CMBaseFragment> onGoNextFragmentListener) {
        this.onGoNextFragmentListener = onGoNextFragmentListener;
    }

    public void setOnDiskModelSelectedListener(Method.Func2<DiskModel, Boolean, Boolean> onDiskModelSelectedListener) {
        this.onDiskModelSelectedListener = onDiskModelSelectedListener;
    }

    public void setOnBindingDiskItemViewListener(Method.Action1<Disk2ItemView> onBindingDiskItemViewListener) {
        this.onBindingDiskItemViewListener = onBindingDiskItemViewListener;
    }

    public void setOperateMode(Disk2MainFragment.OperateMode operateMode) {
        this.operateMode = operateMode == null ? Disk2MainFragment.OperateMode.NORMAL : operateMode;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setIsUploadAble(boolean isUploadAble) {
        this.isUploadAble = isUploadAble;
    }

    /**
     * Whether files may be uploaded into this folder (its own permission; readOnly only keeps the
     * list from being edited, as in the folder pickers).
     */
    public boolean isUploadAble() {
        return isUploadAble;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setSortModel(DiskSortNameModel.SortModel sortModel) {
        this.sortModel = sortModel;
    }

    public void setShareModel(DiskShareModel shareModel) {
        this.shareModel = shareModel;
    }

    public void setHasSearchBar(boolean hasSearchBar) {
        this.hasSearchBar = hasSearchBar;
    }

    public void setCurrentDirectoryId(String currentDirectoryId) {
        this.currentDirectoryId = currentDirectoryId;
    }

    public String getCurrentDirectoryId() {
        return currentDirectoryId;
    }

    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    /**
     * Whether the rows of this list may be reordered by the user.
     */
    public boolean isOrderable() {
        return false;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(0xFFFFFFFF);
        return frame;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initList();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses read their extras before calling super, so the first page uses them.
        if (listView != null) listView.loadData();
    }

    /**
     * Builds the list and puts it into the page (into list_layout when the page has one).
     */
    protected void initList() {
        listView = new PageRefreshListView(getActivity2()) {
            @Override
            public void loadData() {
                rowIndex = 0;
                super.loadData();
            }

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                return new ArrayList<Object>(loadFiles(rowIndex, pageSize));
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                super.loadDataAfter(data, e, extraObject);
                if (data != null) rowIndex += data.size();
            }
        };
        listView.setAdapter(listView.new BaseAdapter() {
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view = super.getView2(position, convertView, parent);
                if (view != null)
                    return view;
                final DiskModel model = (DiskModel) getItem(position);
                Disk2ItemView itemView = getDiskItemView(model, convertView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDiskModelClick(model);
                    }
                });
                if (onBindingDiskItemViewListener != null) {
                    onBindingDiskItemViewListener.invoke(itemView);
                }
                return itemView;
            }
        });
        ViewGroup container = null;
        View candidate = rootView == null ? null : rootView.findViewById(com.quaviro.sled.common.R.id.list_layout);
        if (candidate instanceof ViewGroup) {
            container = (ViewGroup) candidate;
        } else if (rootView instanceof ViewGroup) {
            container = (ViewGroup) rootView;
        }
        if (container != null) {
            container.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * One page of the folder's entries from the disk service (the share's entries when this lists
     * a share).
     */
    protected List<DiskModel> loadFiles(int offset, int limit) throws Exception {
        if (shareModel != null) {
            return offset > 0 ? new ArrayList<DiskModel>() : DiskSdkClient.getInstance().getShareFileList(shareModel, currentDirectoryId);
        }
        String filter = null;
        if (sortModel != null && !TextUtils.isEmpty(sortModel.getClassId())) {
            filter = "{\"classId\":\"" + sortModel.getClassId() + "\"}";
        }
        return DiskSdkClient.getInstance().getFileList(currentDirectory, filter, getOrders(BaseApplication.Instance), offset, limit);
    }

    /**
     * The row view for a disk entry (reusing convertView when it is one).
     */
    protected Disk2ItemView getDiskItemView(DiskModel model, View convertView) {
        Disk2ItemView itemView = convertView instanceof Disk2ItemView ? (Disk2ItemView) convertView : new Disk2ItemView(getActivity2());
        itemView.setModel(model);
        itemView.setMoveAble(!readOnly && editable && model.isMoveable());
        return itemView;
    }

    protected void onDiskModelClick(DiskModel model) {
        if (onDiskModelSelectedListener != null) {
            Boolean consumed = onDiskModelSelectedListener.invoke(model, false);
            if (consumed != null && consumed) return;
        }
        if (!model.isFile()) {
            goNext(model);
            return;
        }
        if (operateMode == Disk2MainFragment.OperateMode.ONLY_SELECT_DIR) return;
        Intent intent = NormalFragmentActivity.makeIntent(getActivity2(), Disk2DetailFragment.class);
        intent.putExtra("diskModel", model);
        intent.putExtra("diskId", model.getId());
        if (shareModel != null) intent.putExtra("shareModel", shareModel);
        intent.putExtra("isShowSaveBtn", isShowSaveBtn);
        startActivity(intent);
    }

    /**
     * A new page of the same kind for a sub-folder, carrying this page's settings.
     */
    protected Disk2FileListFragment createChildFragment(DiskModel folder) {
        Disk2FileListFragment child;
        try {
            child = getClass().newInstance();
        } catch (Exception e) {
            child = new Disk2FileListFragment();
        }
        child.currentDirectory = (currentDirectory.endsWith("/") ? currentDirectory : currentDirectory + "/") + folder.getName();
        child.currentDirectoryId = folder.getId();
        child.path = folder.getName();
        child.title = folder.getName();
        child.shareModel = shareModel;
        child.isShowSaveBtn = isShowSaveBtn;
        child.hasSearchBar = hasSearchBar;
        child.readOnly = readOnly;
        child.isUploadAble = folder.isUploadAble();
        child.editable = editable && folder.isEditable();
        child.operateMode = operateMode;
        child.onGoNextFragmentListener = onGoNextFragmentListener;
        child.onDiskModelSelectedListener = onDiskModelSelectedListener;
        child.onBindingDiskItemViewListener = onBindingDiskItemViewListener;
        return child;
    }

    /**
     * Opens a folder on top of this page in the same container, on the back stack.
     */
    protected void goNext(DiskModel folder) {
        Disk2FileListFragment child = createChildFragment(folder);
        View view = getView();
        FragmentManager fm = getFragmentManager();
        if (fm != null && view != null && view.getParent() instanceof View && ((View) view.getParent()).getId() != View.NO_ID) {
            String tag = "disk2_" + System.nanoTime();
            fm.beginTransaction()
                    .hide(this)
                    .add(((View) view.getParent()).getId(), child, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        }
        if (onGoNextFragmentListener != null) {
            onGoNextFragmentListener.invoke(child);
        }
    }

    /**
     * Loads the folder again from its first page.
     */
    public void reload() {
        if (listView != null) listView.loadData();
    }
}
