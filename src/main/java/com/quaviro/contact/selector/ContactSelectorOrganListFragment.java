/*
 * Shows one level of the organisation tree: child organisations first, then, below the root and
 * only when users are selectable, that organisation's users. The query runs on a background thread
 * and replaces dataList as a whole. It then marks selections and refreshes a ListView adapter.
 * Rows are built by an OnListener supplied by the tree page. A load can be asked for through
 * init() before the view exists; it then runs once onViewCreated has set up the list.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DOrganizationModel_Table;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.raizlabs.android.dbflow.sql.language.Select;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One level of the organisation tree in the selector: the sub-organisations of orgId (the top
 * level when orgId is null), then its users when users are selectable. The rows are made by the
 * tree page through OnListener, so that it keeps the tick and navigation rules in one place.
 */
public class ContactSelectorOrganListFragment extends ContactSelectorBaseContentFragment {

    /**
     * Callbacks that build one row for each model type. They receive the ListView's recycled view,
     * which the adapter's view types limit to the same type.
     */
    public interface OnListener {
        View onCreateUserItemView(DUserModel userModel, View convertView);

        View onCreateOrgItemView(DOrganizationModel model, View convertView);
    }

    protected String orgId;
    protected boolean hasSelfEnterprise;
    protected OnListener onListener;
    /**
     * Set by init(). It lets onViewCreated start a load that was asked for before the ListView
     * existed.
     */
    protected boolean initRequested;
    protected ListView listView;
    protected BaseAdapter adapter;
    protected Disposable subscription;

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setHasSelfEnterprise(boolean hasSelfEnterprise) {
        this.hasSelfEnterprise = hasSelfEnterprise;
    }

    public void setOnListener(OnListener onListener) {
        this.onListener = onListener;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public Object getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types, users as 1 and organisations as 0, keep a user row from being
                // handed an organisation row to reuse, and the reverse.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return dataList.get(position) instanceof DUserModel ? 1 : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object item = dataList.get(position);
                View view = null;
                if (onListener != null) {
                    if (item instanceof DUserModel)
                        view = onListener.onCreateUserItemView((DUserModel) item, convertView);
                    else
                        view = onListener.onCreateOrgItemView((DOrganizationModel) item, convertView);
                }
                // Without a listener, or if it returns null, an empty View stands in, because
                // getView must never return null.
                return view != null ? view : new View(parent.getContext());
            }
        });
        return listView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (initRequested)
            load();
    }

    /**
     * (Re)loads the level; before the page is shown it only marks the level for loading.
     */
    public void init() {
        initRequested = true;
        if (listView != null)
            load();
    }

    protected void load() {
        // The earlier query is cancelled first, so a slower, older result cannot overwrite a newer
        // one.
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        subscription = Observable.fromCallable(new Callable<List<Object>>() {
            @Override
            public List<Object> call() {
                return queryLevel();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Object>>() {
                    @Override
                    public void accept(List<Object> objects) {
                        // Replacing rather than appending keeps a reload from duplicating rows.
                        // setDataListChecked then runs over the whole level.
                        dataList.clear();
                        dataList.addAll(objects);
                        setDataListChecked(dataList);
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the list keeps whatever it showed before.
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Runs on the computation thread. Both null and empty orgId count as the root level.
     */
    protected List<Object> queryLevel() {
        List<Object> objects = new ArrayList<Object>();
        List<String> orgIgnoreList = getOrganizationIgnoreList();
        List<DOrganizationModel> orgs;
        if (TextUtils.isEmpty(orgId)) {
            // Root organisations are those with no parent and not deleted, sorted by orderNo in
            // ascending order.
            orgs = new Select().from(DOrganizationModel.class)
                    .where(DOrganizationModel_Table.parentId.isNull())
                    .and(DOrganizationModel_Table.isDeleted.eq(false))
                    .orderBy(DOrganizationModel_Table.orderNo, true)
                    .queryList();
        } else {
            orgs = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();
        }
        for (DOrganizationModel org : orgs) {
            // Ignored organisations are dropped by id, together with the branch beneath them,
            // since their rows never appear to be tapped into.
            if (!orgIgnoreList.contains(org.getOrgId()))
                objects.add(org);
        }
        // At the root only organisations are listed. Users are added below them only when the type
        // mask has the user bit. They pass through handleUserIgnoreList before being appended.
        if (!TextUtils.isEmpty(orgId) && (getDataType() & IContactApi.DATATYPE_USER) != 0) {
            List<DUserModel> users = DUserModel.getUserQueryByOrgId(null, orgId).queryList();
            handleUserIgnoreList(users);
            objects.addAll(users);
        }
        return objects;
    }

    @Override
    void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        super.onDestroy();
    }
}
