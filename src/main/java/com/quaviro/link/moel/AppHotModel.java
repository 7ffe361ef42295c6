package com.quaviro.link.moel;

import java.io.Serializable;

/**
 * A recommended app shown in the market's banner: banner image and the app it opens.
 */
public class AppHotModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String appId;
    protected String imagePath;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
