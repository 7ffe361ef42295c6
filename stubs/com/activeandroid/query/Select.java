/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.query;

/** SELECT of the given columns (all when none are given). */
public final class Select {
    private final String[] columns;

    public Select(String... columns) {
        this.columns = columns;
    }

    public <T> From<T> from(Class<T> table) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (columns == null || columns.length == 0) {
            sb.append('*');
        } else {
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) sb.append(", ");
                // "mId" (the model's id field) names the table's id column, as in the maker's ORM
                sb.append("mId".equals(columns[i]) ? com.activeandroid.Cache.getTableInfo(table).getIdName() : columns[i]);
            }
        }
        return new From<T>(table, sb.toString(), true);
    }
}
