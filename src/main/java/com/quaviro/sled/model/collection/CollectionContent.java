package com.quaviro.sled.model.collection;

import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

import java.io.Serializable;

/**
 * The typed content of a collected item (UnityCollectionModel): kept as the JSON of its fields in
 * the item's content string.
 */
public abstract class CollectionContent implements Serializable {

    /**
     * Takes the fields from the content JSON; an empty content, or one that is not such JSON (a
     * kept blog's content is its blog id), leaves them as they are.
     */
    public void parseContentString(String content) {
        try {
            GsonFill.fill(GsonFactory.createGsonBuilder(), content, this);
        } catch (com.google.gson.JsonParseException notFields) {
            // nothing to take
        }
    }

    public String toContentString() {
        return GsonFactory.getGson().toJson(this);
    }

    /** The text the item is found by in a search. */
    public abstract String getKeyword();
}
