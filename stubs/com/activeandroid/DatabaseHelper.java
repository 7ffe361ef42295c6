/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** The version of the app's databases: the manifest's AA_DB_VERSION meta-data, 1 when absent. */
public final class DatabaseHelper {
    private DatabaseHelper() {}

    public static int getDbVersion(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getInt("AA_DB_VERSION", 0) > 0)
                return info.metaData.getInt("AA_DB_VERSION");
        } catch (Exception e) {
            // no meta-data: default version
        }
        return 1;
    }
}
