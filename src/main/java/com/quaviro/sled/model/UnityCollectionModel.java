/*
 * Holds one collected item both as raw strings (content and keyword) and as a typed
 * CollectionContent built from them on demand. The typed object is cached in a transient field.
 * setContent, and a real change made through setContentType, drop that field so the next
 * getCollectionContent rebuilds it. Edits made on the typed object reach content and keyword only
 * through refreshByCollectionContent, which toJsonObject runs before it serializes the item.
 */
package com.quaviro.sled.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.extension.GsonFactory;
import com.quaviro.sled.model.collection.CollectionContent;
import com.quaviro.sled.model.collection.CollectionContentFactory;
import java.io.Serializable;
import java.util.Date;

/**
 * An item the user collected (favorites): where it came from (sourceType 1 user, 2 group...), its
 * content type and content (see CollectionContentFactory); extraData is state of the UI (not stored).
 */
public class UnityCollectionModel implements Serializable {
    protected String itemId;

    protected int contentType;

    protected String content;

    protected String keyword;

    protected int sourceType;

    protected String sourceId;

    protected String sourceName;

    protected String sourceDisplayName;

    protected Date createdDate;

    protected transient Object extraData;

    /**
     * Transient, so after Java deserialization this is null and is rebuilt from content on first
     * use.
     */
    protected transient CollectionContent collectionContent;


    /** The typed content (made from content on first use, and again after the type or content changed). */
    public CollectionContent getCollectionContent() {
        // For an unknown content type the factory returns null, so every call tries again and
        // still returns null.
        if (collectionContent == null)
            collectionContent = CollectionContentFactory.create(contentType, content);
        return collectionContent;
    }

    public void setContentType(int contentType) {
        // Setting the same type keeps the cached object; only a different type forces a rebuild.
        if (this.contentType != contentType)
            collectionContent = null;
        this.contentType = contentType;
    }

    /** Writes the typed content back to content and keyword. */
    public void refreshByCollectionContent() {
        CollectionContent c = getCollectionContent();
        // With no typed content, content and keyword keep their current values.
        if (c == null)
            return;
        content = c.toContentString();
        keyword = c.getKeyword();
    }

    /** The item as the server takes it. */
    public JsonObject toJsonObject() {
        // Changes the item as a side effect: content and keyword are overwritten from the typed
        // object before serializing.
        refreshByCollectionContent();
        return JsonParser.parseString(GsonFactory.getGson().toJson(this)).getAsJsonObject();
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        collectionContent = null;
        this.content = content;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        // Does not drop the cached content, so the next refreshByCollectionContent overwrites this
        // keyword with the typed content's keyword.
        this.keyword = keyword;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceDisplayName() {
        return sourceDisplayName;
    }

    public void setSourceDisplayName(String sourceDisplayName) {
        this.sourceDisplayName = sourceDisplayName;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

}
