/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.JSONArrayConverter;
import com.raizlabs.android.dbflow.converter.JSONObjectConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.ReflectiveModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One open database with its model adapters. A model's adapter is its generated &lt;Model&gt;_Adapter
 * when the class exists, otherwise a ReflectiveModelAdapter; its table is created (IF NOT EXISTS)
 * the first time the adapter is asked for.
 */
public class DatabaseHolder {
    protected final DatabaseWrapper database;
    private final Map<Class<?>, TypeConverter> typeConverters = new HashMap<>();
    private final Map<Class<?>, ModelAdapter<?>> adapters = new HashMap<>();
    private final List<Class<?>> models = new ArrayList<>();

    public DatabaseHolder(DatabaseWrapper database) {
        this.database = database;
        typeConverters.put(Date.class, new DateConverter());
        typeConverters.put(JSONArray.class, new JSONArrayConverter());
        typeConverters.put(JSONObject.class, new JSONObjectConverter());
    }

    public DatabaseWrapper getDatabase() {
        return database;
    }

    public TypeConverter getTypeConverterForClass(Class<?> type) {
        return typeConverters.get(type);
    }

    /** Names a model this database holds (its table is created in onCreate/onOpen/onUpgrade). */
    protected void addModel(Class<?> model) {
        models.add(model);
    }

    boolean declares(Class<?> model) {
        return models.contains(model);
    }

    /** Whether models no holder names are kept here. */
    protected boolean takesUndeclaredModels() {
        return true;
    }

    /**
     * The table is created outside this holder's lock: a thread in a transaction holds the connection and may
     * ask for an adapter, while the thread that would hold the lock waits for that connection.
     */
    @SuppressWarnings("unchecked")
    public <T> ModelAdapter<T> getModelAdapter(Class<T> model) {
        synchronized (this) {
            ModelAdapter<T> adapter = (ModelAdapter<T>) adapters.get(model);
            if (adapter != null)
                return adapter;
        }
        ModelAdapter<T> adapter = createAdapter(model);
        database.execSQL(adapter.getCreationQuery());
        for (String sql : adapter.getIndexQueries()) database.execSQL(sql);
        synchronized (this) {
            ModelAdapter<T> first = (ModelAdapter<T>) adapters.get(model);
            if (first != null)
                return first;
            adapters.put(model, adapter);
        }
        return adapter;
    }

    @SuppressWarnings("unchecked")
    private <T> ModelAdapter<T> createAdapter(Class<T> model) {
        try {
            Class<?> generated = Class.forName(model.getName() + "_Adapter", true, model.getClassLoader());
            return (ModelAdapter<T>) generated.getConstructor(DatabaseHolder.class).newInstance(this);
        } catch (ClassNotFoundException e) {
            return new ReflectiveModelAdapter<T>(model, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void createTables() {
        for (Class<?> model : models) getModelAdapter(model);
    }

    public void onCreate() {
        createTables();
    }

    public void onOpen() {
        createTables();
    }

    public void onUpgrade(int oldVersion, int newVersion) {
        createTables();
    }
}
