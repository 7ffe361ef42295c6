/*
 * Serializable service-hall category made of an accountCategoryId, a display name and an orderNo,
 * with plain accessors and no logic.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A category of the service hall.
 */
public class ServiceCategoryModel implements Serializable {
    protected String accountCategoryId;

    protected String categoryName;

    /**
     * A primitive int, so a category whose order was never set reads 0.
     */
    protected int orderNo;

    public String getAccountCategoryId() {
        return accountCategoryId;
    }

    public void setAccountCategoryId(String accountCategoryId) {
        this.accountCategoryId = accountCategoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

}
