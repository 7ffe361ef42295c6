/*
 * Reference-counts a single readable SQLiteDatabase opened through a MyDatabaseHelper. The first
 * getReadableDatabase call opens it, later calls share it, and closeDatabase closes it only when
 * the count falls back to zero.
 */
package org.cyletra.islab.islabv13.sqliteHandle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class SqlLiteReadAbleDataBaseHelper{

    private static SqlLiteReadAbleDataBaseHelper readeAbleHelper;
    private SQLiteOpenHelper openHelper;
    private SQLiteDatabase mDatabase;
    private Context mContext;
    /**
     * Both methods are synchronized, so open-on-first and close-on-last cannot interleave. For
     * example, the count going 0→1 opens, 1→2 shares, 2→1 keeps the database open and 1→0 closes
     * it.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private SqlLiteReadAbleDataBaseHelper(Context pContext, String name, SQLiteDatabase.CursorFactory factory, int version) {
        openHelper=new MyDatabaseHelper(pContext,name,factory,version);
        this.mContext = pContext;
    }

    /**
     * 获取数据库
     * @return 可读的数据库
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = readeAbleHelper.openHelper.getReadableDatabase();
        }
        return mDatabase;
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDatabase() {
        if(mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
    }
}
