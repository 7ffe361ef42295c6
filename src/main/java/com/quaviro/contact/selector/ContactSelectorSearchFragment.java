/*
 * Runs the search screen of the contact selector. From the data-type flags it builds a queue of
 * page loaders for users, groups, organizations and accounts, and shows their results one after
 * another in a single RecyclerView. dataList mixes model objects, section title strings, the
 * shared loaderView row and the splitObject sentinel, and getItemViewType maps each kind to a row
 * type. Binding the loader row while its status is NORMAL calls loadMore, which fetches the
 * current task's next page off the main thread and appends it on the main thread. The loader row
 * then goes back at the end, so scrolling drives paging until the queue is drained. loadData
 * resets all of this for a new search text and cancels any pending page.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.quaviro.sled.authentication.PermissionInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AccountSelectorListItemView;
import com.quaviro.sled.view.GroupSelectorListItemView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.OrganizationSelectorListItemView;
import com.quaviro.sled.view.UserSelectorListItemView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class ContactSelectorSearchFragment extends ContactSelectorBaseContentFragment{
    //只搜索【通讯录】
    public static final int FRIEND_WORKMATE = 0;
    //搜索所有用户(含非同事)
    public static final int ALL_USER = 1;
    //只搜索同事
    public static final int WORKMAT = 2;

    /**
     * One loader row shared by every load. It sits in dataList as an item itself and is found
     * there by identity. Its status decides whether binding it (NORMAL) or clicking it (RELOAD)
     * starts the next page.
     */
    protected LoaderView loaderView;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected DModelPager<DOrganizationModel> orgModelPager;
    protected DModelPager<DAccountModel> accountModelPager;
    /**
     * Identity-only sentinel for the grey separator row (view type 6), added after a task's last
     * page; its contents are never read.
     */
    protected Object splitObject = new Object();
    /**
     * Text of the current search. loadData sets it before building the tasks. The user task reads
     * it on every page, while the group, organization and account tasks capture it into their
     * queries when they are created.
     */
    protected String searchText;


    /**
     * One source of search results, paged one call at a time. loadMore returns an Observable of
     * one page of row items, isComplete reports whether further pages remain, and getTitle gives
     * the section header.
     */
    abstract class PageLoadTask{
        abstract boolean isComplete();
        abstract Observable<List<Object>> loadMore();
        abstract String getTitle();
        /**
         * Cleared by onNext after the first non-empty page, so each task's title row is inserted
         * at most once and never for a task that returned nothing.
         */
        boolean isFirstLoad = true;
    }
    /**
     * Tasks still waiting to load, in the order loadData adds them (user, group, organization,
     * account). loadMore polls the next one only when the current task is complete.
     */
    protected Queue<PageLoadTask> pageLoadTaskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Task whose pages are being appended now; null right after loadData, so the next loadMore
     * polls the first queued task.
     */
    protected PageLoadTask currentPageLoadTask;
    /**
     * Disposable of the page request in flight. loadMore and loadData dispose it first, so a stale
     * page from an earlier request or search text is never appended.
     */
    protected Disposable subscription;

    @Override
    void notifyDataSetChanged(){
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }
    /**
     * Passed unchanged to searchUsers. Its starting 0 equals FRIEND_WORKMATE until onCreateView2
     * replaces it with getSearchScope().
     */
    private int searchScope = 0;

    /** The interaction node searched on (the "orgId" extra of ContactApi.makeUserSearchIntent), or null. */
    private String nodeId;

    @Override
    protected View onCreateView2(LayoutInflater inflater, final ViewGroup container, @Nullable Bundle savedInstanceState) {
        searchScope = getSearchScope();
        nodeId = getActivity().getIntent().getStringExtra("orgId");

        // Built here, before the adapter exists, because loadData adds this same instance to
        // dataList and the adapter wraps it as the type 0 row.
        loaderView = new LoaderView(getContext());
        loaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks retry only after a failed page (RELOAD). While NORMAL the row loads on
                // bind, and while LOADING a request is already pending.
                if(loaderView.getStatus() != LoaderView.Status.RELOAD)
                    return;
                loadMore();
            }
        });
        recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(Color.WHITE);
        // The RecyclerView is the whole content; its layout manager, adapter and first load are
        // set up in onViewCreated.
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is assigned to the field inline, so notifyDataSetChanged, loadData and
        // loadMore can refresh it later.
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
                RecyclerView.ViewHolder holder = null;
                // These case numbers must match the values returned by getItemViewType below.
                switch (viewType){
                    case 0:
                        // Wraps the one shared loaderView. This works because dataList holds the
                        // loader at most once: every path that adds it first clears the list or
                        // removes it.
                        holder = new RecyclerView.ViewHolder(loaderView) {};
                        break;
                    case 1:
                        final UserSelectorListItemView _userView = new UserSelectorListItemView(getContext());
                        // Keep the default check box background so a recycled row can get it back.
                        _userView.checkedView.setTag(_userView.checkedView.getBackground());
                        holder = new RecyclerView.ViewHolder(_userView) {};
                        break;
                    case 2:
                        final GroupSelectorListItemView groupView = new GroupSelectorListItemView(getContext());
                        final CheckedTextView groupCheckedView = groupView.checkedView;
                        holder = new RecyclerView.ViewHolder(groupView) {};
                        // Check box visibility for group, organization and account rows is fixed
                        // when the holder is created, so it is not updated on rebinding.
                        if(isMulitSelectMode()){
                            groupCheckedView.setVisibility(View.VISIBLE);
                        }else{
                            groupCheckedView.setVisibility(View.GONE);
                        }
                        // The listener reads groupView.getModel() at click time, so after
                        // recycling it toggles whatever model the row is bound to now.
                        groupView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean checked = !groupCheckedView.isChecked();
                                groupCheckedView.setChecked(checked);
                                groupView.getModel().setChecked(checked);
                                choose(new SelectorModel(groupView.getModel()));
                            }
                        });
                        break;
                    case 3:
                        final OrganizationSelectorListItemView orgView = new OrganizationSelectorListItemView(getContext());
                        final CheckedTextView orgCheckedView = orgView.checkedView;
                        holder = new RecyclerView.ViewHolder(orgView) {};
                        if(isMulitSelectMode()){
                            orgCheckedView.setVisibility(View.VISIBLE);
                        }else{
                            orgCheckedView.setVisibility(View.GONE);
                        }
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean checked = !orgCheckedView.isChecked();
                                orgCheckedView.setChecked(checked);
                                orgView.getModel().setChecked(checked);
                                choose(new SelectorModel(orgView.getModel()));
                            }
                        };
                        orgView.setOnClickListener(onClickListener);
                        // The organization check box gets the same listener, so tapping the box
                        // directly also toggles the selection.
                        orgView.checkedView.setOnClickListener(onClickListener);
                        break;
                    case 4:
                        final AccountSelectorListItemView accountView = new AccountSelectorListItemView(getContext());
                        final CheckedTextView accountCheckedView = accountView.checkedView;
                        holder = new RecyclerView.ViewHolder(accountView) {};
                        if(isMulitSelectMode()){
                            accountCheckedView.setVisibility(View.VISIBLE);
                        }else{
                            accountCheckedView.setVisibility(View.GONE);
                        }
                        accountView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean checked = !accountCheckedView.isChecked();
                                accountCheckedView.setChecked(checked);
                                accountView.getModel().setChecked(checked);
                                choose(new SelectorModel(accountView.getModel()));
                            }
                        });
                        break;
                    case 5:
                        // Inflated without a parent, so the root has no layout params and gets the
                        // default ones set below. onBindViewHolder casts this root to TextView.
                        View titleView = inflater.inflate(R.layout.unity_search_category_title, null);
                        holder = new RecyclerView.ViewHolder(titleView) {};
                        break;
                    case 6:
                        // Fixed 6 dp grey strip used between result sections.
                        View splitView = new View(getContext());
                        splitView.setLayoutParams(
                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        UnitConverter.dip2px(getContext(), 6))
                        );
                        splitView.setBackgroundColor(0xFFf2f2f2);
                        holder = new RecyclerView.ViewHolder(splitView) {};
                        break;
                }
                // Views created in code or inflated without a parent lack layout params. Without
                // these defaults, rows would not span the list width.
                if(holder.itemView.getLayoutParams() == null){
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                int viewType = getItemViewType(position);
                switch (viewType){
                    case 0:
                        // This is the infinite-scroll trigger. When the loader row becomes visible
                        // with status NORMAL, the next page is requested. The LOADING status that
                        // loadMore sets at once stops repeated binds from starting duplicate
                        // loads.
                        if(loaderView.getStatus() == LoaderView.Status.NORMAL) {
                            loadMore();
                        }
                        break;
                    case 1:
                        final DUserModel userModel = (DUserModel) dataList.get(position);
                        final UserSelectorListItemView userView = (UserSelectorListItemView) holder.itemView;
                        final CheckedTextView userCheckedView = userView.checkedView;
                        userView.setModel(userModel);
                        // A selected listener that returns true from its onBindViewHolder takes
                        // over the check box state, and the default multi-select logic below is
                        // skipped. The click listener is still set afterwards.
                        if(getSelectedListener() == null || !getSelectedListener().onBindViewHolder(new SelectorModel(userModel), userView)) {
                            if (isMulitSelectMode()) {
                                userCheckedView.setVisibility(View.VISIBLE);
                                userCheckedView.setEnabled(true);
                                // Restores the default background saved in the tag, since a
                                // recycled row may still carry the can-not-select drawable from
                                // another user.
                                userCheckedView.setBackgroundDrawable((Drawable) userCheckedView.getTag());
                                // Users that cannot be chosen get a disabled check box. Those
                                // already in the fixed-selected list keep the normal box and show
                                // checked; any other blocked user gets the can-not-select
                                // drawable.
                                boolean isClickable = isUserCanChoose(userModel, getUserFixSelectedList(), checkVisible(), onlyChatEnable());
                                if (!isClickable) {
                                    if (getUserFixSelectedList() != null && getUserFixSelectedList().contains(userModel.getUserId())) {
                                        userCheckedView.setChecked(true);

                                    } else {
                                        userCheckedView.setBackgroundDrawable(userCheckedView.getResources().getDrawable(R.drawable.ic_selected_can_not_select_green));
                                    }
                                    userCheckedView.setEnabled(false);
                                }
                                // Final checked state: checked if the user is in the current
                                // result or cannot be chosen, otherwise unchecked. This overrides
                                // whatever a recycled row showed.
                                if (getResult().contains(new SelectorModel(userModel))) {
                                    userCheckedView.setChecked(true);
                                } else if (!isClickable) {
                                    userCheckedView.setChecked(true);
                                } else {
                                    userCheckedView.setChecked(false);
                                }
                                // The whole row follows the check box, so a blocked user's row is
                                // disabled as well as its box.
                                userView.setEnabled(userCheckedView.isEnabled());
                            } else {
                                userCheckedView.setVisibility(View.GONE);
                            }
                        }

                        // Set again on each bind because it captures this position's userModel and
                        // userCheckedView.
                        userView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A disabled box means the user is fixed or blocked, so the click
                                // is ignored.
                                if(!userCheckedView.isEnabled()){
                                    return;
                                }
                                SelectorModel selectorModel = new SelectorModel(userModel);
                                // chooseBefore returning true cancels the click before any check
                                // state changes.
                                if(chooseBefore(selectorModel))
                                    return;

                                boolean checked = !userCheckedView.isChecked();
                                userCheckedView.setChecked(checked);
                                userModel.setChecked(checked);
                                choose(selectorModel);
                            }
                        });
                        break;
                    case 2:
                        // Group, organization and account rows are handled alike: in multi-select
                        // mode an id in the matching fixed-selected list shows checked and
                        // disabled, and any other id is enabled.
                        final DGroupModel groupModel = (DGroupModel) dataList.get(position);
                        final GroupSelectorListItemView groupView = (GroupSelectorListItemView) holder.itemView;
                        groupView.setModel(groupModel);
                        if(isMulitSelectMode()) {
                            CheckedTextView checkedView = groupView.checkedView;
                            if(getGroupFixSelectedList().contains(groupModel.getGroupId())){
                                checkedView.setEnabled(false);
                                checkedView.setChecked(true);
                            }else{
                                checkedView.setEnabled(true);
                            }
                        }
                        break;
                    case 3:
                        final DOrganizationModel organizationModel = (DOrganizationModel) dataList.get(position);
                        final OrganizationSelectorListItemView orgView = (OrganizationSelectorListItemView) holder.itemView;
                        orgView.setModel(organizationModel);
                        if(isMulitSelectMode()) {
                            CheckedTextView checkedView = orgView.checkedView;
                            if(getOrganizationFixSelectedList().contains(organizationModel.getOrgId())){
                                checkedView.setEnabled(false);
                                checkedView.setChecked(true);
                            }else{
                                checkedView.setEnabled(true);
                            }
                        }
                        break;
                    case 4:
                        final DAccountModel accountModel = (DAccountModel) dataList.get(position);
                        final AccountSelectorListItemView accountView = (AccountSelectorListItemView) holder.itemView;
                        accountView.setModel(accountModel);
                        if(isMulitSelectMode()) {
                            CheckedTextView checkedView = accountView.checkedView;
                            if(getAccountFixSelectedList().contains(accountModel.getAccountId())){
                                checkedView.setEnabled(false);
                                checkedView.setChecked(true);
                            }else{
                                checkedView.setEnabled(true);
                            }
                        }
                        break;
                    case 5:
                        // String items are section titles, added by onNext from
                        // PageLoadTask.getTitle.
                        String title = (String) dataList.get(position);
                        TextView titleTextView = (TextView) holder.itemView;
                        titleTextView.setText(title);
                        break;

                }
            }

            @Override
            public int getItemCount() {
                // Counts every row, including titles, separators and the loader row when present.
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object item = dataList.get(position);
                // Loader and separator are matched by identity, not type. The String check comes
                // before the split check, so only real titles map to type 5.
                if(item == loaderView){
                    return 0;
                }else if(item instanceof DUserModel){
                    return 1;
                }else if(item instanceof DGroupModel){
                    return 2;
                }else if(item instanceof DOrganizationModel){
                    return 3;
                }else if(item instanceof DAccountModel){
                    return 4;
                }else if(item instanceof String){
                    return 5;
                }else if(item == splitObject){
                    return 6;
                }
                return super.getItemViewType(position);
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(
                adapter, 8));
        // Starts the first search with whatever searchText holds at this point, now that the
        // adapter exists.
        loadData(searchText);
    }

    protected void loadData(String search){
        // Cancels a page still loading for the previous search text, so its results never land in
        // the new list.
        if(subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }
        searchText = search;
        // The list restarts as just the loader row, and binding that row triggers the first page.
        dataList.clear();
        dataList.add(loaderView);
        // data type flags: 1 user, 2 group, 4 organization, 8 account
        boolean isNeedSearchUser = (getDataType()&1) != 0;
        boolean isNeedSearchGroup = (getDataType()&2) != 0;
        boolean isNeedSearchOrg = (getDataType()&4) != 0;
        boolean isNeedSearchAccount = (getDataType()&8) != 0;
        // One task per set flag, in fixed order. For example, data type 5 (1 plus 4) queues the
        // user task and then the organization task, so users are listed above organizations.
        pageLoadTaskQueue.clear();
        if(isNeedSearchUser){
            pageLoadTaskQueue.add(createUserPageLoadTask());
        }
        if(isNeedSearchGroup){
            pageLoadTaskQueue.add(createGroupPageLoadTask());
        }
        if(isNeedSearchOrg){
            pageLoadTaskQueue.add(createOrganPageLoadTask());
        }
        if(isNeedSearchAccount){
            pageLoadTaskQueue.add(createAccountPageLoadTask());
        }
        // Forces loadMore to poll the first of the freshly queued tasks, rather than continuing a
        // task from the old search.
        currentPageLoadTask = null;

        // Before the fragment is attached the adapter may not exist yet. onViewCreated calls
        // loadData again, which then sets the status and refreshes.
        if(isAdded()) {
            loaderView.setStatus(LoaderView.Status.NORMAL);
            adapter.notifyDataSetChanged();
        }
    }
    protected PageLoadTask createUserPageLoadTask(){
        return new PageLoadTask() {
            // Server paging state: 1-based page number, page size and a flag set once a short page
            // arrives.
            int mPage = 1;
            int PAGE_SIZE = 10;
            boolean isCompletedLoadUser = false;
            @Override
            String getTitle() {
                return UITools.getLocaleTextResource(R.string.contact);
            }
            @Override
            Observable<List<Object>> loadMore() {
                // Each page is fetched by page number. If the map below receives a full page of
                // 10, mPage moves to 2 for the next call; if it receives 7, the task is complete
                // and no further page is requested.
                return ContactService.Instance.searchUsers(searchText, mPage, PAGE_SIZE, searchScope, nodeId)
                        .delay(100, TimeUnit.MILLISECONDS)
                        .map(new Function<DataResult<List<DUserModel>>, List<Object>>() {
                            @Override
                            public List<Object> apply(DataResult<List<DUserModel>> listDataResult) throws Exception {
                                List<Object> result = new ArrayList<>();
                                List<DUserModel> users = listDataResult.getR();
                                // The page size is compared after handleUserIgnoreList and
                                // setDataListChecked have processed the users.
                                handleUserIgnoreList(users);
                                result.addAll(users);
                                setDataListChecked(result);
                                if (result.size() < PAGE_SIZE) {
                                    isCompletedLoadUser = true;
                                } else {
                                    mPage++;
                                }
                                return result;
                            }
                        })
                        .subscribeOn(Schedulers.io());
            }
            @Override
            boolean isComplete() {
                return isCompletedLoadUser;
            }
        };
    }
    protected PageLoadTask createGroupPageLoadTask(){
        return new PageLoadTask() {
            // The query is built once with the searchText in force when loadData created this
            // task; later pages reuse it.
            DModelPager<DGroupModel> groupModelPager = new DModelPager<>(getGroupQuery(searchText));
            @Override
            String getTitle() {
                return UITools.getLocaleTextResource(R.string.group_text);
            }
            @Override
            Observable<List<Object>> loadMore() {
                // defer postpones groupModelPager.load() until subscription, so the load runs on
                // the computation scheduler and not on the caller's thread.
                return Observable.defer(new Callable<ObservableSource<? extends List<Object>>>() {
                    @Override
                    public ObservableSource<? extends List<Object>> call() throws Exception {
                        List<Object> results = new ArrayList<>();
                        results.addAll(groupModelPager.load());
                        setDataListChecked(results);
                        return Observable.just(results);
                    }
                }).subscribeOn(Schedulers.computation());
            }
            @Override
            boolean isComplete() {
                return groupModelPager.isCompleted();
            }
        };
    }
    protected PageLoadTask createOrganPageLoadTask(){
        return new PageLoadTask() {
            DModelPager<DOrganizationModel> organModelPager = new DModelPager<>(getOrgQuery(searchText));
            @Override
            String getTitle() {
                return UITools.getLocaleTextResource(R.string._contact_tab_organization_text);
            }
            @Override
            Observable<List<Object>> loadMore() {
                return Observable.defer(new Callable<ObservableSource<? extends List<Object>>>() {
                    @Override
                    public ObservableSource<? extends List<Object>> call() throws Exception {
                        PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
                        // Organizations are loaded only if there is no permission info or it
                        // allows seeing other organizations.
                        if(permissionInfo == null || permissionInfo.isCanSeeOtherOrg()) {
                            List<Object> results = new ArrayList<>();
                            results.addAll(organModelPager.load());
                            setDataListChecked(results);
                            return Observable.just(results);
                        }
                        // Without permission the page is empty, so onNext adds no title and
                        // isComplete below ends the task at once.
                        return Observable.just(new ArrayList<Object>());
                    }
                }).subscribeOn(Schedulers.computation());
            }

            @Override
            boolean isComplete() {
                // Mirrors the check in loadMore. Without permission the task reports complete, so
                // loadMore moves on to the next queued task.
                PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
                if(permissionInfo == null || permissionInfo.isCanSeeOtherOrg()) {
                    return organModelPager.isCompleted();
                }else{
                    return true;
                }
            }
        };
    }
    protected PageLoadTask createAccountPageLoadTask(){
        return new PageLoadTask() {
            DModelPager<DAccountModel> accountModelPager = new DModelPager<>(getAccountQuery(searchText));
            @Override
            String getTitle() {
                return UITools.getLocaleTextResource(R.string.account_text);
            }
            @Override
            Observable<List<Object>> loadMore() {
                return Observable.defer(new Callable<ObservableSource<? extends List<Object>>>() {
                    @Override
                    public ObservableSource<? extends List<Object>> call() throws Exception {
                        List<Object> results = new ArrayList<>();
                        results.addAll(accountModelPager.load());
                        setDataListChecked(results);
                        return Observable.just(results);
                    }
                }).subscribeOn(Schedulers.computation());
            }

            @Override
            boolean isComplete() {
                return accountModelPager.isCompleted();
            }
        };
    }

    protected void loadMore(){
        // Only one page request is kept alive; any earlier one is cancelled before the next
        // begins.
        if(subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }
        loaderView.setStatus(LoaderView.Status.LOADING);
        // Keeps paging the current task until it reports complete, then takes the next task from
        // the queue.
        if(currentPageLoadTask == null || currentPageLoadTask.isComplete()) {
            PageLoadTask task = pageLoadTaskQueue.poll();
            if(task == null) {
                // No tasks are left, so the loader row is dropped from the list.
                dataList.remove(loaderView);
                adapter.notifyDataSetChanged();
                return;
            }
            currentPageLoadTask = task;
        }
        // Captured locally so the callbacks update the task that issued this request, even if the
        // field changes before they run.
        final PageLoadTask currentPageLoadTask = this.currentPageLoadTask;
        currentPageLoadTask.loadMore()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Object>>(){
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so the next loadMore or loadData can dispose this request.
                        subscription = d;
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the loader shows the retry message. A click then calls
                        // loadMore again on the same task, and the user task asks for the same
                        // page because mPage advances only in its map step.
                        if(loaderView != null && adapter != null){
                            loaderView.setStatus(LoaderView.Status.RELOAD,
                                    UITools.getLocaleTextResource(R.string.load_failed_please_click_retry));
                            adapter.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void onNext(List<Object> objects) {
                        dataList.remove(loaderView);
                        // A task's title goes in just before its first non-empty page.
                        if(!objects.isEmpty() && currentPageLoadTask.isFirstLoad){
                            dataList.add(currentPageLoadTask.getTitle());
                            currentPageLoadTask.isFirstLoad = false;
                        }
                        dataList.addAll(objects);
                        // When a task finishes, a separator closes its section. The last-item
                        // check stops a task that finished with nothing from adding a second
                        // separator right after the previous one.
                        if(currentPageLoadTask.isComplete() && !dataList.isEmpty() &&
                                dataList.get(dataList.size()-1) != splitObject){
                            dataList.add(splitObject);
                        }
                        // All work is done only when the queue is empty and the current task is
                        // complete. EMPTY is shown if nothing at all was added; otherwise the
                        // status is NORMAL, so binding the loader fetches more.
                        if(pageLoadTaskQueue.isEmpty() && currentPageLoadTask.isComplete()) {
                            if(dataList.isEmpty()) {
                                loaderView.setStatus(LoaderView.Status.EMPTY, UITools.getLocaleTextResource(R.string.no_related_content));
                            }else{
                                loaderView.setStatus(LoaderView.Status.COMPLETE);
                            }
                        }else{
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                        }
                        // The loader goes back at the end unless everything is loaded. With EMPTY
                        // it stays to show the no-results text, and with NORMAL it triggers the
                        // next page when bound.
                        if(loaderView.getStatus() != LoaderView.Status.COMPLETE) {
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
