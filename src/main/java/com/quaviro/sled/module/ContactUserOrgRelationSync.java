package com.quaviro.sled.module;

import android.text.TextUtils;

import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.DUserOrgRelationModel;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings the user-organisation relations (DUserOrgRelationModel, used by the organisation tree
 * to list the users of a unit) in line with the synced users: every user with a unit gets the
 * relation to it, and the relations of users that are gone are removed. Relations to further
 * units (multi-department users) are kept.
 */
public class ContactUserOrgRelationSync {

    public static void syncData(ContactApi.DataSyncListener listener) throws Throwable {
        if (listener == null)
            listener = new ContactApi.DataSyncListener();
        synchronized (ContactApi.SYNC_LOCK) {
            syncDataWithoutLock(listener);
        }
    }

    protected static void syncDataWithoutLock(ContactApi.DataSyncListener listener) throws Throwable {
        List<DUserModel> users = new Select(DUserModel_Table.userId, DUserModel_Table.orgId)
                .from(DUserModel.class).queryList();
        Set<String> userIds = new HashSet<String>();
        Set<String> relationIds = new HashSet<String>();
        for (DUserModel user : users)
            userIds.add(user.getUserId());
        for (DUserOrgRelationModel relation : new Select().from(DUserOrgRelationModel.class).queryList()) {
            if (!userIds.contains(relation.getUserId()))
                relation.delete();
            else
                relationIds.add(relation.getUserId() + "_" + relation.getOrgId());
        }
        int index = 0;
        for (DUserModel user : users) {
            index++;
            if (TextUtils.isEmpty(user.getUserId()) || TextUtils.isEmpty(user.getOrgId()))
                continue;
            if (relationIds.contains(user.getUserId() + "_" + user.getOrgId()))
                continue;
            DUserOrgRelationModel relation = new DUserOrgRelationModel();
            relation.setUserId(user.getUserId());
            relation.setOrgId(user.getOrgId());
            relation.save();
            listener.onChanged(index + "/" + users.size());
        }
    }
}
