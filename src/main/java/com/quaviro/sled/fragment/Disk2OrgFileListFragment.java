package com.quaviro.sled.fragment;

import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * The files of an organisation (the user's own when no model is set). With hasOtherOrg the list
 * also leads to the other organisations the user may see.
 */
public class Disk2OrgFileListFragment extends Disk2FileListFragment {
    protected DOrganizationModel model;
    protected boolean hasOtherOrg;

    public Disk2OrgFileListFragment() {
        path = "";
        try {
            String orgId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId();
            setModel(DOrganizationModel.getById(orgId));
            if (model == null) {
                currentDirectoryId = orgId;
                currentDirectory = "/Org/" + orgId;
            }
        } catch (Exception e) {
            currentDirectory = "/Org";
        }
    }

    public void setModel(DOrganizationModel model) {
        this.model = model;
        if (model != null) {
            currentDirectoryId = model.getOrgId();
            currentDirectory = "/Org/" + model.getOrgId();
            path = model.getName();
        }
    }

    public DOrganizationModel getModel() {
        return model;
    }

    public void setHasOtherOrg(boolean hasOtherOrg) {
        this.hasOtherOrg = hasOtherOrg;
    }

    public boolean isHasOtherOrg() {
        return hasOtherOrg;
    }
}
