/*
 * Holds the process-wide writable database for ISLab.db, version 1. initDatabase must run first:
 * it initialises MyDatabaseHelper and creates the singleton, and until then getWriteAbleHelper
 * throws IllegalStateException. getWritableDatabase and closeDatabase reference-count one shared
 * connection, and dropAllData empties every table listed in MyDatabaseHelper.DB_TABLE_ARRAY.
 */
package org.cyletra.islab.islabv13.sqliteHandle;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class SqlLiteWriteAbleDataBaseHelper{

    private static SqlLiteWriteAbleDataBaseHelper writeAbleHelper;
    private SQLiteOpenHelper openHelper;
    private SQLiteDatabase mDatabase;
    private Context mContext;
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static final String TAG = SqlLiteWriteAbleDataBaseHelper.class.getSimpleName();

    private SqlLiteWriteAbleDataBaseHelper(Context pContext, String name, SQLiteDatabase.CursorFactory factory, int version) {
        openHelper=new MyDatabaseHelper(pContext,name,factory,version);
        this.mContext = pContext;
    }

    public static synchronized SqlLiteWriteAbleDataBaseHelper getWriteAbleHelper(){
        if (writeAbleHelper == null) {
            throw new IllegalStateException(SqlLiteWriteAbleDataBaseHelper.class.getSimpleName() +
                    " is not initialized, call initDatabase(..) method first.");
        }
        return writeAbleHelper;
    }

    public static void initDatabase(Context context) {
        MyDatabaseHelper.initDatabase(context);
        // A second call keeps the existing helper, so a later context passed here has no effect on
        // it.
        if (writeAbleHelper == null) {
            writeAbleHelper = new SqlLiteWriteAbleDataBaseHelper(context, "ISLab.db", null, 1);
        }
    }

    /**
     * 获取数据库
     * @return 可写的数据库
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The first call moves the count from 0 to 1 and opens the database, and a second user
        // gets the same object at 2. Each call needs a matching closeDatabase before the count can
        // reach zero again.
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = writeAbleHelper.openHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDatabase() {
        // Closes only when the last holder releases it; the next getWritableDatabase call then
        // opens a fresh connection.
        if(mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
    }

    /**
     * 删除所有的数据库表数据
     * @param db SQLiteDatabase对象
     */
    public synchronized void dropAllData(SQLiteDatabase db) {
        // All deletes run in one transaction. An SQLException stops the loop and is printed, and
        // because setTransactionSuccessful was not reached, endTransaction rolls back every delete
        // made so far.
        db.beginTransaction();
        try {
            for (String tab : MyDatabaseHelper.DB_TABLE_ARRAY) {
                db.execSQL("DELETE FROM " + tab);
                Log.i(TAG, "delete from " + tab + ", 执行成功");
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
