/*
 * Provides one shared helper for the bt_dev.db database, whose history table keeps each address
 * once, as its primary key, with the time it was last used.
 */
package bingo.touch.link.dev;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.db.BaseSQLiteOpenHelper;

public class BTDevSQLiteOpenHelper extends BaseSQLiteOpenHelper {
    protected static BTDevSQLiteOpenHelper instance;

    /**
     * The first call creates the helper from the application-wide context, and every later call
     * returns that same helper.
     */
    public static BTDevSQLiteOpenHelper getInstance(){
        if(instance == null) {
            instance = new BTDevSQLiteOpenHelper(CMBaseApplication.Instance, "bt_dev.db");
        }
        return instance;
    }

    private BTDevSQLiteOpenHelper(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" makes this statement a no-op when the history table is already there.
        String sql = "create table if not exists history(" +
                "address text primary key," +
                "lastUsedDate integer" + //最后使用时间
                ")";
        db.execSQL(sql);
    }
}
