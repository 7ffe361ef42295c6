/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.converter;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores a JSONObject as its text; text that does not parse reads back as null. */
public class JSONObjectConverter extends TypeConverter<String, JSONObject> {
    @Override
    public String getDBValue(JSONObject model) {
        return model == null ? null : model.toString();
    }

    @Override
    public JSONObject getModelValue(String data) {
        if (data == null) return null;
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }
}
