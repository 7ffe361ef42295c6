/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Operator;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Operators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A typed column; its comparisons give conditions whose values are bound as parameters. */
public class Property<T> extends BaseProperty {

    public Property(Class<?> table, String columnName) {
        this(table, new NameAlias(columnName));
    }

    public Property(Class<?> table, NameAlias nameAlias) {
        super(table, nameAlias);
    }

    @Override
    public Property<T> withTable(NameAlias tableAlias) {
        return new Property<T>(table, NameAlias.ofTable(nameAlias.name(), tableAlias.getAliasName()));
    }

    public Operator<T> eq(T value) { return Operators.op(nameAlias, "=", value); }
    public Operator<T> eq(IProperty column) { return Operators.op(nameAlias, "=", column); }
    public Operator<T> is(T value) { return eq(value); }
    public Operator<T> notEq(T value) { return Operators.op(nameAlias, "!=", value); }
    public Operator<T> notEq(IProperty column) { return Operators.op(nameAlias, "!=", column); }
    public Operator<T> isNot(T value) { return notEq(value); }
    public Operator<T> like(String value) { return Operators.op(nameAlias, "LIKE", value); }
    public Operator<T> notLike(String value) { return Operators.op(nameAlias, "NOT LIKE", value); }
    public Operator<T> greaterThan(T value) { return Operators.op(nameAlias, ">", value); }
    public Operator<T> greaterThanOrEq(T value) { return Operators.op(nameAlias, ">=", value); }
    public Operator<T> lessThan(T value) { return Operators.op(nameAlias, "<", value); }
    public Operator<T> lessThanOrEq(T value) { return Operators.op(nameAlias, "<=", value); }
    public Operator<T> isNull() { return Operators.unary(nameAlias, "IS NULL"); }
    public Operator<T> isNotNull() { return Operators.unary(nameAlias, "IS NOT NULL"); }

    @SafeVarargs
    public final Operator<T> in(T first, T... rest) { return in(list(first, rest)); }
    public Operator<T> in(Collection<T> values) { return Operators.op(nameAlias, "IN", new ArrayList<Object>(values)); }
    @SafeVarargs
    public final Operator<T> notIn(T first, T... rest) { return notIn(list(first, rest)); }
    public Operator<T> notIn(Collection<T> values) { return Operators.op(nameAlias, "NOT IN", new ArrayList<Object>(values)); }

    /** column IN (the subquery). */
    public Operator<T> in(com.raizlabs.android.dbflow.sql.language.Where<?> subQuery) { return Operators.op(nameAlias, "IN", subQuery); }
    /** column NOT IN (the subquery). */
    public Operator<T> notIn(com.raizlabs.android.dbflow.sql.language.Where<?> subQuery) { return Operators.op(nameAlias, "NOT IN", subQuery); }

    public OrderBy asc() { return new OrderBy(nameAlias, true); }
    public OrderBy desc() { return new OrderBy(nameAlias, false); }

    private static <T> List<T> list(T first, T[] rest) {
        List<T> l = new ArrayList<>();
        l.add(first);
        if (rest != null) l.addAll(Arrays.asList(rest));
        return l;
    }
}
