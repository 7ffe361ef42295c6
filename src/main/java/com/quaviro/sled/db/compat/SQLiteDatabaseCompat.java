package com.quaviro.sled.db.compat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * An open database of the app. In the original this is a password-protected (encrypted) SQLite;
 * here it is Android's plain SQLite: the password (DBPWD) is accepted and ignored, the files are
 * not encrypted. Both ORMs (ActiveAndroid and DBFlow) run their queries on it.
 */
public class SQLiteDatabaseCompat implements DatabaseWrapper {

    /** The database type the app opens its databases with. */
    public static final int DEFAULT_TYPE = 0;

    /** The database password of the original; unused by plain SQLite. */
    public static final String DBPWD = "";

    private final SQLiteDatabase db;

    public SQLiteDatabaseCompat(SQLiteDatabase db) {
        this.db = db;
    }

    /** The file name of a user's database of the given type. */
    public static String getDbNameByType(String userId, int type) {
        return type == DEFAULT_TYPE ? userId + ".db" : userId + "-" + type + ".db";
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    @Override
    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * A query whose ? are bound to args by type (null, integer numbers and booleans as INTEGER,
     * other numbers as REAL, byte[] as BLOB, the rest as text).
     */
    @Override
    public Cursor rawQueryArgs(String sql, final Object[] args) {
        return db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        Object a = args[i];
                        int index = i + 1;
                        if (a == null)
                            query.bindNull(index);
                        else if (a instanceof Boolean)
                            query.bindLong(index, ((Boolean) a) ? 1 : 0);
                        else if (a instanceof Double || a instanceof Float)
                            query.bindDouble(index, ((Number) a).doubleValue());
                        else if (a instanceof Number)
                            query.bindLong(index, ((Number) a).longValue());
                        else if (a instanceof byte[])
                            query.bindBlob(index, (byte[]) a);
                        else
                            query.bindString(index, a.toString());
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    /** A transaction on this database run step by step by the caller. */
    public TransactionTask createTransactionTask() {
        return new TransactionTask(this);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public String getPath() {
        return db.getPath();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        if (db.isOpen())
            db.close();
    }
}
