/*
 * Lists the signed-in user's own disk root with the user id as the folder id, and lets its rows be
 * reordered.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * The signed-in user's own files (root of the personal space).
 */
public class Disk2MyselfFileListFragment extends Disk2FileListFragment {
    public Disk2MyselfFileListFragment() {
        currentDirectory = "/";
        path = "";
        // loadFiles sends the path, not this id, so a failed login lookup leaves the id null
        // without stopping the list.
        try {
            currentDirectoryId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        } catch (Exception e) {
            currentDirectoryId = null;
        }
    }

    @Override
    public boolean isOrderable() {
        return true;
    }
}
