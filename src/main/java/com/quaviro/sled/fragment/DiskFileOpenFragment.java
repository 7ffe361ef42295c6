package com.quaviro.sled.fragment;

/**
 * A file of the network disk linked from a blog ("url" is its disk address, "groupId" the disk
 * space it belongs to): downloaded and opened like any remote file.
 */
public class DiskFileOpenFragment extends RemoteFileOpenFragment {
    @Override
    protected String getDefaultTitle() {
        return "网盘文件";
    }
}
