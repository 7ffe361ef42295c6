/*
 * Keeps a complex app message as a parsed Gson JsonObject plus its integer display type, and
 * builds a one-line summary from it. Parsing never throws: text that is not a JSON object gives an
 * empty object, and a missing or bad type gives 0. getBrief tries an explicit brief first, then
 * the first item's title or content, then the stored message text.
 */
package com.quaviro.sled.model.message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaviro.sled.model.DMessageModel;

/**
 * A complex (app) message: its content is JSON with a "type" (how it is shown: 0 text, 1 html,
 * 5 rich text, 6 auto answer...) and a "contents" array of items.
 */
public class ComplexMessageContent extends MessageContent
{
    protected JsonObject contentJson;
    protected int type;

    public ComplexMessageContent() {}

    public ComplexMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        try {
            JsonElement e = JsonParser.parseString(content);
            // A top-level array or primitive also becomes an empty object, so the lookups below
            // always meet an object.
            contentJson = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception ex) {
            contentJson = new JsonObject();
        }
        try {
            // A non-numeric type such as "abc" makes getAsInt throw; the catch leaves 0.
            type = contentJson.has("type") ? contentJson.get("type").getAsInt() : 0;
        } catch (Exception ex) {
            type = 0;
        }
    }

    @Override
    public String toContentString()
    {
        return contentJson == null ? null : contentJson.toString();
    }

    /** The title (or text) of the first item, or the brief the message carries. */
    @Override
    public String getBrief()
    {
        JsonObject json = getContentJson();
        if (json.has("brief") && json.get("brief").isJsonPrimitive())
            return json.get("brief").getAsString();
        if (json.has("contents") && json.get("contents").isJsonArray() && json.getAsJsonArray("contents").size() > 0
                && json.getAsJsonArray("contents").get(0).isJsonObject()) {
            JsonObject first = json.getAsJsonArray("contents").get(0).getAsJsonObject();
            // title is tried before content. An object value counts only through its own title
            // key, e.g. {"content":{"title":"Hi"}} gives Hi.
            for (String key : new String[]{"title", "content"}) {
                if (!first.has(key))
                    continue;
                JsonElement e = first.get(key);
                if (e.isJsonPrimitive())
                    return e.getAsString();
                if (e.isJsonObject() && e.getAsJsonObject().has("title"))
                    return e.getAsJsonObject().get("title").getAsString();
            }
        }
        // When the JSON holds nothing usable, falls back to the model's raw stored content, or
        // null if there is no model.
        return msgEntity == null ? null : msgEntity.getContent();
    }

    public JsonObject getContentJson()
    {
        if (contentJson == null)
            contentJson = new JsonObject();
        return contentJson;
    }

    public int getType()
    {
        return type;
    }
}
