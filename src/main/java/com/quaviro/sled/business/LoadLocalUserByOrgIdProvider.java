/*
 * Pages users from a DModelPager that is built lazily from the keyword and orgId query. Each
 * loadData pushes the current pageSize into the pager, loads one page, and copies the pager's
 * completed flag. A pager set before the first loadData replaces the default query.
 */
package com.quaviro.sled.business;

import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.DUserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Users of an organisation from the local contact database, matching the keyword. By default
 * the query is DUserModel.getUserQueryByOrgId(keyword, orgId); setUserModelPager gives another.
 */
public class LoadLocalUserByOrgIdProvider extends BaseSearchProvider {
    protected String orgId;
    protected String keyword;
    protected DModelPager<DUserModel> userModelPager;

    public LoadLocalUserByOrgIdProvider(String orgId, String keyword) {
        this.orgId = orgId;
        this.keyword = keyword;
    }

    public void setUserModelPager(DModelPager<DUserModel> userModelPager) {
        this.userModelPager = userModelPager;
    }

    public DModelPager<DUserModel> getUserModelPager() {
        if (userModelPager == null)
            userModelPager = new DModelPager<>(DUserModel.getUserQueryByOrgId(keyword, orgId));
        return userModelPager;
    }

    @Override
    public List<Object> loadData() {
        DModelPager<DUserModel> pager = getUserModelPager();
        // Applied on every call, so a setPageSize between pages changes the next page.
        pager.setPageSize(pageSize);
        List<Object> result = new ArrayList<Object>();
        List<DUserModel> page = pager.load();
        // A null page gives an empty result rather than null.
        if (page != null)
            result.addAll(page);
        completed = pager.isCompleted();
        return result;
    }
}
