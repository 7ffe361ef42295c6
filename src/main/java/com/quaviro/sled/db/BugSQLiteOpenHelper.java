/*
 * Keeps crash reports in their own SQLite file through one lazily created helper. The static
 * insert reaches the database through getInstance, so callers never hold a helper, and onCreate
 * makes the table on first open.
 */
package com.quaviro.sled.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quaviro.sled.CMBaseApplication;

import java.util.Date;

/**
 * The crash reports kept until they are sent (bug.db, table bug: id, message, project, tag,
 * createdDate in milliseconds, createdBy).
 */
public class BugSQLiteOpenHelper extends BaseSQLiteOpenHelper {

    protected static BugSQLiteOpenHelper instance;

    public static synchronized BugSQLiteOpenHelper getInstance() {
        if (instance == null)
            instance = new BugSQLiteOpenHelper(CMBaseApplication.Instance, "bug.db");
        return instance;
    }

    private BugSQLiteOpenHelper(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" matters because the base onUpgrade runs onCreate again on an existing
        // database, which would otherwise fail.
        db.execSQL("create table if not exists bug(id integer primary key autoincrement, message text,"
                + " project text, tag text, createdDate integer, createdBy text)");
    }

    /** Keeps one crash report. */
    public static long insert(String message, String project, String tag, Date createdDate, String createdBy) {
        ContentValues cv = new ContentValues();
        cv.put("message", message);
        cv.put("project", project);
        cv.put("tag", tag);
        // Stored as epoch milliseconds; a null date becomes SQL NULL.
        cv.put("createdDate", createdDate == null ? null : createdDate.getTime());
        cv.put("createdBy", createdBy);
        // Returns the new row id, or -1 if the insert fails.
        return getInstance().getWritableDatabase().insert("bug", null, cv);
    }
}
