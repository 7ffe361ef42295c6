package com.quaviro.sled.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of a folder download: one row per item (id) and per download (taskOwner, the id of
 * the folder downloaded); parentId is the folder it is in, childrenIds (comma separated) its items.
 */
@Table(name = "DownloadDiskTask")
public class DownloadDiskTaskModel extends DownloadDiskModel {
    @Column(name = "taskOwner")
    @Key
    protected String taskOwner;

    @Column(name = "parentId")
    protected String parentId;

    @Column(name = "childrenIds")
    protected String childrenIds;


    /** The folder download whose root is the given item, or null. */
    public static DownloadDiskTaskModel getRootTask(String id) {
        return new Select().from(DownloadDiskTaskModel.class).where("id=? and taskOwner=?", id, id).executeSingle();
    }

    public static List<DownloadDiskTaskModel> getTaskListById(String id) {
        return new Select().from(DownloadDiskTaskModel.class).where("id=?", id).execute();
    }

    public static List<DownloadDiskTaskModel> getTaskListByParentId(String parentId) {
        return new Select().from(DownloadDiskTaskModel.class).where("parentId=?", parentId).execute();
    }

    /** The first file of a folder download still waiting to be downloaded, or null. */
    public static DownloadDiskTaskModel getFirstWaitStateDownload(String taskOwner) {
        for (DownloadDiskTaskModel task : new Select().from(DownloadDiskTaskModel.class)
                .where("taskOwner=? and type<>'D'", taskOwner).execute()) {
            DownloadDiskModel download = DownloadDiskModel.getById(task.getId());
            int state = download != null ? download.getState() : task.getState();
            if (state == STATE_WAIT)
                return task;
        }
        return null;
    }

    private List<DownloadDiskTaskModel> children() {
        return new Select().from(DownloadDiskTaskModel.class).where("parentId=? and taskOwner=?", id, taskOwner).execute();
    }

    /**
     * Sets a folder's state from its items: completed when all are, failed when one failed and
     * none waits, waiting otherwise (the file items' states are those of their downloads).
     */
    public static void updateDirState(DownloadDiskTaskModel dir) {
        boolean allDone = true;
        boolean anyFailed = false;
        boolean anyWaiting = false;
        for (DownloadDiskTaskModel child : dir.children()) {
            int state = child.getState();
            if (!"D".equals(child.getType())) {
                DownloadDiskModel download = DownloadDiskModel.getById(child.getId());
                if (download != null)
                    state = download.getState();
            }
            if (state != STATE_COMPLETED)
                allDone = false;
            if (state == STATE_FAILED)
                anyFailed = true;
            if (state == STATE_WAIT)
                anyWaiting = true;
        }
        dir.setState(allDone ? STATE_COMPLETED : (anyFailed && !anyWaiting ? STATE_FAILED : STATE_WAIT));
        dir.save();
    }

    /** The items under this folder at any depth; type "F" gives only the files. */
    public List<DownloadDiskTaskModel> getTaskChildrenHierarchy(String type) {
        List<DownloadDiskTaskModel> result = new ArrayList<>();
        collect(this, type, result, new ArrayList<String>());
        return result;
    }

    private static void collect(DownloadDiskTaskModel dir, String type, List<DownloadDiskTaskModel> out, List<String> seen) {
        if (dir.getId() == null || seen.contains(dir.getId()))
            return;
        seen.add(dir.getId());
        for (DownloadDiskTaskModel child : dir.children()) {
            boolean folder = "D".equals(child.getType());
            if (type == null || type.equals(folder ? "D" : "F"))
                out.add(child);
            if (folder)
                collect(child, type, out, seen);
        }
    }

    public String getTaskOwner() {
        return taskOwner;
    }

    public void setTaskOwner(String taskOwner) {
        this.taskOwner = taskOwner;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getChildrenIds() {
        return childrenIds;
    }

    public void setChildrenIds(String childrenIds) {
        this.childrenIds = childrenIds;
    }

}
