/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/** The table part of a SELECT, DELETE or UPDATE; the query methods go through its Where. */
public class From<T> {
    final Class<T> table;
    final String head;
    /** Whether the selected columns are functions (COUNT, MAX...) whose value count() returns. */
    final boolean explicitColumns;
    String alias;
    final List<Join<T, ?>> joins = new ArrayList<>();
    SQLOperator[] sets;
    private Where<T> where;

    From(Class<T> table, String head, boolean explicitColumns) {
        this.table = table;
        this.head = head;
        this.explicitColumns = explicitColumns;
    }

    public Class<T> getTable() {
        return table;
    }

    public From<T> as(String alias) {
        this.alias = alias;
        return this;
    }

    public <J> Join<T, J> join(Class<J> joinTable, Join.JoinType type) {
        Join<T, J> join = new Join<T, J>(this, joinTable, type);
        joins.add(join);
        return join;
    }

    public <J> Join<T, J> leftOuterJoin(Class<J> joinTable) {
        return join(joinTable, Join.JoinType.LEFT_OUTER);
    }

    public <J> Join<T, J> innerJoin(Class<J> joinTable) {
        return join(joinTable, Join.JoinType.INNER);
    }

    /**
     * In this stub, where() builds one Where on the first call and returns that same object
     * afterwards, so conditions, ordering and limits from every later call on this From add up in
     * it; DBFlow's From gives a new Where on each call.
     */
    public Where<T> where() {
        if (where == null) where = new Where<T>(this);
        return where;
    }

    public Where<T> where(SQLOperator... conditions) {
        return where().andAll(conditions);
    }

    public Where<T> and(SQLOperator condition) { return where().and(condition); }
    public Where<T> or(SQLOperator condition) { return where().or(condition); }
    public Where<T> orderBy(IProperty property, boolean ascending) { return where().orderBy(property, ascending); }
    public Where<T> orderBy(NameAlias column, boolean ascending) { return where().orderBy(column, ascending); }
    public Where<T> orderBy(OrderBy orderBy) { return where().orderBy(orderBy); }
    public Where<T> groupBy(IProperty... properties) { return where().groupBy(properties); }
    public Where<T> limit(int count) { return where().limit(count); }
    public Where<T> offset(int offset) { return where().offset(offset); }
    public List<T> queryList() { return where().queryList(); }
    public T querySingle() { return where().querySingle(); }
    public Cursor query() { return where().query(); }
    public long count() { return where().count(); }
    public long count(DatabaseWrapper wrapper) { return where().count(wrapper); }
    public boolean hasData() { return where().hasData(); }
    public void execute() { where().execute(); }

    /** Writes "&lt;head&gt; FROM table AS alias JOIN ..." (or the UPDATE/DELETE form). */
    void appendHead(StringBuilder sql, List<Object> args, String selectHead) {
        String tableName = FlowManager.getModelAdapter(table).getTableName();
        if ("UPDATE".equals(head)) {
            sql.append("UPDATE ").append(tableName).append(" SET ");
            for (int i = 0; i < sets.length; i++) {
                if (i > 0) sql.append(',');
                sets[i].appendConditionToQuery(sql, args);
            }
            return;
        }
        if ("DELETE".equals(head)) {
            sql.append("DELETE FROM ").append(tableName);
            return;
        }
        sql.append(selectHead).append(" FROM ").append(tableName);
        if (alias != null) sql.append(" AS ").append(NameAlias.quote(alias));
        for (Join<T, ?> join : joins) {
            FlowManager.getModelAdapter(join.getTable());
            join.append(sql, args);
        }
    }
}
