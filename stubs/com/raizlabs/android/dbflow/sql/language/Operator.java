/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/** column &lt;op&gt; value; the value is bound as a parameter, or written as a column when it is a property. */
public class Operator<T> implements SQLOperator {
    private final NameAlias column;
    private final String operation;
    private final Object value;
    private final boolean hasValue;

    Operator(NameAlias column, String operation, Object value, boolean hasValue) {
        this.column = column;
        this.operation = operation;
        this.value = value;
        this.hasValue = hasValue;
    }

    public NameAlias columnName() {
        return column;
    }

    /** The value as stored: booleans as 1/0, dates as milliseconds, JSON as text. */
    public static Object toDbValue(Object v) {
        if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof JSONObject || v instanceof JSONArray) return v.toString();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        return v;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        sql.append(column.getQuery()).append(' ').append(operation);
        if (!hasValue) return;
        sql.append(' ');
        if (value instanceof Collection) {
            sql.append('(');
            boolean first = true;
            for (Object o : (Collection<?>) value) {
                if (!first) sql.append(',');
                first = false;
                appendValue(sql, args, o);
            }
            sql.append(')');
        } else {
            appendValue(sql, args, value);
        }
    }

    private static void appendValue(StringBuilder sql, List<Object> args, Object v) {
        if (v instanceof Where) {
            sql.append('(').append(((Where<?>) v).buildSubQuery(args)).append(')');
        } else if (v instanceof IProperty) {
            sql.append(((IProperty) v).getQuery());
        } else if (v == null) {
            sql.append("NULL");
        } else {
            sql.append('?');
            args.add(toDbValue(v));
        }
    }
}
