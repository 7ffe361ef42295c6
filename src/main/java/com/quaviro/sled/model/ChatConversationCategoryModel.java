/*
 * Represents conversation categories as DBFlow models and keeps one static map of them keyed by
 * id. getCategoryMap builds that map once from the stored rows, falling back to the built-in list
 * when the table is empty, and lets built-in entries overwrite the name and icon of stored rows
 * with the same id. Later calls return the same map. readTime and lastChatConversationModel are
 * plain per-category fields set by callers.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatConversationCategoryModel extends BaseModel implements Serializable {

    protected String id;

    protected String name;

    protected String icon;

    protected Date readTime;

    protected DChatConversationModel lastChatConversationModel;

    /**
     * Null until the first getCategoryMap call and never reset afterward, so later database
     * changes do not reach it.
     */
    protected static Map<String, ChatConversationCategoryModel> categoryMap;

    public static Map<String, ChatConversationCategoryModel> getCategoryMap() {

        if(categoryMap==null){
            List<ChatConversationCategoryModel> data = new Select().from(ChatConversationCategoryModel.class).queryList();
            List<ChatConversationCategoryModel> builtInData = getBuiltInData();
            // Built-in rows are added only when the table is empty. If other rows exist but none
            // has id subscription, the map has no subscription entry.
            if(data.isEmpty()) {
                data.addAll(builtInData);
            }
            // Built-in categories override name and icon of stored ones
            for(ChatConversationCategoryModel m : data) {
                for(ChatConversationCategoryModel bim :  builtInData) {
                    if(m.getId().equals(bim.getId())){
                        m.setName(bim.getName());
                        m.setIcon(bim.getIcon());
                    }
                }
            }
            // Rows that share an id collapse to the last one put into the map.
            categoryMap = new HashMap<>();
            for(ChatConversationCategoryModel m : data) {
                categoryMap.put(m.getId(), m);
            }
        }
        return categoryMap;
    }

    /**
     * Creates fresh instances on each call, so changing fields on the returned models never alters
     * what a later call returns.
     */
    protected static List<ChatConversationCategoryModel> getBuiltInData() {
        List<ChatConversationCategoryModel> data = new ArrayList<>();

        ChatConversationCategoryModel m = new ChatConversationCategoryModel();
        m.setId("subscription");
        m.setName("subscription_accounts");
        m.setIcon("contact_account_icon_light");
        data.add(m);

        return data;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Date getReadTime() {
        return readTime;
    }

    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    public DChatConversationModel getLastChatConversationModel() {
        return lastChatConversationModel;
    }

    public void setLastChatConversationModel(DChatConversationModel lastChatConversationModel) {
        this.lastChatConversationModel = lastChatConversationModel;
    }
}
