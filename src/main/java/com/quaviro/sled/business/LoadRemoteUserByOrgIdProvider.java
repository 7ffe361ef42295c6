package com.quaviro.sled.business;

import android.text.TextUtils;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DUserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Users of an organisation from the server (used when contact data is synced on demand): the
 * server's user search in the given scope, page by page, keeping the users of orgId. Hidden
 * users are left out unless the list is for managing the organisation.
 */
public class LoadRemoteUserByOrgIdProvider extends BaseSearchProvider {
    protected String orgId;
    protected String keyword;
    protected boolean manage;
    /** searchScope of the server search: 0 all, 1 own enterprise, 2 organisation tree. */
    protected int scope = 2;
    protected int page = 1;

    public LoadRemoteUserByOrgIdProvider(String orgId, String keyword) {
        this.orgId = orgId;
        this.keyword = keyword;
    }

    public void setManage(boolean manage) {
        this.manage = manage;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public List<Object> loadData() throws Exception {
        List<Object> result = new ArrayList<Object>();
        while (!completed && result.isEmpty()) {
        DataResult<List<DUserModel>> dataResult = ContactService.Instance
                .searchUsers(keyword == null ? "" : keyword, page, pageSize, scope).blockingFirst();
        if (dataResult == null || !dataResult.isS())
            throw new CustomException(dataResult == null ? null : dataResult.getM());
        List<DUserModel> users = dataResult.getR();
        if (users == null)
            users = new ArrayList<DUserModel>();
        page++;
        if (users.size() < pageSize)
            completed = true;
        for (DUserModel user : users) {
            if (!TextUtils.isEmpty(orgId) && !orgId.equals(user.getOrgId()))
                continue;
            if (!manage && user.isHidden())
                continue;
            result.add(user);
        }
        }
        return result;
    }
}
