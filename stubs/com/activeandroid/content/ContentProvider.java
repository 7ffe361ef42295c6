/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.content;

import android.net.Uri;

import com.activeandroid.Cache;
import com.raizlabs.android.dbflow.annotation.Table;

/**
 * Uris that name a model's table (and row) for ContentResolver change notifications:
 * content://&lt;app package&gt;/&lt;table&gt;[/&lt;id&gt;]. Nothing is served under them.
 */
public class ContentProvider {

    /** The Uri of an ActiveAndroid model's table, or of its row with the given id. */
    public static Uri createUri(Class<?> type, Long id) {
        String table = type.getSimpleName();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            com.activeandroid.annotation.Table t = c.getAnnotation(com.activeandroid.annotation.Table.class);
            if (t != null) {
                table = t.name();
                break;
            }
        }
        return build(table, id == null ? null : id.toString());
    }

    /** The Uri of a DBFlow model's table, or of its row with the given key. */
    public static Uri createDUri(Class<?> type, String id) {
        Table t = type.getAnnotation(Table.class);
        return build(t != null && t.name().length() > 0 ? t.name() : type.getSimpleName(), id);
    }

    private static Uri build(String table, String id) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority(Cache.getContext().getPackageName())
                .appendPath(table.toLowerCase());
        if (id != null) b.appendPath(id);
        return b.build();
    }
}
