/*
 * Opens shared content passed in through the launching intent. On the first resume it requests
 * READ_PHONE_STATE, and the success callback runs resumeContent. That step either shows a shared
 * directory in a child ShareFileFragment, or hands off to the shared file list or detail screen,
 * or first fetches the share's file list on a background thread to decide which. onViewCreated
 * stores the title and the serialized "model" extra before any resume happens. Back presses pop
 * the child back stack and drop permission helper fragments, then restore the header title or
 * finish the host.
 */
package com.quaviro.sled.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.Disk2ItemView;
import com.quaviro.sled.view.LoaderView;
import com.tbruyelle.rxpermissions2.RxPermissionsFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Disk2SharedFileMainFragment extends CMBaseFragment {
    protected TextView mTitleView;
    protected String mSourceTitle;
    protected DiskShareModel shareModel;
    /**
     * Holds the raw "model" extra, which may be a DiskModel or a DiskShareModel. resumeContent
     * branches on its runtime type.
     */
    protected Object serializedModel;
    protected LoaderView mLoaderView;
    /**
     * Forwarded unchanged into the detail intent built by toDetailFileFragment.
     */
    protected boolean isShowSaveBtn = false;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read here rather than on resume, so the value is already set before any detail
        // navigation can happen.
        isShowSaveBtn = getIntent().getBooleanExtra("isShowSaveBtn", false);
        return inflater.inflate(R.layout.disk2_shared_file_main_fragment_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mLoaderView = (LoaderView) findViewById(R.id.loader_view_shared_file_main);
        mTitleView = (TextView) findViewById(R.id.head_bar_title_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mLoaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps only retry when the loader is in RELOAD, which loadData's onError sets.
                // Taps in any other state are ignored.
                if(mLoaderView.getStatus() == LoaderView.Status.RELOAD) {
                    loadData();
                }
            }
        });
        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedIntercept();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = getIntent();
        mSourceTitle = intent.getStringExtra(INTENT_TITLE_FLAG);
        serializedModel = intent.getSerializableExtra("model");
    }

    /**
     * Set at the start of resumeContent, so each later onFragmentResume returns early instead of
     * navigating or fetching again.
     */
    protected boolean isResumeContent;
    private void resumeContent(Intent intent) {
        isResumeContent = true;
        if(serializedModel instanceof DiskModel) {
            DiskModel model = (DiskModel) serializedModel;
            // Only a DiskModel of type "D" gets a child list. Any other type leaves the content
            // area without a fragment.
            if ("D".equals(model.getType())) {
                Disk2FileListFragment fragment = new ShareFileFragment();
                fragment.setCurrentDirectoryId(model.getId());
                fragment.setHasSearchBar(false);
                // Builds a fresh share that carries only the "shareLink" extra. The shareModel
                // field stays unset in this branch.
                DiskShareModel shareModel = new DiskShareModel();
                shareModel.setLink(intent.getStringExtra("shareLink"));
                fragment.setShareModel(shareModel);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_layout, fragment)
                        .commitAllowingStateLoss();
            }
        } else {
            // Re-reads the same extra as a DiskShareModel. A null extra skips the count check and
            // reaches loadData with a null share.
            shareModel = (DiskShareModel) intent.getSerializableExtra("model");
            // For example, a share with 3 files opens the list screen without a fetch. A share
            // with 1 or 0 files is fetched first so its single entry can be inspected.
            if(shareModel != null && shareModel.getNumberOfFiles() > 1){
                toSharedFileListFragment();
            }else {
                loadData();
            }
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Runs on every resume, but after content has been resumed once the permission check
        // returns immediately.
        doCheckPermissions();
    }

    private void doCheckPermissions(){
        if(isResumeContent) {
            return;
        }
        PermissionDetector permissionDetector = new PermissionDetector(this);
        permissionDetector.setSuccessCallback(new Method.Action() {
            @Override
            public void invoke() {
                resumeContent(getIntent());
            }
        }).requestEach(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Copies the child fragment list without null slots, and returns an empty list when the
     * manager gives null. Callers can then remove items and index by size safely.
     */
    private List<Fragment> getFragments() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if(fragments == null) {
            return new ArrayList<>();
        }
        List<Fragment> newFragments = new ArrayList<>();
        for (int i = 0; i<fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if(fragment != null) {
                newFragments.add(fragment);
            }
        }
        return newFragments;
    }

    @Override
    public boolean onBackPressedIntercept() {
        List<Fragment> fragments =getFragments();
        //去除权限Fragment
        if(fragments != null && !fragments.isEmpty()) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                Fragment item = iterator.next();
                if(item instanceof RxPermissionsFragment) {
                    // commitNow applies the removal immediately. iterator.remove keeps the local
                    // list in step, so permission helpers never count as screens.
                    getChildFragmentManager().beginTransaction().remove(item).commitNowAllowingStateLoss();
                    iterator.remove();
                }
            }
        }

        // Trace: with no screens or one screen left there is nothing to pop, so the host finishes.
        // With [A, B] the pop leaves [A] and the source title returns. With [A, B, C] it leaves
        // [A, B] and shows B's title.
        if(fragments.size() <= 1) {
            finish();
            return true;
        }
        getChildFragmentManager().popBackStack();
        // popBackStack is asynchronous, so the local list is trimmed by hand to mirror the pop
        // before the title is chosen.
        fragments.remove(fragments.size()-1);
        if(fragments.size() <= 1) {
            // Falls back to the share_content string when the launching intent gave no title.
            mTitleView.setText(TextUtils.isEmpty(mSourceTitle) ? UITools.getLocaleTextResource(R.string.share_content) : mSourceTitle);
        }else{
            Fragment lastFragment = fragments.get(fragments.size()-1);
            // If the new top fragment is not a CMBaseFragment, the header keeps its current text.
            if(lastFragment instanceof CMBaseFragment) {
                CMBaseFragment baseFragment = (CMBaseFragment) lastFragment;
                mTitleView.setText(baseFragment.getTitle());
            }
        }
        return true;
    }

    /**
     * Exceptions from the fetch are passed to onError, which switches the loader to RELOAD. An
     * empty list just returns.
     */
    private void loadData(){
        // The fetch runs on the io scheduler and results arrive on the main thread, where the
        // views and fragment transactions are touched.
        Observable.create(new ObservableOnSubscribe<List<DiskModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<DiskModel>> e) throws Exception {
                try {
                    // shareModel is whatever resumeContent read from the intent, possibly null,
                    // and is passed on as is.
                    List<DiskModel> list = DiskSdkClient.getInstance().getShareFileList(shareModel, null);
                    e.onNext(list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    e.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DiskModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<DiskModel> diskModels) {
                        // A null activity means the fragment was detached while the fetch ran, so
                        // no navigation is attempted.
                        if (getActivity() == null || diskModels == null || diskModels.isEmpty()) {
                            return;
                        }
                        // More than one entry opens the shared list screen. Exactly one entry is
                        // opened directly as a directory or as a file detail.
                        if (diskModels.size() > 1) {
                            toSharedFileListFragment();
                        } else {
                            DiskModel diskModel = diskModels.get(0);
                            if ("D".equals(diskModel.getType())) {
                                Disk2FileListFragment fragment = new ShareFileFragment();
                                // Keeps the header in sync as the child list moves into
                                // subfolders. onBackPressedIntercept later restores the title from
                                // getTitle.
                                fragment.setOnGoNextFragmentListener(new Method.Action1<CMBaseFragment>() {
                                    @Override
                                    public void invoke(CMBaseFragment nextFragment) {
                                        LogPrint.debug("");
                                        mTitleView.setText(nextFragment.title);
                                    }
                                });
                                fragment.setCurrentDirectoryId(diskModel.getId());
                                fragment.setHasSearchBar(false);
                                fragment.setShareModel(shareModel);
                                getChildFragmentManager().beginTransaction()
                                        .replace(R.id.fragment_layout, fragment)
                                        .commitAllowingStateLoss();
                            } else {
                                toDetailFileFragment(diskModel);
                            }
                        }
                        // In the branches that just called startActivity and finish, this
                        // suppresses the transition animation between the screens.
                        getActivity().overridePendingTransition(0, 0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug("");
                        // Switches the loader to its retry state. The click listener in
                        // initListeners then calls loadData again.
                        mLoaderView.setStatus(LoaderView.Status.RELOAD);
                    }

                    @Override
                    public void onComplete() {
                        LogPrint.debug("");
                    }
                });
    }

    private void toSharedFileListFragment(){
        toSharedFileListFragment(null);
    }

    /**
     * Sends the whole shareModel to Disk2SharedFileListFragment in a NormalFragmentActivity, then
     * finishes so that screen replaces this one instead of stacking.
     */
    private void toSharedFileListFragment(DiskModel diskModel){
        Intent intent = NormalFragmentActivity.makeIntent(getContext(),Disk2SharedFileListFragment.class);
        intent.putExtra("model",shareModel);
        startActivity(intent);
        finish();
    }

    /**
     * The detail intent comes from the disk2 module API, built from the single item plus the
     * share. finish replaces this screen.
     */
    private void toDetailFileFragment(DiskModel diskModel) {
        Intent intent = ModuleApiManager.getDisk2Api().makeDetailIntent(getContext(), diskModel, shareModel);
        intent.putExtra("isShowSaveBtn", isShowSaveBtn);
        startActivity(intent);
        finish();
    }

    /**
     * A directory list for shared content: its items cannot be moved and each carries a share
     * model. As a static nested class it uses its own shareModel, the one given to setShareModel,
     * not the outer screen's field.
     */
    public static class ShareFileFragment extends Disk2FileListFragment {

        @Override
        protected Disk2ItemView getDiskItemView(DiskModel model,View convertView){
            Disk2ItemView diskItemView = super.getDiskItemView(model,convertView);
            diskItemView.setMoveAble(false);
            diskItemView.setShareModel(shareModel);
            return diskItemView;
        }
    }
}
