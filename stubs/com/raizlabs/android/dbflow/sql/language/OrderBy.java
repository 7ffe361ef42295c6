/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

/** One ORDER BY term. */
public class OrderBy {
    private final String query;

    OrderBy(String query) {
        this.query = query;
    }

    public OrderBy(NameAlias column, boolean ascending) {
        this(column.getQuery() + (ascending ? " ASC" : " DESC"));
    }

    /** A term written out by the caller. */
    public static OrderBy fromString(String orderByString) {
        return new OrderBy(orderByString);
    }

    public String getQuery() {
        return query;
    }
}
