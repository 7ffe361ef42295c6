package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Folder picker of the user's own disk for saving into it: OK returns the folder's id under "rootId"
 * (and "dir"), its path under "fullPath" (files go to fullPath + "/" + name) and whether it takes
 * uploads under "uploadAble".
 */
public class Disk2SelectDirectoryFragment extends Disk2SelectDirectorySelfOnlyFragment {
    protected Disk2FileListFragment currentListFragment;

    @Override
    protected void initListeners() {
        super.initListeners();
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("dir", currentDirectory);
                data.putExtra("rootId", currentDirectory);
                String path = currentListFragment == null ? "/" : currentListFragment.currentDirectory;
                // the root is "/", so that fullPath + "/" + name names a file in it
                data.putExtra("fullPath", "/".equals(path) ? "" : path);
                data.putExtra("uploadAble", uploadAble);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void changeCurrentFragment(Fragment f) {
        super.changeCurrentFragment(f);
        if (f instanceof Disk2FileListFragment)
            currentListFragment = (Disk2FileListFragment) f;
    }
}
