/*
 * Stores in DBFlow which units each user belongs to, one row per user and unit pair with a key
 * that save() derives from both ids. The static helpers read the pairs from either side: by user,
 * they return whole rows; by unit, they return a count or the user ids alone.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.Index;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The units (organizations) a user belongs to; id is userId + "_" + orgId.
 */
@Table(name = "UserOrgRelation")
public class DUserOrgRelationModel extends BaseModel {
    /**
     * Derived in save() when it is still null, which keeps one row per pair when ids come from
     * save().
     */
    @PrimaryKey
    @Column
    protected String id;

    /**
     * userId and orgId are both indexed because the helpers look rows up from each side.
     */
    @Index
    @Column
    protected String userId;

    @Index
    @Column
    protected String orgId;

    @Column
    protected int orderNo;

    @Column
    protected Date lastUpdatedDate;


    /**
     * Returns every unit row for the user, or an empty list when there is none.
     */
    public static List<DUserOrgRelationModel> getByUserId(String userId) {
        return new Select().from(DUserOrgRelationModel.class)
                .where(DUserOrgRelationModel_Table.userId.eq(userId)).queryList();
    }

    /** The number of users directly in the unit. */
    public static long getUserCount(String orgId) {
        // Runs SELECT COUNT and returns it as a long, so counting never loads the rows themselves.
        return new Select(Method.count()).from(DUserOrgRelationModel.class)
                .where(DUserOrgRelationModel_Table.orgId.eq(orgId)).count();
    }

    /** The ids of the users directly in the unit. */
    public static List<String> getUserIds(String orgId) {
        // Holds the ids in the order the query returns them; it stays empty when the unit has no
        // rows.
        List<String> ids = new ArrayList<>();
        // Selects only the userId column, so only that field is filled in the models loaded here.
        for (DUserOrgRelationModel m : new Select(DUserOrgRelationModel_Table.userId).from(DUserOrgRelationModel.class)
                .where(DUserOrgRelationModel_Table.orgId.eq(orgId)).queryList())
            ids.add(m.getUserId());
        return ids;
    }

    @Override
    public boolean save() {
        // With userId "u1" and orgId "o9" the key becomes "u1_o9"; a null part is written as
        // "null", and later changes to either field keep the first key.
        if (id == null)
            id = userId + "_" + orgId;
        return super.save();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

}
