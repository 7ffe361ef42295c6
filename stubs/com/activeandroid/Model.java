/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a model's table. save() inserts a new row, or updates the row with this model's id (mId);
 * a model without an id whose class marks @Key columns updates the row with the same key values.
 * Saving and deleting notify ContentProvider.createUri(type, id).
 */
public abstract class Model {
    /** The row id (the table's INTEGER PRIMARY KEY), null until the model is saved. */
    protected transient Long mId;

    public Long getMId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /** Sets the row id (null makes save() add a new row). */
    public void setMId(Long id) {
        mId = id;
    }

    /** Tells the observers of the model's table that it changed. */
    public static void notifyChange(Class<? extends Model> type) {
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(type, null), null);
    }

    public Long save() {
        saveRow(Cache.getTableInfo(getClass()));
        notifyChange();
        return mId;
    }

    private Long saveRow(TableInfo info) {
        SQLiteDatabaseCompat db = Cache.openDatabase();
        ContentValues values = info.toValues(this);
        if (mId == null) {
            List<String> args = new ArrayList<>();
            String where = info.keyClause(this, args);
            if (where != null) {
                Cursor c = db.rawQuery("SELECT " + info.getIdName() + " FROM " + info.getTableName() + " WHERE "
                        + where + " LIMIT 1", args.toArray(new String[0]));
                try {
                    if (c.moveToFirst()) mId = c.getLong(0);
                } finally {
                    c.close();
                }
            }
        }
        if (mId == null) {
            long id = db.insert(info.getTableName(), null, values);
            mId = id < 0 ? null : id;
        } else if (db.update(info.getTableName(), values, info.getIdName() + "=?", new String[]{mId.toString()}) == 0) {
            // the row was deleted meanwhile (e.g. EmailServerConfig.saveConfig deletes all, then saves): put it back
            values.put(info.getIdName(), mId);
            db.insert(info.getTableName(), null, values);
        }
        return mId;
    }

    /** Saves; notify false leaves the observers of the table untold. */
    public Long save(boolean notify) {
        if (notify)
            return save();
        TableInfo info = Cache.getTableInfo(getClass());
        Long before = mId;
        Long id = saveRow(info);
        return id != null ? id : before;
    }

    /** The model's columns (and its row id under the id column's name) as JSON. */
    public JSONObject toJsonObject() {
        TableInfo info = Cache.getTableInfo(getClass());
        JSONObject json = info.toJson(this);
        try {
            if (mId != null)
                json.put(info.getIdName(), mId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Tells the observers of a DBFlow model's table that it changed. */
    public static void notifyDChange(Class<?> type) {
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createDUri(type, null), null);
    }

    public void delete() {
        if (mId == null) return;
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), info.getIdName() + "=?", new String[]{mId.toString()});
        notifyChange();
    }

    private void notifyChange() {
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(getClass(), mId), null);
    }

    /** The row with the given id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new com.activeandroid.query.Select().from(type).where(Cache.getTableInfo(type).getIdName() + "=?", id)
                .executeSingle();
    }
}
