/*
 * Shows a paged search result list in a RecyclerView that mixes user results fetched from the
 * network with organization results read from a local DModelPager, with loaderView kept as the
 * last list item. onViewCreated builds the adapter and calls loadData, which resets dataList to
 * just the loader in NORMAL status; binding that loader item calls loadMore, which on an io thread
 * first pages through users via startSearchUserOnNet and, once users are exhausted, pages
 * organizations if the login permission allows. Results are appended on the main thread and the
 * loader is re-added with a status deciding whether another page follows. orgModelPager, mPage and
 * mIsCompletedLoadUser are shared across threads under the fragment's lock, and pager identity
 * marks which search a result belongs to. The listener must be set before rows are created or
 * bound, since organization and user rows come from it.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.authentication.PermissionInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 联系人选择器 -> 搜索组织
 */
public class ContactSelectorSearchOrganFragment extends ContactSelectorBaseContentFragment{
    private static final String TAG = "SelectorSearchOrgan";
    /**
     * Keyword of the current search; onViewCreated reloads with whatever value it holds.
     */
    protected String where;
    protected LoaderView loaderView;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;

    /**
     * Next user page to request; reset to 1 per search and advanced only by an accepted response.
     */
    protected int mPage = 1;
    protected final int PAGE_SIZE = 10;

    /**
     * Replaced on every loadData, so its identity acts as the token that tells results of the
     * current search from those of an earlier one.
     */
    protected DModelPager<DOrganizationModel> orgModelPager;
    /**
     * True when bit 1 of getDataType() is set, meaning the user phase runs before organizations.
     */
    protected boolean hasUserData;//是否有用户数据
    protected boolean mIsCompletedLoadUser = false;//用户搜索是否完成

    /**
     * Handle of the network user search, disposed before a new one starts and on view destruction.
     */
    protected Disposable mSubscriptionSearchUser;
    /**
     * Handle of the current page load; a live one is disposed before a new load or reload starts.
     */
    protected Disposable subscription;

    protected OnContactSelectorSearchOrganFragmentListener listener;

    public ContactSelectorSearchOrganFragment() {
        super();

    }

    /**
     * Null-safe because the adapter only exists after onViewCreated.
     */
    void notifyDataSetChanged(){
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Cancels pending loads so their main-thread callbacks do not touch the adapter after the
        // view is gone.
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();
        if(mSubscriptionSearchUser != null && !mSubscriptionSearchUser.isDisposed())
            mSubscriptionSearchUser.dispose();
        super.onDestroyView();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The loader view is not the fragment's root; it is placed in dataList and wrapped as a
        // row by the adapter.
        loaderView = new LoaderView(getContext());
        recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(Color.WHITE);

        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                // View types follow getItemViewType: 0 for the loader, 1 for organizations, 2 for
                // users.
                switch (viewType){
                    case 0:
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                        break;
                    case 1:
                        viewHolder = listener.onCreateOrganViewHolder(parent);
                        break;
                    case 2:
                        viewHolder = listener.onCreateUserViewHolder(parent);
                        break;
                }
                // Rows whose view has no layout params get full width and wrapped height.
                if(viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (getItemViewType(position)){
                    case 0:
                        // Paging trigger: scrolling the loader into view fetches the next page
                        // only in NORMAL status, and loadMore switches it to LOADING at once, so
                        // repeated binds do not start parallel loads.
                        if(loaderView.getStatus() == LoaderView.Status.NORMAL) {
                            loadMore();
                        }
                        break;
                    case 1:
                        DOrganizationModel orgModel = (DOrganizationModel) dataList.get(position);
                        listener.onBindOrganViewHolder(holder, orgModel);
                        break;
                    case 2:
                        DUserModel userModel = (DUserModel) dataList.get(position);
                        listener.onBindUserViewHolder(holder, userModel);
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // The loader is matched by identity, since it sits in the same list as the model
                // objects.
                Object obj = dataList.get(position);
                if(obj == loaderView)
                    return 0;
                if(obj instanceof DOrganizationModel)
                    return 1;
                if(obj instanceof DUserModel)
                    return 2;
                return super.getItemViewType(position);
            }
        });

        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 8));

        // Starts the first search with the stored keyword; the loader bind then fetches page one.
        loadData(where);
    }

    protected void loadData(String where){

        // A page still in flight is dropped so its result is not appended to the new list.
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();

        this.where = where;
        dataList.clear();
        dataList.add(loaderView);
        // Example: getDataType() of 3 gives 3 & 1 = 1, so users are searched; 2 gives 0, so only
        // organizations are.
        hasUserData = (getDataType() & 1) != 0;
        if(hasUserData){
            Where<DUserModel> memberWhere = DUserModel.getSelfCompanyQuery(where);

            if(!isShowDisableUser()){ //不显示
                memberWhere.and(DUserModel_Table.isEnable.eq(true));
            }

            if(getUserIgnoreList().size() > 0){
                memberWhere.and(DUserModel_Table.userId.notIn(getUserIgnoreList()));
            }
        }

        Where<DOrganizationModel> orgQuery = getOrgQuery(where);
        // The new pager, page reset and user-phase reset change together under the fragment lock,
        // which io-thread callbacks also take before comparing the pager and writing mPage or
        // mIsCompletedLoadUser.
        synchronized (this) {
            orgModelPager = new DModelPager<>(orgQuery);
            mPage = 1;
            mIsCompletedLoadUser = false;
        }

        // Before the view exists the adapter is null; onViewCreated's own loadData call performs
        // the refresh then.
        if(isAdded()){
            loaderView.setStatus(LoaderView.Status.NORMAL);
            adapter.notifyDataSetChanged();
        }
    }

    protected void loadMore(){
        if(subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }

        // LOADING keeps later binds of the loader from starting another load.
        loaderView.setStatus(LoaderView.Status.LOADING);
        // Captured so the result, and the check before marking the user phase done, refer to the
        // search that started this load even if loadData replaces the pager meanwhile.
        DModelPager<DOrganizationModel> tmpOrgModelPager = orgModelPager;

        // The emission is delayed 700 ms only for the first page while the user phase is
        // unfinished, otherwise not at all; the delay is chosen when loadMore is called.
        Observable.create(new ObservableOnSubscribe<List<Object>>() {

            @Override
            public void subscribe(ObservableEmitter<List<Object>> emitter) throws Exception {
                try {

                    // Returns without emitting when this load was cancelled before its work began.
                    if(subscription!=null && subscription.isDisposed())
                        return;
                    List<Object> data = new ArrayList<>();
                    //执行网络请求，在此类请求具体用户列表数据然后处理
                    if(!mIsCompletedLoadUser && hasUserData) {
                        // Blocking call on the io thread; a null or empty list is treated alike as
                        // the end of the user phase.
                        List<DUserModel> userModelList = startSearchUserOnNet(where);
                        if (userModelList != null && !userModelList.isEmpty()) {
                            data.addAll(userModelList);//请求网络用户数据然后绑定到当前集合中
                        }else {
                            // The user phase is marked done only if no new search replaced the
                            // pager; the first organization page is then loaded in the same pass
                            // so the switch does not cost an empty round.
                            synchronized (ContactSelectorSearchOrganFragment.this) {
                                if (tmpOrgModelPager == orgModelPager)
                                    mIsCompletedLoadUser = true;//数据请求完毕
                            }
                            // Without permission to see other organizations, the organization
                            // phase adds nothing.
                            PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
                            if (permissionInfo != null && permissionInfo.isCanSeeOtherOrg())//是否允许搜索其他组织
                                data.addAll(tmpOrgModelPager.load());
                        }
                    } else {
                        PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
                        if (permissionInfo != null && permissionInfo.isCanSeeOtherOrg())//是否允许搜索其他组织
                            data.addAll(tmpOrgModelPager.load());
                    }
                    setDataListChecked(data);

                    emitter.onNext(data);
                } catch (Throwable e) {
                    e.printStackTrace();

                    // Any failure, including one rethrown from the user search, reaches onError
                    // and shows the retry state.
                    emitter.onError(e);
                }

            }
        }).delay(!mIsCompletedLoadUser && mPage <= 1 ? 700 : 0, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so a later loadMore, loadData or onDestroyView can cancel this
                        // load.
                        subscription = d;
                    }

                    @Override
                    public void onNext(List<Object> list) {
                        // The loader is taken out before appending and re-added afterwards so it
                        // always stays the last item.
                        dataList.remove(loaderView);
                        dataList.addAll(list);
                        boolean isCanSeeOtherOrg = false;
                        PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
                        if(permissionInfo != null && permissionInfo.isCanSeeOtherOrg())//是否允许搜索其他组织
                            isCanSeeOtherOrg = true;

                        // Loading stops once the user phase is done and the organization pager is
                        // exhausted or other organizations may not be searched. Otherwise NORMAL
                        // lets the next bind of the loader fetch more.
                        if((mIsCompletedLoadUser || !hasUserData) && (tmpOrgModelPager.isCompleted() || !isCanSeeOtherOrg)){
                            if(dataList.isEmpty()) {//加载完毕。没有相关内容
                                loaderView.setStatus(LoaderView.Status.EMPTY, UITools.getLocaleTextResource(R.string.no_related_content));
                            }else {
                                loaderView.setStatus(LoaderView.Status.COMPLETE);
                            }
                        }else {//获取其他组织结构
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                        }

                        dataList.add(loaderView);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loader stays in the list in RELOAD status; tapping its reload view
                        // retries the same page through loadMore.
                        loaderView.setStatus(LoaderView.Status.RELOAD, UITools.getLocaleTextResource(R.string.load_failed_please_click_retry));
                        loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMore();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * 开启在网络状态下搜索人员
     * @param keyword
     */
    private List<DUserModel> startSearchUserOnNet(String keyword){
        // Subscribes to the user search and reads the result from the atomic references right
        // after subscribe returns; if no value was recorded by then, or the response belonged to
        // an older search, it returns null.
        if(mSubscriptionSearchUser != null && !mSubscriptionSearchUser.isDisposed())
            mSubscriptionSearchUser.dispose();
        // Captured to reject responses that arrive after loadData started a different search.
        final DModelPager<DOrganizationModel> searchPager = orgModelPager;
        final AtomicReference<List<DUserModel>> userModels = new AtomicReference<>();
        final AtomicReference<Throwable> throwable = new AtomicReference<>();
        // Requests page mPage with PAGE_SIZE rows per page.
        ContactService.Instance.searchUsers(keyword, mPage, PAGE_SIZE, 2).subscribe(new Observer<DataResult<List<DUserModel>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                mSubscriptionSearchUser = d;
            }

            @Override
            public void onNext(DataResult<List<DUserModel>> listDataResult) {
                synchronized (ContactSelectorSearchOrganFragment.this) {
                    // A stale response neither advances the page nor changes the completion flag.
                    if (searchPager != orgModelPager)
                        return;
                    mPage++;
                    List<DUserModel> userModelList = listDataResult.getR();
                    if(userModelList != null && userModelList.size() > 0){
                        // A short page ends the user phase: 10 rows leaves it open for another
                        // request, 7 rows closes it.
                        mIsCompletedLoadUser = userModelList.size() < PAGE_SIZE ? true : false;
                        handleUserIgnoreList(userModelList);
                        userModels.set(userModelList);
                    }else {
                        mIsCompletedLoadUser = true;//没有数据，标记用户搜索完成
                        userModels.set(new ArrayList<DUserModel>());
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError:"+e);
                throwable.set(e);
            }

            @Override
            public void onComplete() {

            }
        });
        // The error is rethrown wrapped so loadMore's catch passes it to the observer's onError.
        if(throwable.get() != null)
            throw new RuntimeException(throwable.get());
        return userModels.get();
    }

    public void setOnContactSelectorSearchOrganFragmentListener(OnContactSelectorSearchOrganFragmentListener listener){
        this.listener = listener;
    }

    /**
     * Callbacks that create and fill the organization and user rows; the loader row is built by
     * the fragment itself.
     */
    public interface OnContactSelectorSearchOrganFragmentListener{
        RecyclerView.ViewHolder onCreateOrganViewHolder(ViewGroup parent);
        void onBindOrganViewHolder(RecyclerView.ViewHolder holder, DOrganizationModel orgModel);

        RecyclerView.ViewHolder onCreateUserViewHolder(ViewGroup parent);
        void onBindUserViewHolder(RecyclerView.ViewHolder holder, DUserModel user);
    }
}
