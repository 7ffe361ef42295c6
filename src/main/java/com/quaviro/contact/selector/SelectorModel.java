/*
 * Wraps any selectable item (user, group, organization, account, enterprise, conversation, group
 * member, label or plain map) into a common id, name and talk type while keeping the source object
 * in raw. Equality and hashing use only talk type and id, so the same contact reached from
 * different sources compares equal, for example a user and a group member with the same user id.
 * getECode reads the company code back from raw according to its type.
 */
package com.quaviro.contact.selector;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.LabelModel;

import java.io.Serializable;
import java.util.Map;

public class SelectorModel implements Serializable{

    /**
     * Marker for a talk type that is not known; enterprises and labels keep it.
     */
    public static final int UNKONW_TALK_WITH_TYPE = -1;

    protected int talkWithType = UNKONW_TALK_WITH_TYPE;
    /**
     * The object this model was built from; null when built from plain values.
     */
    protected Object raw;
    protected String id;
    protected String name;

    /**
     * The first matching type wins; for any other object id and name stay null and the talk type
     * stays unknown.
     */
    public SelectorModel(Object raw) {
        this.raw = raw;
        if(raw instanceof DUserModel) {
            DUserModel userModel = (DUserModel) raw;
            id = userModel.getUserId();
            name = userModel.getName();
            talkWithType = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
        }
        else if(raw instanceof DGroupModel) {
            DGroupModel groupModel = (DGroupModel) raw;
            id = groupModel.getGroupId();
            name = groupModel.getName();
            talkWithType = BaseMessageModel.TALK_WITH_TYPE_GROUP;
        }
        else if(raw instanceof DOrganizationModel) {
            DOrganizationModel organizationModel = (DOrganizationModel) raw;
            id = organizationModel.getOrgId();
            name = organizationModel.getName();
            talkWithType = BaseMessageModel.TALK_WITH_TYPE_ORG;
        }
        else if(raw instanceof DAccountModel) {
            DAccountModel accountModel = (DAccountModel) raw;
            id = accountModel.getAccountId();
            name = accountModel.getName();
            talkWithType = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT;
        }
        else if(raw instanceof DEnterpriseModel){
            DEnterpriseModel enterpriseModel = (DEnterpriseModel) raw;
            id = enterpriseModel.getECode();
            name = enterpriseModel.getShortName();
        }
        else if(raw instanceof CheckChatConversationModel) {
            CheckChatConversationModel checkChatConversationModel = (CheckChatConversationModel) raw;
            DChatConversationModel chatConversationModel = checkChatConversationModel.getChatConversationModel();
            DMessageModel messageModel = chatConversationModel.getMessageModel();
            id = messageModel.getTalkWithId();
            name = messageModel.getTalkWithName();
            talkWithType = messageModel.getTalkWithType();
        }
        else if(raw instanceof DGroupUserRelationModel){
            // A group member is treated as a private chat with that user.
            DGroupUserRelationModel groupUserRelationModel = (DGroupUserRelationModel) raw;
            id = groupUserRelationModel.getUserId();
            name = groupUserRelationModel.getName();
            talkWithType = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
        }else if(raw instanceof LabelModel){
            LabelModel labelModel = (LabelModel)raw;
            id = labelModel.getId();
            name = labelModel.getName();
        }
        else if(raw instanceof Map){
            // Reads the keys "id", "name" and "type"; a present "type" must hold an Integer or the
            // cast fails.
            Map map = (Map) raw;
            id = (String) map.get("id");
            name = (String) map.get("name");
            if(map.containsKey("type"))
                talkWithType = (Integer) map.get("type");
            else
                talkWithType = UNKONW_TALK_WITH_TYPE;
        }
    }

    /**
     * raw stays null here, so getECode returns null for such models.
     */
    public SelectorModel(String id, String name, int talkWithType) {
        this.id = id;
        this.name = name;
        this.talkWithType = talkWithType;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof SelectorModel) {
            SelectorModel other = (SelectorModel) o;
            // A null id on the other model never matches, so two models without ids are unequal.
            return other.talkWithType == talkWithType && other.id!= null && other.id.equals(id);
        }
        // Objects that are not SelectorModel fall back to identity comparison.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals; example: talk type -1 and null id give 31 * -1 + 0 =
        // -31.
        return 31 * talkWithType + (id != null ? id.hashCode() : 0);
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public Object getRaw() {
        return raw;
    }

    public void setRaw(Object raw) {
        this.raw = raw;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Organizations, labels, group members, maps and value-built models have no company code here
     * and yield null.
     */
    public String getECode(){
        if(raw instanceof CheckChatConversationModel){
            CheckChatConversationModel chatConversationModel = (CheckChatConversationModel) raw;
            return chatConversationModel.getChatConversationModel().getMessageModel().getTalkWithCompany();
        }
        if(raw instanceof DUserModel){
            DUserModel userModel = (DUserModel) raw;
            return userModel.getECode();
        }
        if(raw instanceof DGroupModel){
            DGroupModel groupModel = (DGroupModel) raw;
            return groupModel.getECode();
        }
        if(raw instanceof DAccountModel){
            DAccountModel accountModel = (DAccountModel) raw;
            return accountModel.getECode();
        }
        if(raw instanceof DEnterpriseModel){
            DEnterpriseModel enterpriseModel = (DEnterpriseModel) raw;
            return enterpriseModel.getECode();
        }
        return null;
    }

    @Override
    public String toString() {
        // Includes raw, so the output also depends on the source object's own toString.
        return "{" +
                "talkWithType=" + talkWithType +
                ", raw=" + raw +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
