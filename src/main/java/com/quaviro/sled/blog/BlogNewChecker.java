/*
 * Process-wide flag that marks the existence of newer blog content. Setting it also refreshes the
 * dynamic notification text with ".", and clearNewest resets it.
 */
package com.quaviro.sled.blog;

import com.quaviro.sled.util.NotifyUtil;

public class BlogNewChecker {

    private static BlogNewChecker instance;
    protected boolean hasNewest;

    public static BlogNewChecker getInstance() {
        if (instance == null) {
            instance = new BlogNewChecker();
        }
        return instance;
    }

    public void setHasNewest() {
        NotifyUtil.refreshDcDynamicText(".");
        hasNewest = true;
    }

    public void clearNewest() {
        hasNewest = false;
    }

    public boolean hasNewest() {
        return hasNewest;
    }
}
