/*
 * A lazily created single helper for the database weex_dev.db. Its history table keeps one row per
 * address, with an integer last-used date.
 */
package bingo.weex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.db.BaseSQLiteOpenHelper;

public class WeexDevSQLiteOpenHelper extends BaseSQLiteOpenHelper{

    protected static WeexDevSQLiteOpenHelper instance;
    public static WeexDevSQLiteOpenHelper getInstance(){
        if(instance==null)
            instance = new WeexDevSQLiteOpenHelper(CMBaseApplication.Instance, "weex_dev.db");
        return instance;
    }

    private WeexDevSQLiteOpenHelper(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on address allows only one row per address, and "if not exists" makes
        // running the creation again harmless.
        String sql = "create table if not exists history(address text primary key,lastUsedDate integer)";
        db.execSQL(sql);
    }
}
