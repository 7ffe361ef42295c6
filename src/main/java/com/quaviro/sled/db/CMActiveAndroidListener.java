package com.quaviro.sled.db;

import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;

/**
 * The callbacks ActiveAndroid.initialize makes while it opens a user's database. ActiveAndroid
 * creates each model's table itself the first time the model is used, so the defaults do nothing;
 * callers override them to set up DBFlow on the same database and to migrate.
 */
public class CMActiveAndroidListener {

    public void onCreate(SQLiteDatabaseCompat db) {
    }

    public void onOpen(SQLiteDatabaseCompat db) {
    }

    public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
    }
}
