/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

/** A column of a table. */
public interface IProperty {
    /** The column name as a cursor and ContentValues know it. */
    String getCursorKey();

    /** The key under which the column's value is kept in a JSON container. */
    String getContainerKey();

    NameAlias getNameAlias();

    /** The column as written into SQL. */
    String getQuery();

    IProperty withTable(NameAlias tableAlias);
}
