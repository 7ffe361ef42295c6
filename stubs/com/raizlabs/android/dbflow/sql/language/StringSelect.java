/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

/** SELECT of columns written out by the caller (e.g. "A.*"). */
public class StringSelect extends Select {
    public StringSelect(String... columns) {
        super(join(columns));
    }

    private static String join(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String c : columns) {
            if (sb.length() > 0) sb.append(',');
            sb.append(c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
