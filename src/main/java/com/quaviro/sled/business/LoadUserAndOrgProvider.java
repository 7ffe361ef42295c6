package com.quaviro.sled.business;

import com.quaviro.sled.model.SystemConfigModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of an organisation: first its sub-organisations (createOrgLoader), then its users,
 * from the local database (createLocalUserLoader) or, when the system config syncs users on
 * demand, from the server (createRemoteUserLoader). Each loadData call gives the next page.
 */
public class LoadUserAndOrgProvider extends BaseSearchProvider {
    protected String mOrgId;
    protected String mKeyWork;
    /** Listing for managing the organisation: hidden users are included. */
    protected boolean isManage;
    protected BaseSearchProvider orgLoader;
    protected BaseSearchProvider userLoader;

    public LoadUserAndOrgProvider(String orgId, String keyword) {
        this.mOrgId = orgId;
        this.mKeyWork = keyword;
    }

    public void setManage(boolean manage) {
        this.isManage = manage;
    }

    protected BaseSearchProvider createOrgLoader() {
        return new EmptySearchProvider();
    }

    protected BaseSearchProvider createLocalUserLoader() {
        return new LoadLocalUserByOrgIdProvider(mOrgId, mKeyWork);
    }

    protected BaseSearchProvider createRemoteUserLoader() {
        LoadRemoteUserByOrgIdProvider remoteLoader = new LoadRemoteUserByOrgIdProvider(mOrgId, mKeyWork);
        remoteLoader.setManage(isManage);
        return remoteLoader;
    }

    protected boolean isRemoteUsers() {
        return SystemConfigModel.getUserDataSyncMode() == SystemConfigModel.AS_NEEDED_USER_DATA_SYNC_MODE;
    }

    @Override
    public List<Object> loadData() throws Exception {
        if (orgLoader == null)
            orgLoader = createOrgLoader();
        List<Object> result = new ArrayList<Object>();
        if (!orgLoader.isCompleted()) {
            orgLoader.setPageSize(pageSize);
            result.addAll(orgLoader.loadData());
            if (!orgLoader.isCompleted())
                return result;
        }
        if (userLoader == null)
            userLoader = isRemoteUsers() ? createRemoteUserLoader() : createLocalUserLoader();
        userLoader.setPageSize(pageSize);
        result.addAll(userLoader.loadData());
        completed = userLoader.isCompleted();
        return result;
    }
}
