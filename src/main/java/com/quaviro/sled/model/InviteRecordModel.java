/*
 * Plain serializable bean for one enterprise invitation. It has no logic, so each getter returns
 * exactly what the matching setter last stored, and every field stays null until it is set.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An invitation of the user to join an enterprise.
 */
public class InviteRecordModel implements Serializable {
    protected String id;

    protected String avatar;

    /**
     * inviteEcode is held as given, while the display name sits separately in eName.
     */
    protected String inviteEcode;

    protected String eName;

    /**
     * This stays null until it is set, so callers reading getInviteTime must allow for a missing
     * time.
     */
    protected Date inviteTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getInviteEcode() {
        return inviteEcode;
    }

    public void setInviteEcode(String inviteEcode) {
        this.inviteEcode = inviteEcode;
    }

    public String geteName() {
        return eName;
    }

    public void seteName(String eName) {
        this.eName = eName;
    }

    public Date getInviteTime() {
        return inviteTime;
    }

    public void setInviteTime(Date inviteTime) {
        this.inviteTime = inviteTime;
    }

}
