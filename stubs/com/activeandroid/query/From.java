/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.activeandroid.util.ArgumentList;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** The FROM part of a SELECT or DELETE, with its WHERE, GROUP BY, ORDER BY, LIMIT and OFFSET. */
public final class From<T> {
    private final Class<T> table;
    private final String head;
    private final boolean select;
    private String alias;
    private final StringBuilder joins = new StringBuilder();
    private final StringBuilder where = new StringBuilder();
    private String groupBy;
    private String having;
    private String orderBy;
    private String limit;
    private String offset;
    private final List<Object> args = new ArrayList<>();

    From(Class<T> table, String head, boolean select) {
        this.table = table;
        this.head = head;
        this.select = select;
    }

    public From<T> as(String alias) {
        this.alias = alias;
        return this;
    }

    public From<T> where(String clause, Object... args) {
        if (where.length() > 0) where.append(" AND ");
        where.append('(').append(clause).append(')');
        ArgumentList.add(this.args, args);
        return this;
    }

    public From<T> and(String clause, Object... args) {
        return where(clause, args);
    }

    public From<T> or(String clause, Object... args) {
        if (where.length() > 0) where.append(" OR ");
        where.append('(').append(clause).append(')');
        ArgumentList.add(this.args, args);
        return this;
    }

    public From<T> groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From<T> having(String having) {
        this.having = having;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        return limit(String.valueOf(limit));
    }

    public From<T> limit(String limit) {
        this.limit = limit;
        return this;
    }

    public From<T> offset(int offset) {
        return offset(String.valueOf(offset));
    }

    public From<T> offset(String offset) {
        this.offset = offset;
        return this;
    }

    private String build(String selectHead) {
        TableInfo info = Cache.getTableInfo(table);
        StringBuilder sql = new StringBuilder(select ? selectHead : "DELETE").append(" FROM ").append(info.getTableName());
        if (alias != null) sql.append(" AS ").append(alias);
        sql.append(joins);
        if (where.length() > 0) sql.append(" WHERE ").append(where);
        if (groupBy != null) sql.append(" GROUP BY ").append(groupBy);
        if (having != null) sql.append(" HAVING ").append(having);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);
        if (offset != null) sql.append(limit == null ? " LIMIT -1" : "").append(" OFFSET ").append(offset);
        return sql.toString();
    }

    public String toSql() {
        return build(head);
    }

    public String[] getArguments() {
        return ArgumentList.toStrings(args);
    }

    /** The rows as models (a DELETE is run and gives an empty list). */
    @SuppressWarnings("unchecked")
    public List<T> execute() {
        List<T> list = new ArrayList<>();
        if (!select) {
            Cache.openDatabase().execSQL(toSql(), args.toArray());
            return list;
        }
        TableInfo info = Cache.getTableInfo(table);
        Cursor c = Cache.openDatabase().rawQueryArgs(toSql(), args.toArray());
        try {
            Constructor<?> ctor = table.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                // A new instance is built for every row, so two queries that return the same row
                // give two separate objects here. ActiveAndroid instead hands back the model it
                // already holds in its cache for that id.
                Object model = ctor.newInstance();
                info.load(model, c);
                list.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return list;
    }

    public T executeSingle() {
        String oldLimit = limit;
        if (select) limit = "1";
        List<T> list = execute();
        limit = oldLimit;
        return list.isEmpty() ? null : list.get(0);
    }

    public int count() {
        Cursor c = Cache.openDatabase().rawQueryArgs(build("SELECT COUNT(*)"), args.toArray());
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public boolean exists() {
        Cursor c = Cache.openDatabase().rawQueryArgs("SELECT EXISTS(" + build("SELECT *") + ")", args.toArray());
        try {
            return c.moveToFirst() && c.getInt(0) != 0;
        } finally {
            c.close();
        }
    }
}
