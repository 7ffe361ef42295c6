/*
 * Replaces the local link-extend table with the server's copy. One blocking request fetches
 * groups, each with a name and an items array. Inside a single ActiveAndroid transaction, every
 * LinkExtendModel row is deleted and each item is saved, tagged with its group name and, when its
 * action params hold one, an app code. Timings for the HTTP and DB phases are logged through
 * LogPrint.error.
 */
package com.quaviro.sled.module;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.quaviro.sled.http.DcServiceApi;
import com.quaviro.sled.model.LinkExtendModel;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.LogPrint;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import rx.extension.RxHelper;

public class LinkExtendSync {

    protected static final String TAG = LinkExtendSync.class.getName();

    public static void sync() throws Throwable {
        LogPrint.error(TAG, "UPDATE_LINK_EXTEND");
        long startTime = System.currentTimeMillis();
        LogPrint.error(TAG, "HTTP_BEGIN" + ":" + System.currentTimeMillis());
        // Runs before the transaction begins, so a failed request throws out of sync() with the
        // existing rows untouched.
        JsonArray data = RxHelper.getNextFirstResult(DcServiceApi.Instance.getAppExtendInfos()).getData();
        long endTime = System.currentTimeMillis();
        LogPrint.error(TAG, "HTTP_END" + ":" + System.currentTimeMillis());
        LogPrint.error(TAG, "HTTP_TIME" + ":" + (endTime - startTime));
        try{
            startTime = System.currentTimeMillis();
            LogPrint.error(TAG, "DB_BEGIN" + ":" + System.currentTimeMillis());
            // The delete and all saves share this transaction. If any step throws,
            // setTransactionSuccessful is skipped and endTransaction in finally rolls back,
            // leaving the old rows in place.
            ActiveAndroid.beginTransaction();
            new Delete().from(LinkExtendModel.class).execute();

            for (int i = 0, len = data.size(); i < len; i++) {
                JsonObject jo = data.get(i).getAsJsonObject();
                // A group missing "name" or "items", or holding a non-object entry, throws here
                // and aborts the whole sync.
                String key = jo.get("name").getAsString();
                JsonArray jaItems = jo.get("items").getAsJsonArray();
                Gson gs = GsonFactory.createGsonBuilder().create();
                List<LinkExtendModel> items = gs.fromJson(jaItems, new TypeToken<List<LinkExtendModel>>(){}.getType());

                for(LinkExtendModel item : items) {
                    // The group name becomes each item's owner type; e.g. every item under a group
                    // named "X" is saved with owner type "X".
                    item.setOwnerType(key);
                    try {
                        // Action params are read as INI text. Only an "OpenApp" section's appCode
                        // is used, and only when non-empty. Any parse failure is swallowed, so the
                        // item is still saved, just without an app code.
                        IniReader iniReader = new IniReader(item.getActionParams());
                        for (Map.Entry<String, Properties> sectionEntry : iniReader.getSections().entrySet()) {
                            if("OpenApp".equals(sectionEntry.getKey())) {
                                String appCode = sectionEntry.getValue().getProperty("appCode");
                                if(!TextUtils.isEmpty(appCode))
                                    item.setAppCode(appCode);
                            }
                        }
                    } catch (Throwable e) {
                    }
                    item.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
            endTime = System.currentTimeMillis();
            LogPrint.error(TAG, "DB_END"+ ":" + System.currentTimeMillis());
            LogPrint.error(TAG, "DB_TIME"+ ":" + (endTime - startTime));
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
