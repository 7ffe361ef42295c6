/*
 * Mixed message content kept as a JSON array of parts, each with its own msg_type. Parsing
 * replaces the array and serialising writes it back unchanged. The brief joins the text of type-1
 * parts with an image label for each type-2 part.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MixMessageContent extends MessageContent
{
    protected JsonArray contentJson;

    public MixMessageContent()
    {
    }

    public MixMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    public JsonArray getContentJson()
    {
        return contentJson;
    }

    @Override
    public String getBrief()
    {
        StringBuilder sb = new StringBuilder();
        // Example: parts [{msg_type 1, content "hi"}, {msg_type 2}] give "hi[<image label>]".
        // Parts of any other type add nothing.
        for(JsonElement jsonElement : contentJson) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            int msgType = jsonObject.get("msg_type").getAsInt();
            switch (msgType) {
                case 1:
                    String content = jsonObject.get("content").getAsString();
                    sb.append(content);
                    break;
                case 2:
                    sb.append("[" + UITools.getLocaleTextResource(R.string.image) + "]");
                    break;
            }
        }

        return sb.toString();
    }

    @Override
    public void parseContentString(String content)
    {
        // The content must be a JSON array; any other JSON value makes getAsJsonArray throw.
        contentJson = new JsonParser().parse(content).getAsJsonArray();
    }

    @Override
    public String toContentString()
    {
        return contentJson.toString();
    }
}
