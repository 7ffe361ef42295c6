/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/** A model's column values kept in a JSONObject. */
public class JSONModel<T> {
    private final Class<T> table;
    private final JSONObject data = new JSONObject();

    public JSONModel(Class<T> table) {
        this.table = table;
    }

    public ModelAdapter<T> getModelAdapter() {
        return FlowManager.getModelAdapter(table);
    }

    public void put(String key, Object value) {
        try {
            data.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object getData() {
        return data;
    }
}
