/*
 * A category of the public network disk, together with a nested Permissions holder. getModels
 * turns a server response into a list, unwrapping a "data" or "list" member when the top level is
 * an object. The rest of the class is plain accessors.
 */
package com.quaviro.sled.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A class (category) of the public network disk, with the user's permissions on it.
 */
public class PublicListClassModel implements Serializable {
    protected String id;

    protected String name;

    protected Permissions permissions;


    /** What the user may do in the class. */
    public static class Permissions implements Serializable {
        protected boolean editable;
        protected boolean uploadable;
        protected boolean deletable;

        public boolean isEditable() {
            return editable;
        }

        public boolean isUploadable() {
            return uploadable;
        }

        public boolean isDeletable() {
            return deletable;
        }
    }

    /** The classes of a server answer: a JSON array, or an object holding it under "data"/"list". */
    public static List<PublicListClassModel> getModels(String responseText) {
        // Malformed text makes the parser throw a JsonSyntaxException, and this method does not
        // catch it.
        JsonElement e = JsonParser.parseString(responseText);
        // "data" is chosen over "list" when both exist. An object with neither key is left as it
        // is and yields an empty list below.
        if (e.isJsonObject()) {
            if (e.getAsJsonObject().has("data"))
                e = e.getAsJsonObject().get("data");
            else if (e.getAsJsonObject().has("list"))
                e = e.getAsJsonObject().get("list");
        }
        // Only a JSON array is deserialized. Any other shape, for example {"data":{}} or a bare
        // string, gives null at this point.
        List<PublicListClassModel> list = e.isJsonArray()
                ? GsonFactory.getGson().<List<PublicListClassModel>>fromJson(e, new TypeToken<List<PublicListClassModel>>() {}.getType())
                : null;
        // A null result becomes a new empty list, so callers never receive null.
        return list == null ? new ArrayList<PublicListClassModel>() : list;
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

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

}
