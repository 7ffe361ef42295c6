/*
 * Runs the cloud-disk main screen. A category bar (disk2SortView) picks a category, and
 * switchViewType lazily builds one child list fragment per category, caches it in fragmentArray
 * and shows only that one. Child fragments report pushed subdirectories through
 * onGoNextFragmentListener, which switches to the directory title bar. onBackPressedIntercept pops
 * the child back stack and restores the title bar and current fragment. The category list comes
 * from a per-user SharedPreferences cache that is refreshed through Disk2Util.getCategorySort, and
 * a cached but empty list is treated as having no permission to use the disk. A first-run guide
 * overlay is chained through GuideBuilder, with static DiskSerializeUtil flags tracking which step
 * is in progress.
 */
package com.quaviro.sled.fragment;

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

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.DiskGuideComponent.LinkComponent;
import com.quaviro.sled.DiskGuideComponent.ViewTypeChooseComponent;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskSortNameModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.CommonEventBus;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.utils.DiskSerializeUtil;
import com.quaviro.sled.view.Disk2ItemView;
import com.quaviro.sled.view.Disk2SearchBarView;
import com.quaviro.sled.view.Disk2SortView;
import com.quaviro.sled.view.NoPermissionUseDiskView;
import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Disk2MainFragment extends TabItemFragment{

    /**
     * Category bar. Its item clicks reach switchViewType through initListeners, and initSortView
     * fills it.
     */
    protected Disk2SortView disk2SortView;
    protected TextView titleView;
    protected View directoryTitleBarLayout;
    protected View directoryBackView;
    protected TextView directoryTitleView;
    protected Disk2SearchBarView disk2SearchBarView;
    protected NoPermissionUseDiskView noPermissionToUseDiskView;

    /**
     * Fragment the user currently sees: a category root or a pushed subdirectory. It is set only
     * through changeCurrentFragment and read by the sort button, onBackPressedIntercept and
     * getCurrentDirId.
     */
    protected Fragment currentFragment;
    /**
     * Handed to a child fragment only when switchViewType first creates it, so fragments already
     * cached keep the mode they were created with.
     */
    protected OperateMode operateMode = OperateMode.NORMAL;
    /**
     * Non-null once the first guide has been built. showFirstGuideView then refuses to build it
     * again for this fragment instance.
     */
    protected ViewTypeChooseComponent firstGuideComponent;

    /**
     * Category root fragments keyed by type, where type 4 also appends the class id.
     * switchViewType hides every entry before showing the chosen one.
     */
    protected HashMap<String,CMBaseFragment> fragmentArray = new HashMap<>();
    /**
     * Root fragment of the selected category. The last back press restores it, and getFullPath
     * starts its walk from it.
     */
    protected Fragment lastRootFragment;
    /**
     * Disposed on resume and on destroy whenever it is still active.
     */
    protected Disposable mSubscription;
    protected long animDura = 300;
    protected String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    /**
     * Holds the type-2 organization fragment once switchViewType has created it.
     */
    protected Disk2OrgFileListFragment departFragment;

    /**
     * Last list applied by initSortView. It is assigned only after the bar has been updated.
     */
    private List<DiskSortNameModel.SortModel> sortModels;

    protected DiskSortNameModel.SortModel sortModelType; //记录界面当前显示的分类
    /**
     * Only ever reset to null before a reload. Because it is null, initSortView finds it missing
     * from any list without null entries and switches to that list's first category.
     */
    private DiskSortNameModel.SortModel curSortModel; //记录界面当前显示的分类

    /**
     * Passed to every child that switchViewType creates, except the type-6 fragment.
     */
    protected Method.Func2<DiskModel, Boolean, Boolean> onDiskModelSelectedListener;
    /**
     * Passed to the same children as onDiskModelSelectedListener, at creation only.
     */
    protected Method.Action1<Disk2ItemView> onBindingDiskItemViewListener;


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout params from the XML are not
        // applied.
        return  inflater.inflate(R.layout.disk2_main_fragment, null);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // When the disk flag is off, a network refresh of the categories is forced instead of
        // relying on the cache.
        if(!ATCompileUtil.DISK_ENABLED){
            tryUpdateSortName(true);
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }


    private void onShowGuide(){
        // Delays the first guide by 200 ms on the root view's message queue rather than building
        // it during the current call.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstGuideView();
            }
        }, 200);
    }

    protected void showFirstGuideView(){
        // Skips the call while any guide step is already in progress.
        if(DiskSerializeUtil.isShowGuide1 || DiskSerializeUtil.isShowGuide2 || DiskSerializeUtil.isShowGuide3)
            return;
        // Keeps the first guide from being shown twice by the same fragment instance.
        if(firstGuideComponent != null)
            return;

        // Set no flag while the tab is inactive, since the guide would not be shown.
        if(mode == Mode.TAB && !isActive)
            return;
        //首次显示
        DiskSerializeUtil.isShowGuide1 = true;
        // Marks step 1 as in progress before building the guide. When the user proceeds, the flag
        // is cleared, the guide is recorded as shown for good, and the option step hook runs.
        firstGuideComponent = new ViewTypeChooseComponent();
        firstGuideComponent.setOnNextListener(new Method.Action() {
            @Override
            public void invoke() {
                DiskSerializeUtil.isShowGuide1 = false;
                DiskSerializeUtil.setHasBeenShownDiskGuide(true);
                showOptionMoreView();
            }
        });
        // Highlights the category bar, which is the control this first step explains.
        showGuideView(disk2SortView, firstGuideComponent);
    }


    protected void showGuideView(View targetView, final LinkComponent component) {
        showGuideView(targetView, component, null);
    }
    /**
     * Builds a dimmed overlay (alpha 150) with a rounded, padded highlight around targetView. Taps
     * dismiss it and outside touches are blocked. The optional callback may adjust the builder
     * before the guide is created.
     */
    protected void showGuideView(View targetView, final LinkComponent component, Method.Action1<GuideBuilder> guideBuilderAction1) {
        // Nothing is built while this screen is an inactive tab.
        if(mode == Mode.TAB && !isActive)
            return;
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(targetView)
                .setAlpha(150)
                .setHighTargetCorner(5)
                .setHighTargetPadding(10)
                .setOverlayTarget(false)
                .setAutoDismiss(true)
                .setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                // Dismissal runs the component's next action, which is how one guide step leads
                // into the next.
                if(component != null && component.getNextAction() != null)
                    component.getNextAction().invoke();
            }
        });
        builder.addComponent(component);
        if(guideBuilderAction1 != null){
            guideBuilderAction1.invoke(builder);
        }

        Guide guide = builder.createGuide();
        // The component keeps the guide it belongs to.
        component.setGuide(guide);
        guide.setShouldCheckLocInWindow(true);
        // Checked again just before showing, after the builder callback and guide creation have
        // run.
        if(mode == Mode.TAB && !isActive)
            return;
        guide.show(getBaseActivity());
    }

    /**
     * Hook for the second guide step, empty here. It is reached after step 1 and from
     * showDiskGuide.
     */
    protected void showOptionMoreView(){

    }

    @Override
    protected void initViews() {
        // initListeners dereferences these views, so they must be bound before listeners are set.
        super.initViews();
        titleView = (TextView) findViewById(R.id.title_view);
        directoryTitleBarLayout = findViewById(R.id.directory_title_bar_layout);
        directoryBackView = findViewById(R.id.directory_back_view);
        directoryTitleView = (TextView) findViewById(R.id.directory_title_view);
        disk2SortView = (Disk2SortView) findViewById(R.id.disk_sort_view_disk_main_fragment);
        disk2SearchBarView = (Disk2SearchBarView) findViewById(R.id.disk2_search_bar_view_main_fragment);
        noPermissionToUseDiskView = (NoPermissionUseDiskView) findViewById(R.id.no_permission_to_use_disk);
    }

    private void initSortName() {
        try {
            // A cached, non-empty list is applied directly with no network call.
            List<DiskSortNameModel.SortModel> tmpData = loadSortModelCache();
            if(tmpData != null && !tmpData.isEmpty()){
                initSortView(tmpData);
            }else{
                //如果缓存为空,则请求数据之后,调用initSortView
                Disk2Util.getCategorySort(new Method.Action1<ArrayList<DiskSortNameModel.SortModel>>() {
                    @Override
                    public void invoke(final ArrayList<DiskSortNameModel.SortModel> models) {
                        initSortView(models);
                    }
                }, new Method.Action1<Throwable>() {
                    @Override
                    public void invoke(Throwable throwable) {
                        // A fetch failure only logs, leaving the bar unchanged.
                        LogPrint.debug("");
                    }
                });
            }
        } catch (Exception e) {
            // Any exception from the cache read or the request is printed and swallowed.
            e.printStackTrace();
        }
    }
    private void initSortView(final List<DiskSortNameModel.SortModel> sortModels) {
        // All UI work goes through runOnUiThread so this can be called both directly and from the
        // getCategorySort callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the previously shown category is missing from the new list, the screen
                // switches to the list's first category.
                if (sortModels != null && !sortModels.contains(curSortModel)) {
                    curSortModel = null;
                    switchViewType(sortModels.get(0));
                }
                disk2SortView.setDatas(sortModels);
                //显示初次进入引导信息
                if (sortModels != null && sortModels.size() > 0
                        && !DiskSerializeUtil.getHasBeenShownDiskGuide() && Disk2MainFragment.this.isActive) {
                    // The first-run guide is offered only while this fragment is active and the
                    // guide has never been completed.
                    showDiskGuide();
                }
                Disk2MainFragment.this.sortModels = sortModels;
            }
        });
    }

    protected void showDiskGuide() {
        // Guides are never started for an inactive fragment.
        if (!isActive) {
            return;
        }
        // Step 1 needs the bar to hold at least one category to highlight. Otherwise, if step 2
        // has not been shown yet, the option hook runs instead.
        if (!DiskSerializeUtil.getHasBeenShownDiskGuide() && disk2SortView != null && disk2SortView.size() > 0) {//第一次
            onShowGuide();
        } else if (!DiskSerializeUtil.getHasBeenShownDiskGuide2()) {//第二次
            showOptionMoreView();
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Any pending subscription from an earlier visit is cancelled before the refresh.
        if(mSubscription != null && !mSubscription.isDisposed())
            mSubscription.dispose();
        // A true result means the no-permission view is up, so no guide is shown.
        if(tryUpdateSortName(false)) return;

        //显示初次进入引导信息
        if (!DiskSerializeUtil.getHasBeenShownDiskGuide() && disk2SortView != null && disk2SortView.size() > 0) {
            showDiskGuide();
        }

    }

    /**
     * @param force 是否强制请求
     * @return 没有使用网盘的权限时返回 true
     */
    private boolean tryUpdateSortName(boolean force) {
        // Forced: always fetch the categories. On success, re-read the cache and, if it exists,
        // rerun without force to apply it.
        if(force){
            LogPrint.debug("tryUpdateSortName","1 tryUpdateSortName:"+mode.name());
            Disk2Util.getCategorySort(new Method.Action1<ArrayList<DiskSortNameModel.SortModel>>() {
                @Override
                public void invoke(ArrayList<DiskSortNameModel.SortModel> models) {
                    if(loadSortModelCache() != null){
                        LogPrint.debug("tryUpdateSortName","2 tryUpdateSortName:"+mode.name());
                        tryUpdateSortName(false);
                    }
                }
            }, new Method.Action1<Throwable>() {
                @Override
                public void invoke(Throwable throwable) {

                }
            });
        }else if(loadSortModelCache() == null){
            Disk2Util.getCategorySort(new Method.Action1<ArrayList<DiskSortNameModel.SortModel>>() {
                @Override
                public void invoke(ArrayList<DiskSortNameModel.SortModel> models) {
                    if(loadSortModelCache() != null){
                        tryUpdateSortName(false);
                    }
                }
            }, new Method.Action1<Throwable>() {
                @Override
                public void invoke(Throwable throwable) {

                }
            });
        }else{
            // A cache that exists but is empty shows the no-permission view and ends here with
            // true. The back view is requested only in Mode.NORMAL.
            if(loadSortModelCache().isEmpty()){
                setHasPermissionToUseDiskView(false,mode == Mode.NORMAL,noPermissionToUseDiskView);
                return true;
            }
            setHasPermissionToUseDiskView(true,mode == Mode.NORMAL,noPermissionToUseDiskView);
        }

        // With a non-empty cache, categories reload only when none is selected or the bar is
        // empty. For example, cached [A, B], a selected category and two bar items leave
        // everything as it is and return false.
        if(loadSortModelCache() != null
                && !loadSortModelCache().isEmpty()){
            if(sortModelType == null || (disk2SortView != null && disk2SortView.size() <= 0) ){
                this.curSortModel = null;
                this.sortModelType = null;
                initSortName();
            }
        }else{
            // Reached with a null cache, or with an empty one on the forced path. A reload happens
            // only when a cache exists and differs from the bar's data.
            if(loadSortModelCache() != null && disk2SortView != null){
                if(!loadSortModelCache().equals(disk2SortView.getData())) {
                    this.curSortModel = null;
                    this.sortModelType = null;
                    initSortName();
                }
            }
        }

        return false;
    }

    /**
     * Hook for showing or hiding the no-permission view, empty here.
     */
    protected void setHasPermissionToUseDiskView(boolean hasPermission,boolean hasbackView,NoPermissionUseDiskView view) {

    }

    @Override
    public void onDestroy() {
        if(mSubscription != null && !mSubscription.isDisposed())
            mSubscription.dispose();

        // Unregisters from the event bus before the base class tears down.
        CommonEventBus.getInstance().unregisterEventBus(this);
        super.onDestroy();
    }


    /**
     * Reads the list stored under "sortModelCache_v2" for the currently logged-in user id. Any
     * exception yields null, so a failed read looks the same to callers as a missing cache. Each
     * call reads the store again.
     */
    public static List<DiskSortNameModel.SortModel> loadSortModelCache() {
        try {
            return (List<DiskSortNameModel.SortModel>) SharedPreferencesManager.readCompositeObject(
                    BaseApplication.Instance,
                    "sortModelCache_v2",
                    ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static void saveCache(ArrayList<DiskSortNameModel.SortModel> data) {
        // Written under the same key and user id that loadSortModelCache reads.
        SharedPreferencesManager.writeCompositeObject(
                BaseApplication.Instance,
                "sortModelCache_v2",
                ModuleApiManager.getAuthApi().getLoginInfo().getUserId(),
                data);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        directoryBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        disk2SearchBarView.setOnSortClickListener(new Method.Action1<View>() {
            @Override
            public void invoke(View view) {
                // Sorting applies only to a plain file list. For other current fragments the
                // button does nothing.
                if(currentFragment == null)
                    return;

                if(currentFragment instanceof Disk2FileListFragment){
                    final Disk2FileListFragment fileListFragment = (Disk2FileListFragment) currentFragment;
                    Disk2FileListFragment.sortList(getContext(), new Method.Action1<String>() {
                        @Override
                        public void invoke(String path) {
                            // Once the sort choice returns, the same list fragment is reloaded to
                            // apply it.
                            fileListFragment.reload();
                        }
                    });
                }
            }
        });

        disk2SearchBarView.setOnStartSearchListener(new Method.Action1<Intent>() {
            @Override
            public void invoke(Intent intent) {
                // The search screen receives the current mode, except that multi-select is
                // narrowed to single select there.
                if(intent != null)
                    intent.putExtra("operateMode",operateMode);
                if(intent != null && operateMode == OperateMode.SELECT_MULTIPLE){
                    intent.putExtra("operateMode",OperateMode.SELECT);
                }
            }
        });

        disk2SortView.setListener(new Disk2SortView.SwitchViewTypeListener() {
            @Override
            public void switchViewType(Disk2SortView.Disk2SortAdapter adapter, final DiskSortNameModel.SortModel sortModel) {
                // A null category from the bar is ignored.
                if(sortModel == null)
                    return;
                Disk2MainFragment.this.switchViewType(sortModel);
            }
        });
    }

    /**
     * Called by a child that opened a subdirectory. It switches to the directory title bar, shows
     * the new fragment's title and makes it current. The fragment transaction itself is not done
     * here.
     */
    protected  Method.Action1<CMBaseFragment> onGoNextFragmentListener = new Method.Action1<CMBaseFragment>() {
        @Override
        public void invoke(CMBaseFragment f) {
            setBarLayout(false);
            setTitleBarViews(f);
            changeCurrentFragment(f);
        }
    };

    /**
     * Handed to each child only when switchViewType creates it.
     */
    protected boolean readOnly = false;


    /**
     * 切换当前显示分类
     */
    protected void switchViewType(final DiskSortNameModel.SortModel sortModel) {
        // Records the selection before any fragment work, so tryUpdateSortName sees a selected
        // category.
        sortModelType = sortModel;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Every cached category root is hidden, then only the chosen one is shown again.
        for(Fragment f:fragmentArray.values()){
            ft.hide(f);
        }

        final int viewType = sortModel.getType();
        // Type-4 categories get one fragment per class id. For example, type 4 with class id "12"
        // gives the key "412", while type 2 gives "2".
        String fragmentArraykey = viewType == 4 ?
                viewType + sortModel.getClassId() :
                String.valueOf(viewType);

        CMBaseFragment currentFragment = fragmentArray.get(fragmentArraykey);
        if(currentFragment == null){
            // Type-4 categories without a class model stay non-editable.
            boolean defaultEditable=false;

            //按分类创建对应的fragment
            if(viewType == 0){
                currentFragment =  new Disk2MyselfFileListFragment();
                ((Disk2MyselfFileListFragment)currentFragment).setOnGoNextFragmentListener(onGoNextFragmentListener);
                ((Disk2MyselfFileListFragment)currentFragment).setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                ((Disk2MyselfFileListFragment)currentFragment).setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
                ((Disk2MyselfFileListFragment)currentFragment).setOperateMode(operateMode);
                ((Disk2MyselfFileListFragment)currentFragment).setReadOnly(readOnly);
            }else if(viewType == 1){
                currentFragment = new Disk2TeamListFragment();
                ((Disk2TeamListFragment)currentFragment).setListener(onGoNextFragmentListener);
                ((Disk2TeamListFragment)currentFragment).setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                ((Disk2TeamListFragment)currentFragment).setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
                ((Disk2TeamListFragment)currentFragment).setOperateMode(operateMode);
                ((Disk2TeamListFragment)currentFragment).setReadOnly(readOnly);
            }else if(viewType == 2){
                currentFragment = new Disk2OrgFileListFragment();
                // Kept so the organization fragment can be reached directly.
                departFragment = (Disk2OrgFileListFragment) currentFragment;
                ((Disk2OrgFileListFragment)currentFragment).setHasOtherOrg(true);
                ((Disk2OrgFileListFragment)currentFragment).setOnGoNextFragmentListener(onGoNextFragmentListener);
                ((Disk2OrgFileListFragment)currentFragment).setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                ((Disk2OrgFileListFragment)currentFragment).setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
                ((Disk2OrgFileListFragment)currentFragment).setOperateMode(operateMode);
                ((Disk2OrgFileListFragment)currentFragment).setReadOnly(readOnly);
                ((Disk2OrgFileListFragment)currentFragment).setIsUploadAble(false);
                ((Disk2OrgFileListFragment)currentFragment).setEditable(false);
            }else if(viewType == 3){
                currentFragment = new Disk2PublicFileListFragment();
                ((Disk2PublicFileListFragment)currentFragment).setOnGoNextFragmentListener(onGoNextFragmentListener);
                ((Disk2PublicFileListFragment)currentFragment).setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                ((Disk2PublicFileListFragment)currentFragment).setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
                ((Disk2PublicFileListFragment)currentFragment).setOperateMode(operateMode);
                ((Disk2PublicFileListFragment)currentFragment).setReadOnly(readOnly);
            }else if(viewType == 5){
                Disk2OpenFileListFragment openFileListFragment = new Disk2OpenFileListFragment();
                openFileListFragment.setOnGoNextFragmentListener(onGoNextFragmentListener);
                openFileListFragment.setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                openFileListFragment.setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
                openFileListFragment.setSortModel(sortModel);
                openFileListFragment.setOperateMode(operateMode);
                openFileListFragment.setReadOnly(readOnly);
                openFileListFragment.setIsUploadAble(false);
                openFileListFragment.setEditable(false);
                currentFragment = openFileListFragment;
            }else if (viewType == 4) {
                currentFragment = new Disk2PublicFileListFragment();
                ((Disk2PublicFileListFragment)currentFragment).setOnGoNextFragmentListener(onGoNextFragmentListener);
                ((Disk2PublicFileListFragment)currentFragment).setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                ((Disk2PublicFileListFragment)currentFragment).setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
                ((Disk2PublicFileListFragment)currentFragment).setSortModel(sortModel);
                ((Disk2PublicFileListFragment)currentFragment).setOperateMode(operateMode);
                ((Disk2PublicFileListFragment)currentFragment).setReadOnly(readOnly);
                ((Disk2PublicFileListFragment)currentFragment).setIsUploadAble(false);
                ((Disk2PublicFileListFragment)currentFragment).setEditable(sortModel.getPublicListClassModel()!=null?sortModel.getPublicListClassModel().getPermissions().isEditable():defaultEditable);
            }else if(viewType == 6){
                // This child receives only the operate mode and none of the listeners.
                currentFragment = new Disk2MyAttentionFragment();
                ((Disk2MyAttentionFragment)currentFragment).setOperateMode(operateMode);
            }else{
                currentFragment = new Disk2FileListFragment();
                ((Disk2FileListFragment)currentFragment).setOnGoNextFragmentListener(onGoNextFragmentListener);
                ((Disk2FileListFragment)currentFragment).setOperateMode(operateMode);
                ((Disk2FileListFragment)currentFragment).setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                ((Disk2FileListFragment)currentFragment).setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
                ((Disk2FileListFragment)currentFragment).setReadOnly(readOnly);
            }
            fragmentArray.put(fragmentArraykey,currentFragment);
            // A newly created fragment is both cached and added to the content container, so the
            // next switch reuses it.
            ft.add(R.id.fragment_layout,currentFragment);
        }

        ft.show(currentFragment);
        // The commit goes through even after state has been saved, at the cost of the change
        // possibly being lost on restore.
        ft.commitAllowingStateLoss();
        setTitleBarViews(currentFragment);
        changeCurrentFragment(currentFragment);
        // Becomes the fragment the last back press returns to.
        lastRootFragment = currentFragment;
        changeTopView(currentFragment);
    }



    protected void changeTopView(Fragment currentFragment) {
        // Tested first, so this type always hides the bar even if it also matches the list below.
        if(currentFragment instanceof Disk2OtherOrgFileListFragment){ //隐藏排序
            hideTopView();
        } else if(currentFragment instanceof Disk2MyselfFileListFragment ||
                currentFragment instanceof Disk2TeamListFragment ||
                currentFragment instanceof Disk2OrgFileListFragment ||
                currentFragment instanceof Disk2PublicFileListFragment ||
                currentFragment instanceof Disk2OpenFileListFragment ||
                currentFragment instanceof Disk2MyAttentionFragment){
            showTopView();
        }else{
            hideTopView();
        }
    }

    /**
     * Only the category bar is hidden. The search bar keeps its current visibility.
     */
    protected void hideTopView() {
        //隐藏排序
        disk2SortView.setVisibility(View.GONE);
    }

    protected void showTopView() {
        disk2SortView.setVisibility(View.VISIBLE);
        disk2SearchBarView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Back is consumed while the child back stack has entries, otherwise the base class
        // decides.
        FragmentManager fm = getChildFragmentManager();
        int c = fm.getBackStackEntryCount();
        if(c > 0){
            // Popping the last entry returns to the category root with the main title bar.
            if(c == 1){
                setBarLayout(true);
                changeCurrentFragment(lastRootFragment);
            }else{
                // With more than one entry, the fragment that becomes visible after the pop is
                // found and its title is shown.
                Fragment fragment = getCurFragments(fm);
                // Fallback: take the fragment at index (entry count − 1) when the manager holds at
                // least that many.
                if(fragment == null && fm.getFragments().size() >= fm.getBackStackEntryCount()){
                    fragment = fm.getFragments().get(fm.getBackStackEntryCount() - 1);
                }
                if(fragment != null){
                    setTitleBarViews(fragment);
                    changeCurrentFragment(fragment);
                }
            }
            // The current fragment and title are updated before the pop is requested.
            fm.popBackStack();
            return true;
        }
        return super.onBackPressedIntercept();
    }

    /**
     * Walks the fragment list from the end down to index 1 and returns the second non-null
     * fragment. For example, [r, x, y, z] returns y. Index 0 is never examined.
     */
    public static Fragment getCurFragments(FragmentManager fm){
        if(fm != null && fm.getFragments() != null) {
            if(fm.getFragments().size() <= 0){
                return null;
            }
            int count = 0;
            List<Fragment> fragments = fm.getFragments();
            for (int i = fragments.size() -1;i > 0; i--) {
                Fragment fragment = fragments.get(i);
                if(fragment != null) {
                    count++;
                    if(2 == count){
                        return fragment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts child fragments whose simple class name equals that of clazz, scanning from the end
     * down to index 1. For example, [A, B, B] with clazz B gives 2.
     */
    protected int getSubDirFragmentCount(Class clazz) {
        FragmentManager fm = getChildFragmentManager();
        if(fm != null && fm.getFragments() != null) {
            if(fm.getFragments().size() <= 0){
                return 0;
            }
            int count = 0;
            List<Fragment> fragments = fm.getFragments();
            for (int i = fragments.size() -1;i > 0; i--) {
                Fragment fragment = fragments.get(i);
                if(fragment != null) {
                    if(fragment.getClass().getSimpleName().equals(clazz.getSimpleName())) {
                        count++;
                    }
                }
            }
            return count;
        }
        return 0;
    }

    protected void setTitleBarViews(Fragment f){
        if(f instanceof CMBaseFragment){
            String title = ((CMBaseFragment) f).getTitle();
            // An empty title falls back to the disk name string.
            if(TextUtils.isEmpty(title)){
                title = getResources2().getString(R.string._str_disk_name);
            }
            directoryTitleView.setText(title);
        }
    }

    /**
     * The hidden bar is made INVISIBLE, not GONE, so it keeps its space in the layout.
     */
    protected void setBarLayout(boolean isMain){
        if(isMain){
            titleView.setVisibility(View.VISIBLE);
            directoryTitleBarLayout.setVisibility(View.INVISIBLE);
        }else{
            titleView.setVisibility(View.INVISIBLE);
            directoryTitleBarLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void changeCurrentFragment(Fragment f){
        // Every change of current fragment also updates the category bar's visibility.
        currentFragment = f;
        changeTopView(f);
    }

    /**
     * Hook for a main-menu mask, empty here.
     */
    protected void changeMainMenuMaskView(boolean show){

    }

    protected String getFullPath() {
        // The walk starts with the category root, followed by the fragment tagged with each
        // back-stack entry's name. This relies on pushed fragments being tagged with the same name
        // as their back-stack entry.
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(lastRootFragment);
        ArrayList<String> fullPathList = new ArrayList<>();
        FragmentManager fm = getChildFragmentManager();
        int len = fm.getBackStackEntryCount();
        for (int i =0; i < len; i++)
        {
            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i);
            Fragment fragment = fm.findFragmentByTag(backStackEntry.getName());
            fragments.add(fragment);
        }
        // Paths of the file-list fragments are joined in stack order. For example, "docs" then
        // "img" gives "docs/img".
        for (Fragment fragment : fragments) {
            if(fragment instanceof Disk2FileListFragment) {
                final Disk2FileListFragment fileListFragment = (Disk2FileListFragment) fragment;
                fullPathList.add(fileListFragment.getPath());
            }
        }

        int lastOrgIndex = -1;

        //先得到最后一次进入机构的位置
        for (int i = fragments.size()-1;i > -1;i--){
            Fragment fragment = fragments.get(i);
            if (fragment instanceof Disk2OrgFileListFragment){
                lastOrgIndex = i;
                break;
            }
        }

        ArrayList<String> orgPathList = new ArrayList<>();

        if (lastOrgIndex != -1){
            int len1 = fragments.size();
            // Assumes every fragment from that index on is a Disk2FileListFragment, since each one
            // is cast to read its path.
            for (int i = lastOrgIndex;i < len1;i++){
                Disk2FileListFragment fragment = (Disk2FileListFragment) fragments.get(i);
                orgPathList.add(fragment.getPath());
            }
        }

        //如果进入机构的第二层 则去掉最外边的机构分类
        if (lastRootFragment instanceof Disk2OrgFileListFragment && fragments.size() > 1){
            fragments.remove(lastRootFragment);
        }


        String path;
        String orgPath = "";

        path = ArrayUtil.join(fullPathList,"/");
        orgPath = ArrayUtil.join(orgPathList,"/");

        //组织架构取最后一层。
        if (!orgPathList.isEmpty()){
            return orgPath;
        }else {
            return  path;
        }
    }

    /**
     * 当前选择的fragment对应的目录id
     */
    public String getCurrentDirId() {
        // The more specific fragment types are tested before the generic Disk2FileListFragment
        // branch, so they take precedence over it.
        if (currentFragment instanceof Disk2MyselfFileListFragment) {
            return ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        } else if (currentFragment instanceof Disk2OrgFileListFragment) {
            Disk2OrgFileListFragment orgFileListFragment = (Disk2OrgFileListFragment) currentFragment;
            DOrganizationModel model = orgFileListFragment.getModel();
            if (model != null) {
                return model.getOrgId();
            }
            // With no organization model, the logged-in user's own organization id is used.
            return ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId();
        } else if(currentFragment instanceof Disk2TeamFileListFragment){
            Disk2TeamFileListFragment teamFileListFragment = (Disk2TeamFileListFragment) currentFragment;
            return teamFileListFragment.getModel().getId();
        } else if(currentFragment instanceof Disk2PublicFileListFragment){
            // The public area uses one fixed directory id.
            return "PUBLIC00-0000-0000-0000-000000000000";
        } else if(currentFragment instanceof Disk2FileListFragment){
            Disk2FileListFragment fileListFragment = (Disk2FileListFragment) currentFragment;
            return fileListFragment.getCurrentDirectoryId();
        }
        // Returns null for any other fragment, including a null currentFragment.
        return null;
    }

    /**
     * Modes are handed to child fragments and search intents. SELECT_MULTIPLE is narrowed to
     * SELECT for search.
     */
    public enum OperateMode{
        NORMAL, SELECT, SELECT_MULTIPLE, ONLY_SELECT_DIR; // 只能选择目录
    }


}
