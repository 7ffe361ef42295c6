/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/** WHERE, GROUP BY, ORDER BY, LIMIT and OFFSET of a query, and the methods that run it. */
public class Where<T> {
    private final From<T> from;
    private final ConditionGroup conditions = ConditionGroup.nonGroupingClause();
    private final List<OrderBy> orderBys = new ArrayList<>();
    private final List<String> groupBys = new ArrayList<>();
    private int limit = -1;
    private int offset = -1;

    Where(From<T> from) {
        this.from = from;
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> or(SQLOperator condition) {
        conditions.or(condition);
        return this;
    }

    public Where<T> andAll(SQLOperator... conditions) {
        if (conditions != null) this.conditions.andAll(conditions);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orderBys.add(OrderBy.fromString(property.getQuery() + (ascending ? " ASC" : " DESC")));
        return this;
    }

    public Where<T> orderBy(NameAlias column, boolean ascending) {
        orderBys.add(new OrderBy(column, ascending));
        return this;
    }

    public Where<T> orderBy(OrderBy orderBy) {
        orderBys.add(orderBy);
        return this;
    }

    /** Puts the term at the given place among the ORDER BY terms. */
    public Where<T> orderBy(int index, OrderBy orderBy) {
        orderBys.add(index, orderBy);
        return this;
    }

    public Where<T> groupBy(IProperty... properties) {
        for (IProperty p : properties) groupBys.add(p.getQuery());
        return this;
    }

    public Where<T> limit(int count) {
        limit = count;
        return this;
    }

    public Where<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<T> getTable() {
        return from.table;
    }

    /** The SQL text, with ? where args are bound. */
    public String getQuery() {
        // The text holds a ? for each value and this call throws the values away, unlike DBFlow,
        // which writes the values escaped into the SQL itself, so in this stub the string cannot
        // be run on its own when the query compares against values.
        return build(new ArrayList<Object>(), null, limit);
    }

    /** The query as a subquery, its values added to args. */
    String buildSubQuery(List<Object> args) {
        return build(args, null, limit);
    }

    String build(List<Object> args, String selectHead, int limit) {
        StringBuilder sql = new StringBuilder();
        from.appendHead(sql, args, selectHead == null ? from.head : selectHead);
        if (conditions.size() > 0) {
            StringBuilder cond = new StringBuilder();
            conditions.appendConditionToQuery(cond, args);
            if (cond.length() > 0) sql.append(" WHERE ").append(cond);
        }
        if (!groupBys.isEmpty()) sql.append(" GROUP BY ").append(join(groupBys));
        if (!orderBys.isEmpty()) {
            List<String> terms = new ArrayList<>();
            for (OrderBy o : orderBys) terms.add(o.getQuery());
            sql.append(" ORDER BY ").append(join(terms));
        }
        if (limit >= 0 || offset >= 0) sql.append(" LIMIT ").append(limit >= 0 ? limit : -1);
        if (offset >= 0) sql.append(" OFFSET ").append(offset);
        return sql.toString();
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

    static String[] toStrings(List<Object> args) {
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(args.get(i));
        return out;
    }

    private DatabaseWrapper db() {
        return FlowManager.getDatabaseForTable(from.table);
    }

    public Cursor query() {
        return query(db());
    }

    public Cursor query(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        String sql = build(args, null, limit);
        // The values go to SQLite as bound arguments, in the order build added them to args, where
        // DBFlow would already have written them into the SQL text.
        return wrapper.rawQueryArgs(sql, args.toArray());
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(from.table);
        List<T> list = new ArrayList<>();
        Cursor c = query();
        try {
            while (c.moveToNext()) list.add(adapter.loadFromCursor(c));
        } finally {
            c.close();
        }
        return list;
    }

    public T querySingle() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(from.table);
        List<Object> args = new ArrayList<>();
        String sql = build(args, null, 1);
        Cursor c = db().rawQueryArgs(sql, args.toArray());
        try {
            return c.moveToFirst() ? adapter.loadFromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /** The first column of the first row as a number: COUNT(*) unless the query selects a function (COUNT, MAX). */
    public long count() {
        return count(db());
    }

    public long count(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        String sql = build(args, from.explicitColumns ? null : "SELECT COUNT(*)", limit);
        Cursor c = wrapper.rawQueryArgs(sql, args.toArray());
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public boolean hasData() {
        return count() > 0;
    }

    /** Runs an UPDATE or DELETE (values bound as parameters). */
    public void execute() {
        List<Object> args = new ArrayList<>();
        String sql = build(args, null, limit);
        if (sql.startsWith("SELECT")) {
            query().close();
            return;
        }
        db().execSQL(sql, args.toArray());
    }
}
