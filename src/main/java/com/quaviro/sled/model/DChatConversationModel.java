/*
 * Stores one conversation row in the ChatConversation table, keyed by talkWithId, plus two
 * transient caches derived from its columns. The last message is kept as lastMsgId and loaded
 * lazily into messageModel, and setMessageModel updates both together. Marks live as a JSON string
 * in tags, are parsed into tagList on first use, and the tag mutators edit that list and then call
 * storeTags to rewrite tags from it. storeTags changes the field only; resetTopTime, by contrast,
 * runs an update on the table directly.
 */
package com.quaviro.sled.model;

import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One recent conversation: the chat target, its last message (kept by id), unread count, draft,
 * pin time and marks (tags, kept as JSON).
 */
@Table(name = "ChatConversation")
public class DChatConversationModel extends BaseModel {
    @PrimaryKey
    @Column
    protected String talkWithId;

    @Column
    protected int talkWithType;

    @Column
    protected String talkWithCompany;

    @Column
    protected String categoryId;

    @Column
    protected int unreadCount;

    @Column
    protected String draft;

    @Column
    protected Date draftTime;

    @Column
    protected Date lastReadTime;

    @Column
    protected Date topTime;

    @Column
    protected boolean isNoNotify;

    @Column
    protected boolean isForcedTop;

    @Column
    protected String lastMsgId;

    /**
     * JSON form of tagList; null when there are no marks.
     */
    @Column
    protected String tags;

    /**
     * Transient cache of the message whose id is lastMsgId.
     */
    protected transient DMessageModel messageModel;

    /**
     * Parsed form of tags, built on the first getTagList call and edited in place afterwards.
     */
    protected transient List<DChatConversationTagModel> tagList;


    /**
     * Same values as BaseMessageModel's constants, so talkWithType can be compared with either
     * set.
     */
    public static final int TALK_WITH_TYPE_PRIVATE = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
    public static final int TALK_WITH_TYPE_GROUP = BaseMessageModel.TALK_WITH_TYPE_GROUP;
    public static final int TALK_WITH_TYPE_ORG = BaseMessageModel.TALK_WITH_TYPE_ORG;
    public static final int TALK_WITH_TYPE_ACCOUNT = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT;

    /** The last message (read by its id when the row was loaded). */
    public DMessageModel getMessageModel() {
        // After a successful load the cached object is returned without querying; if the lookup
        // yields null the field stays null and the next call tries again.
        if (messageModel == null && lastMsgId != null)
            messageModel = DMessageModel.getById(lastMsgId);
        return messageModel;
    }

    public void setMessageModel(DMessageModel messageModel) {
        this.messageModel = messageModel;
        // Keeps lastMsgId in step with the cache; passing null clears both.
        lastMsgId = messageModel == null ? null : messageModel.getMsgId();
    }

    /** The marks of the conversation (never null). */
    public synchronized List<DChatConversationTagModel> getTagList() {
        // Parses only once; later calls return the same list object, which the tag methods change
        // in place.
        if (tagList == null) {
            if (tags != null) {
                try {
                    // The anonymous TypeToken subclass keeps the List element type so Gson builds
                    // DChatConversationTagModel objects.
                    tagList = GsonFactory.getGson().fromJson(tags, new TypeToken<List<DChatConversationTagModel>>() {}.getType());
                } catch (Exception e) {
                    // Malformed JSON is only logged; tagList stays null and is replaced by an
                    // empty list below.
                    e.printStackTrace();
                }
            }
            if (tagList == null)
                tagList = new ArrayList<>();
        }
        return tagList;
    }

    private void storeTags() {
        // An empty list stores null rather than "[]", so a conversation without marks has a null
        // tags column.
        tags = tagList == null || tagList.isEmpty() ? null : GsonFactory.getGson().toJson(tagList);
    }

    /** Adds a mark, replacing the one with the same key. */
    public synchronized void addTag(DChatConversationTagModel tag) {
        List<DChatConversationTagModel> list = getTagList();
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            // A listed tag with a null key is never replaced, and a new tag with a null key is
            // simply appended.
            if (list.get(i).getKey() != null && list.get(i).getKey().equals(tag.getKey()))
                list.remove(i);
        }
        list.add(tag);
        storeTags();
    }

    public synchronized void removeTag(String key) {
        List<DChatConversationTagModel> list = getTagList();
        for (int i = list.size() - 1; i >= 0; i--) {
            // A null key removes nothing, but tags is still rewritten.
            if (key != null && key.equals(list.get(i).getKey()))
                list.remove(i);
        }
        storeTags();
    }

    /** Removes the marks that go away when the conversation is read. */
    public synchronized void removeAutoReadTags() {
        // Long.MAX_VALUE makes the time test pass for every tag, so all READ_TYPE_AUTO marks go.
        removeAutoReadTagsByReadedTime(Long.MAX_VALUE);
    }

    /** Removes the marks that go away when read and whose message was sent up to readedTime. */
    public synchronized void removeAutoReadTagsByReadedTime(long readedTime) {
        List<DChatConversationTagModel> list = getTagList();
        for (int i = list.size() - 1; i >= 0; i--) {
            DChatConversationTagModel tag = list.get(i);
            // Example: with readedTime 1000, an auto tag sent at 1000 is removed, one sent at 1001
            // stays, and a READ_TYPE_MANUAL tag stays at any time.
            if (tag.getReadType() == DChatConversationTagModel.READ_TYPE_AUTO && tag.getSendTime() <= readedTime)
                list.remove(i);
        }
        storeTags();
    }

    /** Removes the marks of the given messages. */
    public synchronized void removeTagByRefId(String[] refMsgIds) {
        if (refMsgIds == null)
            return;
        // Arrays.asList wraps the array without copying; contains compares with equals.
        List<String> ids = java.util.Arrays.asList(refMsgIds);
        List<DChatConversationTagModel> list = getTagList();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getRefMsgId() != null && ids.contains(list.get(i).getRefMsgId()))
                list.remove(i);
        }
        storeTags();
    }

    /** Whether someone @-ed the user (or all) in this conversation. */
    public synchronized boolean hasAtTag() {
        for (DChatConversationTagModel tag : getTagList()) {
            // Matches on the key strings AT_ME and AT_ALL only.
            if ("AT_ME".equals(tag.getKey()) || "AT_ALL".equals(tag.getKey()))
                return true;
        }
        return false;
    }

    /** Unpins every conversation (in the database). */
    public static void resetTopTime() {
        // Sets topTime to null on every row at once; instances already loaded keep their old
        // topTime until they are read again.
        new Update<>(DChatConversationModel.class).set(new Property<Date>(DChatConversationModel.class, "topTime").eq((Date) null)).execute();
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public String getTalkWithCompany() {
        return talkWithCompany;
    }

    public void setTalkWithCompany(String talkWithCompany) {
        this.talkWithCompany = talkWithCompany;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public Date getDraftTime() {
        return draftTime;
    }

    public void setDraftTime(Date draftTime) {
        this.draftTime = draftTime;
    }

    public Date getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(Date lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public Date getTopTime() {
        return topTime;
    }

    public void setTopTime(Date topTime) {
        this.topTime = topTime;
    }

    public boolean isNoNotify() {
        return isNoNotify;
    }

    public void setNoNotify(boolean isNoNotify) {
        this.isNoNotify = isNoNotify;
    }

    public boolean isForcedTop() {
        return isForcedTop;
    }

    public void setForcedTop(boolean isForcedTop) {
        this.isForcedTop = isForcedTop;
    }

}
