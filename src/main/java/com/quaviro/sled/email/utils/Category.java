/*
 * Holds a category name and its side-menu items as one flat list, where position 0 is the name and
 * positions 1 onward are the items.
 */
package com.quaviro.sled.email.utils;

import com.quaviro.sled.email.entity.SideMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组：分类名称及其下的菜单项
 */
public class Category {
    private List<SideMenuItem> mCategoryItem = new ArrayList<SideMenuItem>();
    private String mCategoryName;

    public Category(String mCategroyName) {
        this.mCategoryName = mCategroyName;
    }

    public Category(String _categoryName, List<SideMenuItem> items) {
        this.mCategoryName = _categoryName;
        // Keeps the caller's list itself, so addItem also adds to that list.
        this.mCategoryItem = items;
    }

    public String getmCategoryName() {
        return mCategoryName;
    }

    public void addItem(SideMenuItem pItemName) {
        mCategoryItem.add(pItemName);
    }

    public Object getItem(int pPosition) { // 第0项为分类名称
        if (pPosition == 0)
            return mCategoryName;
        else
            return mCategoryItem.get(pPosition - 1);
    }

    public int getItemCount() {
        // Counts the name row too, so a category with no items reports 1.
        return mCategoryItem.size() + 1;
    }
}
