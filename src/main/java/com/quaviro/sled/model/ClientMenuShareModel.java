/*
 * Two boolean switches with getters and setters; both default to false, so a new object shows
 * neither share menu until set.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * Which share menus of the network disk the client shows.
 */
public class ClientMenuShareModel implements Serializable {
    protected boolean isMyShareAble;

    protected boolean isShareToMeAble;

    public boolean isMyShareAble() {
        return isMyShareAble;
    }

    public void setMyShareAble(boolean isMyShareAble) {
        this.isMyShareAble = isMyShareAble;
    }

    public boolean isShareToMeAble() {
        return isShareToMeAble;
    }

    public void setShareToMeAble(boolean isShareToMeAble) {
        this.isShareToMeAble = isShareToMeAble;
    }

}
