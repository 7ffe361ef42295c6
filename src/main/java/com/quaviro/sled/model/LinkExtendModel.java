/*
 * ActiveAndroid-persisted row of the LinkExtend table that describes one extra chat menu entry.
 * Two static queries split the stored rows into a user-chat list and a group-chat list by matching
 * ownerType without regard to case. The remaining members are column-backed getters and setters
 * with no logic of their own.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An extra item of the chat "+" menu from the server; ownerType names the menu it belongs to (the
 * user chat menu or the group chat menu).
 */
@Table(name = "LinkExtend")
public class LinkExtendModel extends Model implements Serializable {
    @Column(name = "title")
    protected String title;

    @Column(name = "icon")
    protected String icon;

    @Column(name = "actionParams")
    protected String actionParams;

    @Column(name = "appCode")
    protected String appCode;

    @Column(name = "ownerType")
    protected String ownerType;

    /**
     * Stored as an int column, so a row created without setting it keeps 0.
     */
    @Column(name = "orderNo")
    protected int orderNo;


    /**
     * ownerType is matched case-insensitively as a substring, so an ownerType whose text contains
     * both "user" and "group" lands in both lists. No orderBy is applied, so rows come back in
     * whatever order the database returns them.
     */
    public static List<LinkExtendModel> getUserChatMenuExtendList() {
        return new Select().from(LinkExtendModel.class).where("lower(ownerType) like ?", "%user%").execute();
    }

    /**
     * Uses the same substring match as the user list, but on "group". A row whose ownerType
     * contains neither word is in neither list.
     */
    public static List<LinkExtendModel> getGroupChatMenuExtendList() {
        return new Select().from(LinkExtendModel.class).where("lower(ownerType) like ?", "%group%").execute();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

}
