/*
 * Turns the disk browser into a picker that returns either one DiskModel or a list of them to the
 * caller, depending on the intent extra MULTIPLE_CHOOSE_FLAG. onCreateView2 reads the intent
 * extras before init(), because init uses multipleChoose to choose the operate mode and to install
 * the selection and item-binding listeners. In single mode a qualifying tap finishes at once with
 * "model". In multiple mode taps toggle entries in selectDiskModels, and the OK button returns
 * them as "models". An OnSearchResult posted on the shared event bus also finishes with a single
 * "model".
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.interfaces.IDiskListCommon;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.util.CommonEventBus;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.Disk2ItemView;
import com.quaviro.sled.view.NoPermissionUseDiskView;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class Disk2SelectFragment extends Disk2MainFragment {

    public static final String MULTIPLE_CHOOSE_FLAG = "multiple_choose_flag";

    protected View backView;
    protected TextView multiCancelView;
    protected TextView multiOkView;
    protected View multiLayout;
    protected View selectAllView;

    protected boolean multipleChoose;

    public static final String MAX_SIZE_FLAG = "max_size_flag";
    public static final String SELECTED_DISK_FILE_MULTIPLE_CHOOSE_FLAG = "selected_disk_file_multiple_choose_flag";
    /**
     * A value of zero or less, including the default -1, means there is no limit on the number of
     * selections.
     */
    protected int maxSize = -1;

    protected ArrayList<DiskModel> selectDiskModels = new ArrayList<>();
    protected boolean isCurSelectAll = false;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // Read here, before init(), because init() sets operateMode from multipleChoose.
        multipleChoose = getIntent().getBooleanExtra(MULTIPLE_CHOOSE_FLAG, false);
        maxSize = getIntent().getIntExtra(MAX_SIZE_FLAG, -1);

        // Models pre-selected by the caller; when the extra is missing, the list starts empty
        // instead of null.
        selectDiskModels = (ArrayList<DiskModel>) getIntent().getSerializableExtra(SELECTED_DISK_FILE_MULTIPLE_CHOOSE_FLAG);
        if (selectDiskModels == null) {
            selectDiskModels = new ArrayList<>();
        }
        init();
        // Registered here and unregistered in onDestroy, so search results are delivered only
        // while this fragment is alive.
        CommonEventBus.getInstance().registerEventBus(this);
        return inflater.inflate(R.layout.disk2_select_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonEventBus.getInstance().unregisterEventBus(this);
    }

    @Subscribe
    public void onRegisterEventBus(OnSearchResult msg) {
        Intent intent = new Intent();
        intent.putExtra("model", msg.diskModel);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }



    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        multiLayout = findViewById(R.id.multi_layout);
        multiCancelView = (TextView) findViewById(R.id.multi_cancel_view);
        multiOkView = (TextView) findViewById(R.id.multi_ok_view);
    }

    @Override
    protected void setHasPermissionToUseDiskView(boolean hasPermission, boolean hasbackView, NoPermissionUseDiskView selectView) {
        super.setHasPermissionToUseDiskView(hasPermission, hasbackView, selectView);
        // The base handling runs first; the selector view is then updated only when one is
        // supplied.
        if(selectView == null) return;
        selectView.setData(hasPermission, hasbackView);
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
        selectAllView = findViewById(R.id.tv_select_all_view);
        selectAllView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Select-all works only when the current fragment can list its data through
                // IDiskListCommon.
                if (!(currentFragment instanceof IDiskListCommon)) return;
                IDiskListCommon diskListCommon = (IDiskListCommon) currentFragment;
                // A second press clears everything, but only while the selection is non-empty; if
                // it was emptied some other way, the press selects again.
                if (isCurSelectAll && !selectDiskModels.isEmpty()) {
                    isCurSelectAll = false;
                    selectDiskModels.clear();
                    diskListCommon.notifyDataChanged();
                    updateSelectDiskModelsView();
                    return;
                }
                List<Object> datas = diskListCommon.getAllData();
                if (datas == null || datas.isEmpty()) return;
                List<DiskModel> diskModels = new ArrayList<>();
                for (int i = 0; i < datas.size(); i++) {
                    Object object = datas.get(i);
                    if (object instanceof DiskModel) {
                        DiskModel diskModel = (DiskModel) object;
                        // Only models with at least one of the three share flags are taken. For
                        // example, with five items of which three are shareable and maxSize 2, the
                        // first two shareable items are selected.
                        if (diskModel.isShareAble() || diskModel.isPrivateShareAble() || diskModel.isOpenShareAble()) {
                            diskModels.add((DiskModel) object);
                        }
                    }
                }
                if (!diskModels.isEmpty()) {
                    isCurSelectAll = true;
                    selectDiskModels.clear();
                    // The subList view is copied into selectDiskModels by addAll, so later changes
                    // to diskModels do not affect it.
                    selectDiskModels.addAll(maxSize > 0 && diskModels.size() > maxSize ? diskModels.subList(0, maxSize) : diskModels);
                    diskListCommon.notifyDataChanged();
                    updateSelectDiskModelsView();
                }
            }
        });
        multiCancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        multiOkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("models", selectDiskModels);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // Sets the initial OK label, which counts any models pre-selected through the intent.
        updateSelectDiskModelsView();
    }

    @Override
    protected void changeCurrentFragment(Fragment f) {
        // The selection is cleared on every switch except the first one, when currentFragment is
        // still null, so models pre-selected by the caller survive the initial fragment.
        if (currentFragment != null) {
            selectDiskModels.clear();
            isCurSelectAll = false;
            updateSelectDiskModelsView();
        }
        super.changeCurrentFragment(f);

        // The team list hides select-all but keeps its space; every other fragment shows it.
        if (currentFragment instanceof Disk2TeamListFragment) {
            selectAllView.setVisibility(View.INVISIBLE);
        } else {
            selectAllView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The multi-choice bar is shown only in multiple mode, and it is set before the base view
        // setup runs.
        multiLayout.setVisibility(multipleChoose ? View.VISIBLE : View.GONE);
        super.onViewCreated(view, savedInstanceState);
    }

    private void init() {
        onDiskModelSelectedListener = new Method.Func2<DiskModel, Boolean, Boolean>() {
            @Override
            public Boolean invoke(final DiskModel p, Boolean selectAllWay) {
                // Single mode: a shareable directory tapped normally returns false, so it is not
                // taken as the result. A non-shareable item shows a toast and returns true without
                // finishing.
                if (operateMode == OperateMode.SELECT) {
                    if (p.isShareAble()) {
                        if (!p.isFile() && !selectAllWay) return false;
                        Intent intent = new Intent();
                        intent.putExtra("model", p);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getBaseActivity(), getString2(R.string.operat_not_permission), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (operateMode == OperateMode.SELECT_MULTIPLE) {
                    // Multiple mode: a directory tapped normally while nothing is selected returns
                    // false. Once anything is selected, directories toggle like files. When
                    // maxSize is reached, for example 3 of 3, a new item is ignored but the tap
                    // still returns true, and tapping a selected item removes it.
                    if (p.isDir() && !selectAllWay && selectDiskModels.isEmpty()) return false;
                    if (selectDiskModels.contains(p)) {
                        selectDiskModels.remove(p);
                    } else if (maxSize <= 0 || selectDiskModels.size() < maxSize) {
                        selectDiskModels.add(p);
                    }
                    updateSelectDiskModelsView();
                    // Any manual toggle drops the select-all state, so the next select-all press
                    // selects again instead of clearing.
                    isCurSelectAll = false;
                    return true;
                }
                return false;
            }
        };


        // On every bind, each row's check mark is synced with selectDiskModels; this relies on
        // DiskModel equality, as contains and remove do.
        onBindingDiskItemViewListener = new Method.Action1<Disk2ItemView>() {
            @Override
            public void invoke(Disk2ItemView view) {
                LogPrint.debug("");
                DiskModel model = view.getModel();
                CheckedTextView multipleChooseView = view.getMultipleChooseView();
                if (multipleChooseView != null) {
                    multipleChooseView.setChecked(selectDiskModels.contains(model));
                }
            }
        };

        // The picker never allows edits, and the mode fixed here stays for the fragment's
        // lifetime.
        readOnly = true;
        if (multipleChoose) {
            operateMode = OperateMode.SELECT_MULTIPLE;
        } else {
            operateMode = OperateMode.SELECT;
        }
    }

    @Override
    protected void setBarLayout(boolean isMain) {
        super.setBarLayout(isMain);
    }

    private void updateSelectDiskModelsView() {
        // Guards calls made before multiOkView is bound.
        if (multiOkView == null || selectDiskModels == null) return;
        multiOkView.setText(UITools.getLocaleTextResource(R.string.ok)
                + "(" + selectDiskModels.size() + ")");
    }

    /**
     * The event posted on the shared bus to deliver a search pick; its handler finishes this
     * screen with the carried model.
     */
    public static class OnSearchResult {
        DiskModel diskModel;

        public OnSearchResult(DiskModel diskModel) {
            this.diskModel = diskModel;
        }

        public DiskModel getDiskModel() {
            return diskModel;
        }

        public void setDiskModel(DiskModel diskModel) {
            this.diskModel = diskModel;
        }
    }

}
