/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.query;

/** DELETE FROM a table. */
public final class Delete {
    public <T> From<T> from(Class<T> table) {
        return new From<T>(table, "DELETE", false);
    }
}
