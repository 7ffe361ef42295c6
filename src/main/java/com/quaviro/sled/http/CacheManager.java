/*
 * Keeps HTTP responses in a local SQLite table, "cr" in database "CR", so a request can be
 * answered from disk. A row is matched by the url, type and data of a RequestContext. Each of
 * these is stored through toDbString, so null and empty values become the literal "dbNull". Each
 * row also has an expiry time in epoch milliseconds. Lookups by request skip expired rows, while a
 * lookup by primary key ignores the expiry. The database is opened on first use and shared through
 * the static cacheDb field.
 */
package com.quaviro.sled.http;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.db.BaseSQLiteOpenHelper;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.Util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存处理
 */
public class CacheManager {
    /**
     * Null until the first getCacheDb call; every method of this class reaches the database
     * through that getter.
     */
    public static SQLiteDatabase cacheDb;
    protected static final String tableName = "cr";

    public static SQLiteDatabase getCacheDb(){
        if(cacheDb == null){
            // onCreate uses "create table if not exists", so opening an existing database does not
            // recreate the table.
            cacheDb = new BaseSQLiteOpenHelper(BaseApplication.Instance, "CR") {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    String s = String.format("create table if not exists %s (url nvarchar(500),type nvarchar(10),headers nvarchar(500),data text,cacheExpire long,responseHeaders nvarchar(500),responseStatusCode int,responseText text,responseData blob,primaryKey text,extraKey text)",
                            tableName);
                    db.execSQL(s);
                }
            }.getWritableDatabase();
        }
        return cacheDb;
    }

    /**
     * Returns true when an unexpired row matches the url, type and data. Unlike getCache, it
     * ignores extraKey and primaryKey. Expiry is checked by comparing cacheExpire with the current
     * time in milliseconds.
     */
    public static boolean hasCache(RequestContext context) {
        Cursor cur = getCacheDb().query(tableName,
                new String[] {
                        "url"
                },
                "url=? and type=? and data=? and cacheExpire>?",
                new String[]{ context.getUrl(), toDbString(context.getType()), toDbString(context.getData()), String.valueOf(System.currentTimeMillis()) },
                null,
                null, null);
        boolean r = cur.moveToFirst();
        cur.close();
        return r;
    }

    public static void insertCache(RequestContext context, ResponseContext responseContext) throws IOException {
        // Deleting the matching url/type/data rows first means each insert leaves exactly one row
        // for that triple.
        getCacheDb().delete(tableName, "url=? and type=? and data=?",
                new String[]{context.getUrl(), toDbString(context.getType()), toDbString(context.getData())});

        // A request without its own expiry falls back to a fixed far-future date, so its row does
        // not expire in practice.
        Date cacheExpire = Util.def(context.getCacheExpire(), new Date(2099, 1, 1));
        ContentValues cv = new ContentValues();
        cv.put("url", context.getUrl());
        cv.put("type", toDbString(context.getType()));
        cv.put("headers", toDbString(context.getHeaders()));
        cv.put("data", toDbString(context.getData()));
        cv.put("cacheExpire", cacheExpire.getTime());
        // getCache later parses responseHeaders with JSONObject, so the stored header string must
        // be JSON text to be read back.
        cv.put("responseHeaders", toDbString(responseContext.getHeaders()));
        cv.put("responseStatusCode", responseContext.getStatusCode());
        cv.put("responseText", responseContext.getResponseText());
        cv.put("primaryKey", toDbString(context.getCachePrimaryKey()));
        cv.put("extraKey", toDbString(context.getCacheExtraKey()));
        getCacheDb().insert(tableName, null, cv);
    }

    /**
     * Works in two modes. Without a primary key it matches url, type, data and extraKey, and only
     * unexpired rows. With a primary key it matches only primaryKey, whatever the expiry. It
     * returns null when no row matches, and reads only the first row.
     */
    public static ResponseContext getCache(RequestContext context) throws JSONException {
        String where = "";
        String[] whereArgs;
        if(TextUtils.isEmpty(context.getCachePrimaryKey())) {
            where = "url=? and type=? and data=? and extraKey=? and cacheExpire>?";
            whereArgs = new String[] {
                    context.getUrl(), toDbString(context.getType()), toDbString(context.getData()), toDbString(context.getCacheExtraKey())
                    , String.valueOf(System.currentTimeMillis())};
        } else {
            where = "primaryKey=?";
            whereArgs = new String[] { toDbString(context.getCachePrimaryKey()) };
        }
        Cursor cur = getCacheDb().query(tableName,
                new String[] {
                        "responseHeaders",
                        "responseStatusCode",
                        "responseText",
                        "responseData",
                },
                where,
                whereArgs,
                null,
                null, null);
        ResponseContext result = null;
        try {
            if (cur.moveToFirst()) {
                result = new ResponseContext();
                // Throws JSONException when the stored headers are not JSON. Each header is added
                // back with its value cast to String.
                JSONObject headerJson = new JSONObject(cur.getString(cur.getColumnIndex("responseHeaders")));
                Map<String, Object> headerMap = ConvertUtil.jsonObjectToMap(headerJson);
                for(Map.Entry<String, Object> entry : headerMap.entrySet()) {
                    result.addHeader(entry.getKey(), (String)entry.getValue());
                }
                result.setStatusCode(cur.getInt(cur.getColumnIndex("responseStatusCode")));
                result.setResponseText(cur.getString(cur.getColumnIndex("responseText")));
            }
        } finally {
            // The finally block closes the cursor even when header parsing throws.
            cur.close();
        }
        return result;
    }

    public static int deleteCache(String url){
        return getCacheDb().delete(tableName, "url like ?", new String[]{"%" + url});
    }

    public static int deleteCache(RequestContext context) {
        return getCacheDb()
                .delete(tableName, "url=? and type=? and data=?", new String[]{ context.getUrl(), toDbString(context.getType()), toDbString(context.getData()) });
    }

    /**
     * SQL "=" never matches NULL, so null and empty values are stored and queried as "dbNull". A
     * request with no data therefore matches its earlier row.
     */
    protected static String toDbString(Object value) {
        String s = Util.toString(value);
        if(TextUtils.isEmpty(s))
            s = "dbNull";
        return s;
    }

    /**
     * Deletes every row and returns how many were removed.
     */
    public static int clear(){
        return getCacheDb().delete(tableName, null, null);
    }
}
