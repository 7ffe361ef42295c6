package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A member of a group as the server lists it (memberRole: 0 member, 1 admin, 2 owner): a group-user
 * relation with the member's enterprise and unit name, so a picked member is a relation to
 * SelectorModel (a user, talk-with type 1).
 */
public class GroupUserModel extends DGroupUserRelationModel implements Serializable {
    protected String eCode;

    protected String orgName;


    public boolean isAdmin() {
        return memberRole == 1;
    }

    public boolean isOwner() {
        return memberRole == 2;
    }

    public String geteCode() {
        return eCode;
    }

    public void seteCode(String eCode) {
        this.eCode = eCode;
    }

    @Override
    public String getOrgName() {
        return orgName;
    }

    @Override
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

}
