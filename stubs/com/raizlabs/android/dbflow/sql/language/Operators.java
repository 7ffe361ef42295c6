/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

/** Makes Operators for the property classes (a helper of this stand-in). */
public final class Operators {
    private Operators() {}

    public static <T> Operator<T> op(NameAlias column, String operation, Object value) {
        return new Operator<T>(column, operation, value, true);
    }

    public static <T> Operator<T> unary(NameAlias column, String operation) {
        return new Operator<T>(column, operation, null, false);
    }
}
