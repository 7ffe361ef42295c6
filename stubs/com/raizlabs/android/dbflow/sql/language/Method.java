/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/** An SQL function over columns, usable as a selected column. */
public class Method extends Property<Object> {
    private final String query;

    Method(String query) {
        super(null, new NameAlias(query));
        this.query = query;
    }

    public static Method count(IProperty... properties) {
        return new Method("COUNT(" + args(properties, "*") + ")");
    }

    public static Method max(IProperty... properties) {
        return new Method("MAX(" + args(properties, "*") + ")");
    }

    private static String args(IProperty[] properties, String none) {
        if (properties == null || properties.length == 0) return none;
        StringBuilder sb = new StringBuilder();
        for (IProperty p : properties) {
            if (sb.length() > 0) sb.append(',');
            sb.append(p.getQuery());
        }
        return sb.toString();
    }

    @Override
    public String getQuery() {
        return query;
    }
}
