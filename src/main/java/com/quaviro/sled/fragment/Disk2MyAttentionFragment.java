package com.quaviro.sled.fragment;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;

import java.util.List;

/**
 * Folders and files the user follows (the disk's attention list), listed like a folder.
 */
public class Disk2MyAttentionFragment extends Disk2FileListFragment {
    public Disk2MyAttentionFragment() {
        currentDirectory = "/Attention";
        path = "";
        isUploadAble = false;
        readOnly = true;
        try {
            currentDirectoryId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        } catch (Exception e) {
            currentDirectoryId = null;
        }
    }

    /** A page of the attention list; its error (null) is thrown as one so the list shows it. */
    @Override
    protected List<DiskModel> loadFiles(int offset, int limit) throws Exception {
        List<DiskModel> list = DiskSdkClient.getInstance().getMyAttentionList(offset, limit, currentDirectoryId, getOrders(BaseApplication.Instance));
        if (list == null)
            throw new Exception("attention list not loaded");
        return list;
    }
}
