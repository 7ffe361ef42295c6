/*
 * Lets the user pick a directory from their own files and returns its id and an upload flag to the
 * calling activity. A read-only Disk2MyselfFileListFragment is the root child. Each deeper
 * fragment it opens arrives through onGoNextFragmentListener, which swaps in the directory title
 * bar and records that fragment's state. Back presses pop the child back stack and restore the
 * previous fragment's title and directory. changeCurrentFragment refreshes currentDirectory and
 * uploadAble on every switch, and the OK button returns whatever they hold at that moment. Each
 * resume also checks READ_PHONE_STATE until that check first succeeds.
 */
package com.quaviro.sled.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.view.CommonDialog2;

public class Disk2SelectDirectorySelfOnlyFragment extends CMBaseFragment {

    protected View backView;
    protected View okView;
    protected TextView titleView;

    protected View directoryTitleBarLayout;
    protected View directoryBackView;
    protected TextView directoryTitleView;

    /**
     * Holds the last non-empty directory id reported by a file-list fragment; moving to a fragment
     * with an empty id keeps the previous value, and it stays null if no fragment ever reported
     * one.
     */
    protected String currentDirectory;
    protected Disk2MyselfFileListFragment selfF;
    /**
     * Describes only the current fragment: changeCurrentFragment resets it to false on every
     * switch and sets it true only for an uploadable Disk2FileListFragment.
     */
    protected boolean uploadAble;

    /**
     * Becomes true only in the permission success callback; after that, doCheckPermissions returns
     * at once on every later resume.
     */
    protected boolean isCheckPermission;
    protected CommonDialog2 permissionDialog;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_select_directory_self_only_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root child is added without addToBackStack, so popping the back stack never removes
        // selfF and the back-stack count covers only deeper fragments.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        selfF = new Disk2MyselfFileListFragment();
        selfF.setOnGoNextFragmentListener(onGoNextFragmentListener);
        selfF.setOnDiskModelSelectedListener(onDiskModelSelectedListener);
        selfF.setReadOnly(true);
        ft.add(R.id.fragment_layout, selfF);
        ft.commitAllowingStateLoss();
        // Fills the directory title and records the root fragment's directory and upload state, if
        // it already has them, so OK gives a usable result even before any navigation.
        setTitleBarViews(selfF);
        changeCurrentFragment(selfF);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        titleView = (TextView) findViewById(R.id.title_view);
        directoryTitleBarLayout = findViewById(R.id.directory_title_bar_layout);
        directoryBackView = findViewById(R.id.directory_back_view);
        directoryTitleView = (TextView) findViewById(R.id.directory_title_view);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        doCheckPermissions();
    }

    private void doCheckPermissions() {
        if (isCheckPermission) return;
        // Avoids starting a second request while the permission dialog is already on screen.
        if (permissionDialog != null && permissionDialog.isShowing()) return;

        // Only the success path is handled; if the permission is not granted, isCheckPermission
        // stays false and the next resume asks again.
        new PermissionDetector(getBaseActivity()).setSuccessCallback(new Method.Action() {
            @Override
            public void invoke() {
                isCheckPermission = true;
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }
                // Reload the list if it stayed empty before the permission was granted
                if(!(selfF instanceof  Disk2FileListFragment)) return;
                    Disk2FileListFragment fileListFragment = (Disk2FileListFragment)selfF;
                // Each guard returns quietly if the list or its adapter has not been created yet,
                // and reload runs only on a count of zero, so a list that already loaded is not
                // fetched again.
                if(fileListFragment.listView == null) return;
                if(fileListFragment.listView.getAdapter() == null ) return;
                if(fileListFragment.listView.getAdapter().getCount() <= 0){
                    fileListFragment.reload();
                }
            }
        }).requestEach(Manifest.permission.READ_PHONE_STATE);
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
        okView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // dir can be null if no fragment reported a non-empty directory id.
                data.putExtra("dir",currentDirectory);
                data.putExtra("uploadAble",uploadAble);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        directoryBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Called by a child when it opens a deeper fragment: it switches to the directory title bar,
     * shows the new fragment's title and takes its directory as current.
     */
    protected Method.Action1<CMBaseFragment> onGoNextFragmentListener = new Method.Action1<CMBaseFragment>() {
        @Override
        public void invoke(CMBaseFragment cmFragment) {
            setBarLayout(false);
            setTitleBarViews(cmFragment);
            changeCurrentFragment(cmFragment);
        }
    };

    /**
     * Always returns false; this screen picks a result only through the OK button, never by
     * tapping an item.
     */
    protected Method.Func2<DiskModel, Boolean, Boolean> onDiskModelSelectedListener = new Method.Func2<DiskModel, Boolean, Boolean>() {
        @Override
        public Boolean invoke(DiskModel model, Boolean isFocus) {
            return false;
        }
    };

    @Override
    public boolean onBackPressedIntercept() {
        FragmentManager fm = getChildFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        // With one entry, popping goes back to the root, so the main bar and selfF's directory are
        // restored. With more entries, the second-to-last fragment becomes current. For example,
        // fragments [selfF, A, B] with two entries make A current before B is popped. State is
        // updated before popBackStack, which removes the top entry.
        if (backStackCount > 0) {
            if (backStackCount == 1) {
                setBarLayout(true);
                changeCurrentFragment(selfF);
            } else if (fm.getFragments().size() >= 2) {
                Fragment f = fm.getFragments().get(fm.getFragments().size() - 2);
                setTitleBarViews(f);
                changeCurrentFragment(f);
            }
            fm.popBackStack();
            return true;
        }
        // No child entries are left, so the back press goes to the base behaviour.
        return super.onBackPressedIntercept();
    }

    protected void setTitleBarViews(Fragment f) {
        if (f instanceof CMBaseFragment) {
            directoryTitleView.setText(((CMBaseFragment) f).getTitle());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each bar's space, so swapping bars does not shift the
     * layout.
     */
    protected void setBarLayout(boolean isMain) {
        if (isMain) {
            titleView.setVisibility(View.VISIBLE);
            directoryTitleBarLayout.setVisibility(View.INVISIBLE);
        } else {
            titleView.setVisibility(View.INVISIBLE);
            directoryTitleBarLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void changeCurrentFragment(Fragment f) {
        // Resetting first makes fragments that are not file lists report not uploadable.
        uploadAble  = false;
        if (f instanceof Disk2FileListFragment) {
            Disk2FileListFragment disk2FileListFragment = (Disk2FileListFragment) f;
            String dir = disk2FileListFragment.getCurrentDirectoryId();
            if (!TextUtils.isEmpty(dir)) {
                currentDirectory = dir;
            }
            if(disk2FileListFragment.isUploadAble()){
                uploadAble = true;
            }
        }

    }
}
