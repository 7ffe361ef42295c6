/*
 * Reads the items of a complex message out of its JSON. getListFromMsg walks the contents array,
 * and fromJson turns each object into an item, using text and number to read keys leniently.
 * getFromMsg takes the first item. convertToMessageContentItemModel copies every field but
 * displayType into a MessageContentItemModel.
 */
package com.quaviro.sled.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.model.message.MessageContent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of a complex message's "contents" (display_type, action_type, action_param, content, img).
 */
public class ComplexMessageContentItemModel implements Serializable {
    protected int displayType;

    protected int actionType;

    protected String actionParam;

    protected String title;

    protected String content;

    protected String img;


    /** The items of a complex message (none when it is not one). */
    public static List<ComplexMessageContentItemModel> getListFromMsg(DMessageModel msg) {
        List<ComplexMessageContentItemModel> list = new ArrayList<>();
        MessageContent content = msg.getMessageContent();
        // Any other content type, including null content, gives an empty list rather than an
        // error.
        if (!(content instanceof ComplexMessageContent))
            return list;
        JsonObject json = ((ComplexMessageContent) content).getContentJson();
        // A missing json, a missing contents key or a contents value that is not an array all give
        // the empty list, so callers never receive null.
        if (json == null || !json.has("contents") || !json.get("contents").isJsonArray())
            return list;
        JsonArray contents = json.getAsJsonArray("contents");
        for (JsonElement e : contents) {
            // Non-object elements are skipped, so an array like [1, {...}] yields one item.
            if (e.isJsonObject())
                list.add(fromJson(e.getAsJsonObject()));
        }
        return list;
    }

    /** The first item of a complex message, or null. */
    public static ComplexMessageContentItemModel getFromMsg(DMessageModel msg) {
        List<ComplexMessageContentItemModel> list = getListFromMsg(msg);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull())
            return null;
        JsonElement e = o.get(key);
        // Strings and numbers come back as text, for example 5 as "5"; objects and arrays come
        // back as their JSON text.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int number(JsonObject o, String key) {
        try {
            // Missing, null or non-numeric values read as 0. For example, "abc" makes getAsInt
            // throw and the catch returns 0, while "7" given as a string gives 7.
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    static ComplexMessageContentItemModel fromJson(JsonObject o) {
        ComplexMessageContentItemModel m = new ComplexMessageContentItemModel();
        m.displayType = number(o, "display_type");
        m.actionType = number(o, "action_type");
        m.actionParam = text(o, "action_param");
        m.title = text(o, "title");
        m.content = text(o, "content");
        m.img = text(o, "img");
        // When there is no title but content is an object, the title is taken from inside that
        // object, and content itself then holds the object's JSON text.
        if (m.title == null && o.has("content") && o.get("content").isJsonObject())
            m.title = text(o.getAsJsonObject("content"), "title");
        return m;
    }

    /** The item as the action invoker takes it. */
    public MessageContentItemModel convertToMessageContentItemModel() {
        // displayType is dropped; only the action, text and image fields are carried over.
        MessageContentItemModel m = new MessageContentItemModel();
        m.setActionType(actionType);
        m.setActionParam(actionParam);
        m.setTitle(title);
        m.setContent(content);
        m.setImg(img);
        return m;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionParam() {
        return actionParam;
    }

    public void setActionParam(String actionParam) {
        this.actionParam = actionParam;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

}
