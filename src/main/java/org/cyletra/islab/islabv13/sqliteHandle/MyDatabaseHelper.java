/*
 * Opens the key library's SQLite file and creates its four tables. initDatabase keeps one
 * process-wide helper in dbHelper, which other code reads after that call; before the call,
 * dbHelper is null. Every CREATE statement uses IF NOT EXISTS, so running them again never drops
 * or alters existing data.
 */
package org.cyletra.islab.islabv13.sqliteHandle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the key library's database: the device's signed pre-keys, other users' keys, group keys,
 * and a test table.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Names of the four tables, in the order onCreate creates them.
     */
    public static final String[] DB_TABLE_ARRAY = {"signedPreKey", "signedPreKeyInfo", "groupInfo", "test"};
    public static final String DB_NAME = "ISLab.db";
    public static final int DB_VERSION = 1;

    /**
     * Set by initDatabase; it stays null until initDatabase has run.
     */
    public static MyDatabaseHelper dbHelper;

    private static final String CREATE_SIGNED_PRE_KEY = "CREATE TABLE IF NOT EXISTS signedPreKey ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, indexId INTEGER, signedPrePubKey BLOB, signedPrePriKey BLOB, "
            + "signature BLOB, fingerPrint BLOB, expireTime INTEGER, createTime INTEGER)";
    private static final String CREATE_SIGNED_PRE_KEY_INFO = "CREATE TABLE IF NOT EXISTS signedPreKeyInfo ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, identityPubKey BLOB, signedPreKey BLOB, fingerprint BLOB, "
            + "signature BLOB, signedPreKeyCreateTime INTEGER, signedPreKeyExpireTime INTEGER)";
    private static final String CREATE_GROUP_INFO = "CREATE TABLE IF NOT EXISTS groupInfo ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, groupId TEXT, groupLevel TEXT, groupKey BLOB, status TEXT, "
            + "expireTime INTEGER, createTime INTEGER, groupKeyFingerprint BLOB)";
    private static final String CREATE_TEST = "CREATE TABLE IF NOT EXISTS test ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, groupId TEXT, groupLevel TEXT, groupKey BLOB, status TEXT, "
            + "expireTime INTEGER, createTime INTEGER, groupKeyFingerprint BLOB, userId TEXT, fingerprint BLOB, "
            + "identityPubKey BLOB, signedPreKey BLOB)";

    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** Makes the shared helper once. */
    public static synchronized void initDatabase(Context context) {
        // synchronized together with the null check makes two concurrent first calls share one
        // helper. The application context is kept, when there is one, so the helper does not hold
        // on to an activity.
        if (dbHelper == null) {
            dbHelper = new MyDatabaseHelper(context.getApplicationContext() == null ? context : context.getApplicationContext(),
                    DB_NAME, null, DB_VERSION);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SIGNED_PRE_KEY);
        db.execSQL(CREATE_SIGNED_PRE_KEY_INFO);
        db.execSQL(CREATE_GROUP_INFO);
        db.execSQL(CREATE_TEST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only re-runs the CREATE statements: existing tables keep their rows and
        // columns, and only missing tables are added.
        onCreate(db);
    }
}
