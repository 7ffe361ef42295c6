/*
 * Wraps a fixed SQL query in LIMIT and OFFSET and keeps the offset between calls, so repeated
 * load() calls walk the result from the start. Nothing marks the end; a call past the last row
 * returns an empty list.
 */
package com.quaviro.sled.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Pages through a plain SQL query: each load() gives the next rows as column-name maps. */
public class SqlitePager {
    protected final SQLiteDatabase db;
    protected final String sql;
    protected final String[] args;
    protected int pageSize = 20;
    protected int offset = 0;

    public SqlitePager(SQLiteDatabase db, String sql, String... args) {
        this.db = db;
        this.sql = sql;
        // Empty varargs become null, which rawQuery takes as no bound arguments.
        this.args = args == null || args.length == 0 ? null : args;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public synchronized List<HashMap<String, Object>> load() {
        List<HashMap<String, Object>> list = new ArrayList<>();
        // The subquery lets sql keep its own WHERE and ORDER BY; with pageSize 20 and offset 40
        // this reads rows 41 to 60.
        Cursor c = db.rawQuery("select * from (" + sql + ") limit " + pageSize + " offset " + offset, args);
        try {
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < names.length; i++) {
                    // Each cell is read by its stored type: integers as Long, reals as Double,
                    // blobs as byte[], null as null, anything else as String.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row.put(names[i], c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(names[i], c.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_BLOB: row.put(names[i], c.getBlob(i)); break;
                        case Cursor.FIELD_TYPE_NULL: row.put(names[i], null); break;
                        default: row.put(names[i], c.getString(i));
                    }
                }
                list.add(row);
            }
        } finally {
            c.close();
        }
        // The offset grows by the rows actually read, so a short page of 7 after offset 40 leaves
        // it at 47.
        offset += list.size();
        return list;
    }
}
