/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.converter;

import org.json.JSONArray;
import org.json.JSONException;

/** Stores a JSONArray as its text; text that does not parse reads back as null. */
public class JSONArrayConverter extends TypeConverter<String, JSONArray> {
    @Override
    public String getDBValue(JSONArray model) {
        return model == null ? null : model.toString();
    }

    @Override
    public JSONArray getModelValue(String data) {
        if (data == null) return null;
        try {
            return new JSONArray(data);
        } catch (JSONException e) {
            return null;
        }
    }
}
