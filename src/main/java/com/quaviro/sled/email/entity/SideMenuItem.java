package com.quaviro.sled.email.entity;

/**
 * Row of the mail side menu: an icon and its text (an account address, a folder or a function).
 */
public class SideMenuItem {
    private int icon;
    private String icContent;

    public SideMenuItem(int icon, String icContent) {
        this.icon = icon;
        this.icContent = icContent;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getIcContent() {
        return icContent;
    }

    public void setIcContent(String icContent) {
        this.icContent = icContent;
    }
}
