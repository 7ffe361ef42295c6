/*
 * Gives Weex scripts access to SQLite databases identified by a path string. open creates and
 * caches a helper, later calls look it up in databases_, and close releases it. Every other call
 * needs the path to be open first; otherwise it reports "database not open: <path>" to the error
 * callback. Reads go through rawQuery, which turns each row into a column-name map. Writes use
 * execSQL, transaction, or the ContentValues-based insert, update and delete. Success callbacks
 * are invoked without a null check, so they are required, while error callbacks are optional.
 */
package com.quaviro.weex.module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteModule extends WXModule {
    static final String TAG = "SQLiteModule";
    /**
     * Keyed by the exact path string, so two spellings of the same file get separate helpers.
     */
    private Map<String, SQLiteHelper> databases_ = new HashMap<String, SQLiteHelper>();
    /**
     * Opening a path that is already open succeeds at once. Otherwise the helper opens or creates
     * the file at version 1; a name without a slash is placed in the app's database directory by
     * SQLiteOpenHelper. A SQLiteException invokes error with null and caches nothing.
     */
    @JSMethod(uiThread = false)
    public void open(String path, JSCallback success, @Nullable JSCallback error) {

        Log.d(TAG, "path: " + path);

        if(databases_.containsKey(path))
        {
            success.invoke(null);
            return;
        }

        SQLiteHelper sqlite = new SQLiteHelper(mWXSDKInstance.getContext(), path);
        SQLiteDatabase db;
        try {
            db = sqlite.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            db = null;
        }
        if(db != null)
        {
            databases_.put(path, sqlite);
            success.invoke(null);
        }
        else
        {
            if(error != null) error.invoke(null);
        }
    }

    /**
     * Closes the helper's database and forgets the path, so a later open builds a new helper.
     */
    @JSMethod(uiThread = false)
    public void close(String path, JSCallback success, @Nullable JSCallback error) {
        if(!databases_.containsKey(path))
        {
            if(error != null) error.invoke("database not open: " + path);
            return;
        }
        SQLiteHelper sqlite = databases_.get(path);
        sqlite.close();
        databases_.remove(path);

        success.invoke(null);
    }

    /**
     * With version 1 and empty onCreate and onUpgrade, the schema is whatever scripts create
     * through execSQL or transaction.
     */
    private class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context, String path) {
            super(context, path, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }
    }

    /**
     * Reads the cursor's current row into a map by column type: INTEGER as Long, FLOAT as Double,
     * TEXT as String, BLOB as byte[] and NULL as null. Duplicate column names, such as two tables'
     * id in a join, keep only the last value.
     */
    private Map<String, Object> getRowItem(Cursor cursor)
    {
        Map<String, Object> item = new HashMap<String, Object>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String fieldName = cursor.getColumnName(i);
            int fieldType = cursor.getType(i);
            switch (fieldType)
            {
                case Cursor.FIELD_TYPE_BLOB:
                    item.put(fieldName, cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    item.put(fieldName, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    item.put(fieldName, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    item.put(fieldName, cursor.getString(i));
                    break;
                default:
                    item.put(fieldName, null);
            }
        }

        return item;
    }
    /**
     * Runs sql with no bind arguments and sends the rows to success. A result with no rows passes
     * null, not an empty list. Any exception goes to error as its toString, success is then
     * skipped, and the cursor is closed in every case.
     */
    private void rawQuery(SQLiteDatabase db, String sql, JSCallback success, @Nullable JSCallback error)
    {
        Cursor cursor = null;
        List<Map<String, Object>> dataList = null;
        try {
            cursor = db.rawQuery(sql, null);

            // moveToFirst is false when there are no rows, which leaves dataList null.
            if(cursor.moveToFirst())
            {
                dataList = new ArrayList<Map<String, Object>>();
                int row = cursor.getCount();
                for (int i = 0; i < row; i++)
                {
                    Map<String, Object> item = getRowItem(cursor);
                    if(item != null) dataList.add(item);
                    cursor.moveToNext();
                }
            }

        }
        catch (SQLiteException e)
        {
            if(error != null) error.invoke(e.toString());
            return;
        }
        catch (Exception e)
        {
            if(error != null) error.invoke(e.toString());
            return;
        }
        finally
        {
            if(cursor != null) cursor.close();
        }

        success.invoke(dataList);
    }


    /**
     * For statements that return rows; the result goes through rawQuery.
     */
    @JSMethod(uiThread = false)
    public void execQuery(String path, String sql, JSCallback success, @Nullable JSCallback errer) {
        if(!databases_.containsKey(path))
        {
            if(errer != null) errer.invoke("database not open: " + path);
            return;
        }
        SQLiteDatabase db = databases_.get(path).getReadableDatabase();
        rawQuery(db, sql, success, errer);
    }

    /**
     * For statements that return no rows. Only SQLiteException is caught; other runtime exceptions
     * propagate to the caller.
     */
    @JSMethod(uiThread = false)
    public void execSQL(String path, String sql, JSCallback success, @Nullable JSCallback error) {
        if(!databases_.containsKey(path))
        {
            if(error != null) error.invoke("database not open: " + path);
            return;
        }
        SQLiteDatabase db = databases_.get(path).getWritableDatabase();

        try {
            db.execSQL(sql);
        }
        catch (SQLiteException e)
        {
            if(error != null) error.invoke(e.toString());
            return;
        }

        success.invoke(null);
    }


    /**
     * Runs every statement in one transaction. The first SQLiteException stops the loop, and
     * endTransaction then rolls back because setTransactionSuccessful was never reached. success
     * fires inside the try, before endTransaction commits. An empty list commits nothing and
     * succeeds.
     */
    @JSMethod(uiThread = false)
    public void transaction(String path, List<String> sqls, JSCallback success, @Nullable JSCallback error) {
        if(!databases_.containsKey(path))
        {
            if(error != null) error.invoke("database not open: " + path);
            return;
        }
        SQLiteDatabase db = databases_.get(path).getWritableDatabase();
        db.beginTransaction();
        try {
            for (String sql: sqls) {
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
            success.invoke(null);
        }
        catch (SQLiteException e)
        {
            if(error != null) error.invoke(e.toString());
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Every non-null value is stored as its toString text, so 42 becomes "42" and true becomes
     * "true". SQLite column affinity then decides the stored type.
     */
    private ContentValues toContentValue(Map<String, Object> values)
    {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, Object> value : values.entrySet())
        {
            if(value.getValue() == null) contentValues.putNull(value.getKey());
            else contentValues.put(value.getKey(), value.getValue().toString());
        }

        return contentValues;
    }

    /**
     * Joins the columns with commas into SELECT <columns> FROM <table>, adding WHERE <where> when
     * where is non-empty. For example, [id, name], "users" and "age > 3" give SELECT id,name FROM
     * users WHERE age > 3. An empty column list yields invalid SQL, and the resulting
     * SQLiteException reaches error through rawQuery.
     */
    @JSMethod(uiThread = false)
    public void query(String path, String table, ArrayList<String> columns, String where, JSCallback success, @Nullable JSCallback error) {
        if(!databases_.containsKey(path))
        {
            if(error != null) error.invoke("database not open: " + path);
            return;
        }
        SQLiteDatabase db = databases_.get(path).getReadableDatabase();

        String columnSQL = "";

        for (int i = 0; i < columns.size(); i++)
        {
            columnSQL += columns.get(i);
            if(i + 1 < columns.size()) columnSQL += ",";
        }

        String sql = "SELECT " + columnSQL + " FROM " + table;

        if(where != null && !where.isEmpty())
        {
            sql += " WHERE " + where;
        }

        rawQuery(db, sql, success, error);
    }

    /**
     * The keys of values are column names, and success receives the new row ID.
     * SQLiteDatabase.insert returns -1 on failure instead of throwing, so -1 reaches success.
     */
    @JSMethod(uiThread = false)
    public void insert(String path, String table, Map<String, Object> values, JSCallback success, @Nullable JSCallback error) {
        if(!databases_.containsKey(path))
        {
            if(error != null) error.invoke("database not open: " + path);
            return;
        }
        SQLiteDatabase db = databases_.get(path).getWritableDatabase();
        long id;
        try {
            ContentValues contentValues = toContentValue(values);
            id = db.insert(table, null, contentValues);

        }
        catch (SQLiteException e)
        {
            if(error != null) error.invoke(e.toString());
            return;
        }

        success.invoke(id);
    }

    /**
     * where is passed without arguments, so it must be complete SQL, and a null where updates
     * every row. success receives the number of changed rows.
     */
    @JSMethod(uiThread = false)
    public void update(String path, String table, Map<String, Object> values, String where, JSCallback success, @Nullable JSCallback error) {
        if(!databases_.containsKey(path))
        {
            if(error != null) error.invoke("database not open: " + path);
            return;
        }
        SQLiteDatabase db = databases_.get(path).getWritableDatabase();

        try {
            ContentValues contentValues = toContentValue(values);
            int count = db.update(table, contentValues, where, null);

            success.invoke(count);

        }
        catch (SQLiteException e)
        {
            if(error != null) error.invoke(e.toString());
        }
    }

    /**
     * Follows the same where rule as update, so a null where deletes every row. success receives
     * the number of deleted rows.
     */
    @JSMethod(uiThread = false)
    public void delete(String path, String table, String where, JSCallback success, @Nullable JSCallback error) {
        if(!databases_.containsKey(path))
        {
            if(error != null) error.invoke("database not open: " + path);
            return;
        }
        SQLiteDatabase db = databases_.get(path).getWritableDatabase();

        try {
            int count = db.delete(table, where, null);

            success.invoke(count);

        }
        catch (SQLiteException e)
        {
            if(error != null) error.invoke(e.toString());
        }
    }

}
