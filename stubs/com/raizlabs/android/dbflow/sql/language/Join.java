/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

/** A JOIN of another table into a From. */
public class Join<T, J> {
    public enum JoinType { LEFT_OUTER, INNER, CROSS }

    private final From<T> from;
    private final Class<J> table;
    private final JoinType type;
    private String alias;
    private ConditionGroup on;

    Join(From<T> from, Class<J> table, JoinType type) {
        this.from = from;
        this.table = table;
        this.type = type;
    }

    public Join<T, J> as(String alias) {
        this.alias = alias;
        return this;
    }

    public From<T> on(SQLOperator... conditions) {
        on = ConditionGroup.nonGroupingClause().andAll(conditions);
        return from;
    }

    Class<J> getTable() {
        return table;
    }

    void append(StringBuilder sql, java.util.List<Object> args) {
        sql.append(type == JoinType.LEFT_OUTER ? " LEFT OUTER JOIN " : type == JoinType.INNER ? " INNER JOIN " : " CROSS JOIN ");
        sql.append(FlowManager.getModelAdapter(table).getTableName());
        if (alias != null) sql.append(" AS ").append(NameAlias.quote(alias));
        if (on != null && on.size() > 0) {
            sql.append(" ON ");
            on.appendConditionToQuery(sql, args);
        }
    }
}
