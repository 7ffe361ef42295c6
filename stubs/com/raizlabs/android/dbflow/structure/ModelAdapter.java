/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Maps a model class to its table: the generated adapters fill in the abstract members. */
public abstract class ModelAdapter<T> {

    public abstract Class<T> getModelClass();

    /** The table name as written into SQL (in backquotes). */
    public abstract String getTableName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    public abstract void bindToStatement(DatabaseStatement statement, T model);

    public abstract String getInsertStatementQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getCreationQuery();

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract ConditionGroup getPrimaryConditionClause(T model);

    public abstract T newInstance();

    public abstract BaseProperty getProperty(String name);

    /** CREATE INDEX statements run after the table is created. */
    public List<String> getIndexQueries() {
        return Collections.emptyList();
    }

    protected String rawTableName() {
        String name = getTableName();
        return name.startsWith("`") ? name.substring(1, name.length() - 1) : name;
    }

    protected DatabaseWrapper getDatabase() {
        return FlowManager.getDatabaseForTable(getModelClass());
    }

    public T loadFromCursor(Cursor cursor) {
        T model = newInstance();
        loadFromCursor(cursor, model);
        return model;
    }

    public boolean exists(T model) {
        return exists(model, getDatabase());
    }

    /** Updates the row with the model's key, or inserts it when there is none. */
    public boolean save(T model) {
        // This save and the insert, update and delete below send no model-change notifications,
        // unlike DBFlow's ModelAdapter, which routes them through its model saver and notifies
        // listeners.
        if (exists(model)) return update(model);
        return insert(model) >= 0;
    }

    public long insert(T model) {
        ContentValues values = new ContentValues();
        bindToInsertValues(values, model);
        // Unlike DBFlow's insert, which runs the compiled insert statement and writes the new row
        // id back into an auto-increment field, this base version binds ContentValues and leaves
        // the model's id as it was.
        return getDatabase().insert(rawTableName(), null, values);
    }

    public boolean update(T model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        List<Object> args = new ArrayList<>();
        String where = where(model, args);
        return getDatabase().update(rawTableName(), values, where, toStrings(args)) > 0;
    }

    public boolean delete(T model) {
        List<Object> args = new ArrayList<>();
        String where = where(model, args);
        return getDatabase().delete(rawTableName(), where, toStrings(args)) > 0;
    }

    /** Reads the model's row again into the model. */
    public void load(T model) {
        List<Object> args = new ArrayList<>();
        String where = where(model, args);
        Cursor c = getDatabase().rawQueryArgs("SELECT * FROM " + getTableName()
                + (where == null ? "" : " WHERE " + where) + " LIMIT 1", args.toArray());
        try {
            if (c.moveToFirst()) loadFromCursor(c, model);
        } finally {
            c.close();
        }
    }

    private String where(T model, List<Object> args) {
        StringBuilder sb = new StringBuilder();
        getPrimaryConditionClause(model).appendConditionToQuery(sb, args);
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String[] toStrings(List<Object> args) {
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(args.get(i));
        return out;
    }
}
