/*
 * Lists a team's files: setTeamModel points the list at path "/Team/<id>" with that id as the
 * directory id, and copies the team's upload permission. Sorting is always enabled for this list.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.model.DiskTeamModel;

public class Disk2TeamFileListFragment extends Disk2FileListFragment{
    protected DiskTeamModel teamModel;
    public void setTeamModel(DiskTeamModel teamModel) {
        this.teamModel = teamModel;
        this.currentDirectory = "/Team/" + teamModel.getId();
        this.currentDirectoryId = teamModel.getId();
        this.path = this.currentDirectory;

        this.setIsUploadAble(teamModel.isUploadFileAble());
    }

    public DiskTeamModel getModel() {
        return teamModel;
    }

    @Override
    public boolean isOrderable() {
        return true;
    }
}
