package org.cyletra.islab.islabv13.model;

/**
 * A group whose members share a group key.
 */
public class GroupInfo {
    private String groupId;

    public GroupInfo(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
