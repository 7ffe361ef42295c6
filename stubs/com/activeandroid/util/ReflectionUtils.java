/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.util;

public final class ReflectionUtils {
    private ReflectionUtils() {}

    public static boolean isSubclassOf(Class<?> type, Class<?> superClass) {
        return type != null && superClass.isAssignableFrom(type);
    }
}
