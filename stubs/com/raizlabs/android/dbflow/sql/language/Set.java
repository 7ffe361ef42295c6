/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

/** The SET part of an UPDATE; where() adds the conditions, execute() runs it. */
public class Set<T> {
    private final From<T> from;

    Set(Class<T> table, SQLOperator[] conditions) {
        from = new From<T>(table, "UPDATE", false);
        from.sets = conditions;
    }

    public Where<T> where(SQLOperator... conditions) {
        return from.where(conditions);
    }

    public void execute() {
        from.where().execute();
    }
}
