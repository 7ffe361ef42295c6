/*
 * Lists the enterprise's public files under "/Public" with uploads off and a fixed folder id; a
 * sort model with a class id narrows the path to that class.
 */
package com.quaviro.sled.fragment;

import android.text.TextUtils;

import com.quaviro.sled.model.DiskSortNameModel;

/**
 * The public files of the enterprise (optionally one public class, given by the sort model).
 */
public class Disk2PublicFileListFragment extends Disk2FileListFragment {
    public static final String PUBLIC_DIRECTORY_ID = "PUBLIC00-0000-0000-0000-000000000000";

    public Disk2PublicFileListFragment() {
        currentDirectory = "/Public";
        currentDirectoryId = PUBLIC_DIRECTORY_ID;
        path = "";
        isUploadAble = false;
    }

    @Override
    public void setSortModel(DiskSortNameModel.SortModel sortModel) {
        super.setSortModel(sortModel);
        // Only a non-empty class id changes the path, and the base loadFiles also sends it as a
        // filter: class "a" gives path "/Public/a" with filter {"classId":"a"}.
        if (sortModel != null && !TextUtils.isEmpty(sortModel.getClassId())) {
            currentDirectory = "/Public/" + sortModel.getClassId();
        }
    }
}
