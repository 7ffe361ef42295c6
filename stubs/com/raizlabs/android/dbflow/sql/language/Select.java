/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/** SELECT of the given columns (all columns when none are given). */
public class Select {
    final String columns;

    public Select(IProperty... properties) {
        StringBuilder sb = new StringBuilder();
        if (properties != null) {
            for (IProperty p : properties) {
                if (sb.length() > 0) sb.append(',');
                sb.append(p.getQuery());
            }
        }
        columns = sb.length() == 0 ? null : sb.toString();
    }

    Select(String columns) {
        this.columns = columns;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<T>(table, "SELECT " + (columns == null ? "*" : columns), columns != null && columns.contains("("));
    }
}
