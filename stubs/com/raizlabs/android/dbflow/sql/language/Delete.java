/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

/** DELETE FROM a table. */
public class Delete {
    public <T> From<T> from(Class<T> table) {
        return new From<T>(table, "DELETE", false);
    }
}
