package com.quaviro.sled.db.compat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database (plain SQLite here, see SQLiteDatabaseCompat: the password is ignored) and
 * calls onCreate/onUpgrade/onOpen with it. The database is opened when the helper is made, so a
 * subclass's callbacks have run when the constructor returns.
 */
public class SQLiteOpenHelperCompat {

    private final SQLiteOpenHelper helper;
    private SQLiteDatabaseCompat database;

    /** A database named name in the app's database directory. */
    public SQLiteOpenHelperCompat(Context context, int type, String name, int version, String password) {
        this(context, name, version);
    }

    /** A database at name (a file name, or an absolute path). */
    public SQLiteOpenHelperCompat(Context context, String name, int version) {
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                SQLiteOpenHelperCompat.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelperCompat.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // A database of a newer version is kept; the callbacks add what is missing.
                SQLiteOpenHelperCompat.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                SQLiteOpenHelperCompat.this.onOpen(wrap(db));
            }
        };
        getWritableDatabase();
    }

    private synchronized SQLiteDatabaseCompat wrap(SQLiteDatabase db) {
        if (database == null || database.getSQLiteDatabase() != db)
            database = new SQLiteDatabaseCompat(db);
        return database;
    }

    public void onCreate(SQLiteDatabaseCompat db) {
    }

    public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
    }

    public void onOpen(SQLiteDatabaseCompat db) {
    }

    public SQLiteDatabaseCompat getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    public SQLiteDatabaseCompat getReadableDatabase() {
        return wrap(helper.getReadableDatabase());
    }

    public void close() {
        helper.close();
    }
}
