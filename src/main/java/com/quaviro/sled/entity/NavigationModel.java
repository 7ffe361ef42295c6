/*
 * Holds one navigation entry's id, name, type and order number as plain get/set fields. It can
 * turn itself into a DBlogLabelModel by copying all four values across, with naviName becoming the
 * label's name and orderNo its label order.
 */
package com.quaviro.sled.entity;

import com.quaviro.sled.model.DBlogLabelModel;

public class NavigationModel {
    
    private String id;
    private String naviName;
    private int naviType;

    private int orderNo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNaviName() {
        return naviName;
    }

    public void setNaviName(String naviName) {
        this.naviName = naviName;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public int getNaviType() {
        return naviType;
    }

    public void setNaviType(int naviType) {
        this.naviType = naviType;
    }

    /**
     * Builds a new label on every call, so later changes to this entry do not reach a label made
     * earlier.
     */
    public DBlogLabelModel toBlogLabelModel() {
        DBlogLabelModel model =  new DBlogLabelModel();
                model.setId(this.id);
                model.setName(this.naviName);
                model.setLabelOrder(this.orderNo);
                model.setNaviType(this.naviType);
        return model;
    }

}
