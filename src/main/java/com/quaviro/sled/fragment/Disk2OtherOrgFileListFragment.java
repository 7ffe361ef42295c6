package com.quaviro.sled.fragment;

/**
 * Files of an organisation other than the user's own (reached from the organisation list; not
 * sortable).
 */
public class Disk2OtherOrgFileListFragment extends Disk2OrgFileListFragment {
    public Disk2OtherOrgFileListFragment() {
        hasOtherOrg = false;
        isUploadAble = false;
    }
}
