/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.util.ArgumentList;

import java.util.ArrayList;
import java.util.List;

/** UPDATE a table SET "column=?, ..." (values bound as parameters). */
public final class Update {
    private final Class<?> table;

    public Update(Class<?> table) {
        this.table = table;
    }

    public Set set(String set, Object... args) {
        return new Set(table, set, args);
    }

    /** The SET and WHERE parts of an UPDATE; execute() runs it. */
    public static final class Set {
        private final Class<?> table;
        private final String set;
        private String where;
        private final List<Object> args = new ArrayList<>();

        Set(Class<?> table, String set, Object[] args) {
            this.table = table;
            this.set = set;
            ArgumentList.add(this.args, args);
        }

        public Set where(String where, Object... args) {
            this.where = where;
            ArgumentList.add(this.args, args);
            return this;
        }

        public String toSql() {
            return "UPDATE " + Cache.getTableInfo(table).getTableName() + " SET " + set
                    + (where == null ? "" : " WHERE " + where);
        }

        public void execute() {
            Cache.openDatabase().execSQL(toSql(), args.toArray());
        }
    }
}
