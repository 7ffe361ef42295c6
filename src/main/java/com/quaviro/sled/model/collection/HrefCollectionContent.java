/*
 * Holds a collected link: its address, short text and icon. The short text, not the address, is
 * the keyword, so a link saved without a brief has a null keyword.
 */
package com.quaviro.sled.model.collection;


/**
 * A collected link.
 */
public class HrefCollectionContent extends CollectionContent {
    protected String url;

    protected String brief;

    protected String icon;

    @Override
    public String getKeyword() {
        return brief;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
