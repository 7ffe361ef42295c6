/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

/** A named column; the table class is kept for the callers that look it up. */
public class BaseProperty implements IProperty {
    protected final Class<?> table;
    protected final NameAlias nameAlias;

    public BaseProperty(Class<?> table, NameAlias nameAlias) {
        this.table = table;
        this.nameAlias = nameAlias;
    }

    public Class<?> getTable() {
        return table;
    }

    @Override
    public String getCursorKey() {
        return nameAlias.name();
    }

    @Override
    public String getContainerKey() {
        return nameAlias.name();
    }

    @Override
    public NameAlias getNameAlias() {
        return nameAlias;
    }

    @Override
    public String getQuery() {
        return nameAlias.getQuery();
    }

    @Override
    public BaseProperty withTable(NameAlias tableAlias) {
        return new BaseProperty(table, NameAlias.ofTable(nameAlias.name(), tableAlias.getAliasName()));
    }

    @Override
    public String toString() {
        return getQuery();
    }
}
