/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.structure.database;

import android.content.ContentValues;
import android.database.Cursor;

/** The open database the queries run on (the project's SQLiteDatabaseCompat implements it). */
public interface DatabaseWrapper {
    void execSQL(String sql);
    void execSQL(String sql, Object[] bindArgs);
    Cursor rawQuery(String sql, String[] selectionArgs);

    /** A query with its ? bound to args by type. */
    Cursor rawQueryArgs(String sql, Object[] args);
    long insert(String table, String nullColumnHack, ContentValues values);
    int update(String table, ContentValues values, String whereClause, String[] whereArgs);
    int delete(String table, String whereClause, String[] whereArgs);
    void beginTransaction();
    void setTransactionSuccessful();
    void endTransaction();
}
