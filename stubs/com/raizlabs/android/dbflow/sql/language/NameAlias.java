/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

/** A name (table or column) with an optional table qualifier. */
public class NameAlias {
    private final String name;
    private final String tableName;

    public NameAlias(String name) {
        this(name, null);
    }

    /** name qualified by a table (or table alias) name. */
    public static NameAlias ofTable(String name, String tableName) {
        return new NameAlias(name, tableName);
    }

    NameAlias(String name, String tableName) {
        this.name = strip(name);
        this.tableName = strip(tableName);
    }

    static String strip(String s) {
        if (s != null && s.length() > 1 && s.startsWith("`") && s.endsWith("`"))
            return s.substring(1, s.length() - 1);
        return s;
    }

    static String quote(String s) {
        return "`" + s + "`";
    }

    /** The bare name (used as the alias when this names a table). */
    public String getAliasName() {
        return name;
    }

    public String name() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    /** The name as written into SQL: `table`.`name` or `name`. */
    public String getQuery() {
        return tableName == null ? quote(name) : quote(tableName) + "." + quote(name);
    }

    @Override
    public String toString() {
        return getQuery();
    }
}
