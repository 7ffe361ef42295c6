/*
 * Serializable menu node of a service account, with a title, the actionParams for its action, and
 * subMenus. subMenus holds child nodes of the same type, so a menu forms a tree.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A menu item of a service account (with its sub menus).
 */
public class NewAccountMenuModel implements Serializable {
    protected String menuTitle;

    protected String actionParams;

    /**
     * This stays null until setSubMenus is called, so code walking the tree checks for null before
     * iterating.
     */
    protected List<NewAccountMenuModel> subMenus;

    public String getMenuTitle() {
        return menuTitle;
    }

    public void setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public List<NewAccountMenuModel> getSubMenus() {
        return subMenus;
    }

    public void setSubMenus(List<NewAccountMenuModel> subMenus) {
        this.subMenus = subMenus;
    }

}
