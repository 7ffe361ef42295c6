package com.quaviro.sled.fragment;

/**
 * Files opened to everyone by their owners ("open" space), read through the same folder list.
 */
public class Disk2OpenFileListFragment extends Disk2FileListFragment {
    public Disk2OpenFileListFragment() {
        currentDirectory = "/Open";
        path = "";
        isUploadAble = false;
    }
}
