/* Stand-in for the noober FloatMenu library (not served): one menu entry (text, optional icon). */
package com.noober.menu;

public class MenuItem {
    private String item;
    private int itemResId;

    public MenuItem() {
    }

    public MenuItem(String item) {
        this.item = item;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getItemResId() {
        return itemResId;
    }

    public void setItemResId(int itemResId) {
        this.itemResId = itemResId;
    }
}
