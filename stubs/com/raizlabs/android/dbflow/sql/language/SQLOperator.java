/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/** A condition that writes itself into SQL, adding its values to args (bound as parameters). */
public interface SQLOperator {
    void appendConditionToQuery(StringBuilder sql, List<Object> args);
}
