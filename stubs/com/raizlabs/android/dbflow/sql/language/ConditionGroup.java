/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined by AND/OR; a clause() is put in parentheses when written inside another. */
public class ConditionGroup implements SQLOperator {
    private final List<SQLOperator> conditions = new ArrayList<>();
    private final List<String> separators = new ArrayList<>();
    private final boolean grouped;

    ConditionGroup(boolean grouped) {
        this.grouped = grouped;
    }

    public static ConditionGroup clause() {
        return new ConditionGroup(true);
    }

    public static ConditionGroup nonGroupingClause() {
        return new ConditionGroup(false);
    }

    public ConditionGroup and(SQLOperator condition) {
        return add("AND", condition);
    }

    public ConditionGroup or(SQLOperator condition) {
        return add("OR", condition);
    }

    public ConditionGroup andAll(SQLOperator... conditions) {
        for (SQLOperator c : conditions) and(c);
        return this;
    }

    public ConditionGroup orAll(SQLOperator... conditions) {
        for (SQLOperator c : conditions) or(c);
        return this;
    }

    /** How this group joins the one before it is set by the caller's and/or, so this keeps no value. */
    public ConditionGroup separator(String separator) {
        return this;
    }

    public int size() {
        return conditions.size();
    }

    private ConditionGroup add(String separator, SQLOperator condition) {
        if (condition != null) {
            conditions.add(condition);
            separators.add(separator);
        }
        return this;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        if (conditions.isEmpty()) return;
        if (grouped) sql.append('(');
        boolean first = true;
        for (int i = 0; i < conditions.size(); i++) {
            SQLOperator c = conditions.get(i);
            if (c instanceof ConditionGroup && ((ConditionGroup) c).size() == 0) continue;
            if (!first) sql.append(' ').append(separators.get(i)).append(' ');
            first = false;
            c.appendConditionToQuery(sql, args);
        }
        if (grouped) sql.append(')');
    }
}
