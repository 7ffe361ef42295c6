/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.Index;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Operators;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The adapter of a model with no generated &lt;Model&gt;_Adapter (what the annotation processor would
 * write, worked out at run time): the columns are those listed by &lt;Model&gt;_Table.getAllColumnProperties()
 * when that class exists, otherwise the fields marked @Column or @PrimaryKey; the key is the
 * @PrimaryKey fields; the table is @Table's name or the class's simple name. Values are read and
 * written through the fields: booleans as 1/0, dates as milliseconds, JSON as text, other objects as Gson text.
 */
public class ReflectiveModelAdapter<T> extends ModelAdapter<T> {
    private final Class<T> modelClass;
    private final String tableName;
    private final List<Field> columns = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<Field> keys = new ArrayList<>();
    private final List<Field> indexed = new ArrayList<>();
    private Field autoIncrement;
    private final IProperty[] properties;

    public ReflectiveModelAdapter(Class<T> modelClass, DatabaseHolder holder) {
        this.modelClass = modelClass;
        Table table = modelClass.getAnnotation(Table.class);
        tableName = table != null && table.name().length() > 0 ? table.name() : modelClass.getSimpleName();
        IProperty[] listed = tableProperties(modelClass);
        if (listed != null) {
            for (IProperty p : listed) addColumn(findField(p.getCursorKey()), p.getCursorKey());
        } else {
            for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Column col = f.getAnnotation(Column.class);
                    if (col == null && f.getAnnotation(PrimaryKey.class) == null) continue;
                    addColumn(f, col != null && col.name().length() > 0 ? col.name() : f.getName());
                }
            }
        }
        properties = new IProperty[names.size()];
        for (int i = 0; i < properties.length; i++) properties[i] = new Property<Object>(modelClass, names.get(i));
    }

    private void addColumn(Field f, String name) {
        if (f == null) return;
        f.setAccessible(true);
        columns.add(f);
        names.add(name);
        PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
        if (pk != null) {
            keys.add(f);
            if (pk.autoincrement()) autoIncrement = f;
        }
        if (f.getAnnotation(Index.class) != null) indexed.add(f);
    }

    private static IProperty[] tableProperties(Class<?> modelClass) {
        try {
            Class<?> t = Class.forName(modelClass.getName() + "_Table", true, modelClass.getClassLoader());
            return (IProperty[]) t.getMethod("getAllColumnProperties").invoke(null);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field findField(String name) {
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (f.getName().equals(name) || (col != null && name.equals(col.name()))) return f;
            }
        }
        return null;
    }

    private String name(Field f) {
        return names.get(columns.indexOf(f));
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
                || t == Boolean.class || t == Date.class) return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        return "TEXT";
    }

    private static Object toDb(Field f, Object v) {
        if (v == null) return null;
        Class<?> t = f.getType();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof JSONObject || v instanceof JSONArray) return v.toString();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof String || v instanceof Number || v instanceof byte[]) return v;
        // Any other type falls back to Gson text here, and fromCursor parses it back with Gson;
        // DBFlow's generated adapters have no such fallback and need a TypeConverter for a type
        // they do not support.
        return new Gson().toJson(v, t);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromCursor(Field f, Cursor c, int i) throws Exception {
        Class<?> t = f.getType();
        if (c.isNull(i)) return t.isPrimitive() ? (t == boolean.class ? (Object) false : t == int.class ? (Object) 0
                : t == long.class ? (Object) 0L : t == double.class ? (Object) 0d : t == float.class ? (Object) 0f
                : t == short.class ? (Object) (short) 0 : (Object) (byte) 0) : null;
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) == 1;
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == Date.class) return new Date(c.getLong(i));
        if (t == byte[].class) return c.getBlob(i);
        if (t == JSONObject.class) return new JSONObject(c.getString(i));
        if (t == JSONArray.class) return new JSONArray(c.getString(i));
        if (t.isEnum()) return Enum.valueOf((Class<Enum>) t, c.getString(i));
        return new Gson().fromJson(c.getString(i), f.getGenericType());
    }

    private static Object get(Field f, Object model) {
        try {
            return f.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Class<T> getModelClass() {
        return modelClass;
    }

    @Override
    public String getTableName() {
        return "`" + tableName + "`";
    }

    @Override
    public IProperty[] getAllColumnProperties() {
        return properties;
    }

    private boolean skipOnInsert(Field f, Object model) {
        if (f != autoIncrement) return false;
        Object v = get(f, model);
        return v == null || ((Number) v).longValue() == 0;
    }

    @Override
    public void bindToInsertValues(ContentValues values, T model) {
        for (Field f : columns) {
            if (skipOnInsert(f, model)) continue;
            put(values, name(f), toDb(f, get(f, model)));
        }
    }

    @Override
    public void bindToContentValues(ContentValues values, T model) {
        for (Field f : columns) put(values, name(f), toDb(f, get(f, model)));
    }

    private static void put(ContentValues values, String key, Object v) {
        if (v == null) values.putNull(key);
        else if (v instanceof String) values.put(key, (String) v);
        else if (v instanceof Integer) values.put(key, (Integer) v);
        else if (v instanceof Long) values.put(key, (Long) v);
        else if (v instanceof Short) values.put(key, (Short) v);
        else if (v instanceof Byte) values.put(key, (Byte) v);
        else if (v instanceof Double) values.put(key, (Double) v);
        else if (v instanceof Float) values.put(key, (Float) v);
        else if (v instanceof byte[]) values.put(key, (byte[]) v);
        else values.put(key, v.toString());
    }

    @Override
    public void bindToInsertStatement(DatabaseStatement statement, T model, int start) {
        int i = start;
        for (Field f : columns) {
            if (skipOnInsert(f, model)) continue;
            Object v = toDb(f, get(f, model));
            i++;
            if (v == null) statement.bindNull(i);
            else if (v instanceof Double || v instanceof Float) statement.bindDouble(i, ((Number) v).doubleValue());
            else if (v instanceof Number) statement.bindLong(i, ((Number) v).longValue());
            else if (v instanceof byte[]) statement.bindBlob(i, (byte[]) v);
            else statement.bindString(i, v.toString());
        }
    }

    @Override
    public void bindToStatement(DatabaseStatement statement, T model) {
        bindToInsertStatement(statement, model, 0);
    }

    @Override
    public String getInsertStatementQuery() {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String n : names) {
            if (cols.length() > 0) { cols.append(','); marks.append(','); }
            cols.append('`').append(n).append('`');
            marks.append('?');
        }
        return "INSERT INTO " + getTableName() + "(" + cols + ") VALUES (" + marks + ")";
    }

    @Override
    public String getCompiledStatementQuery() {
        return getInsertStatementQuery();
    }

    @Override
    public String getCreationQuery() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append('(');
        for (int i = 0; i < columns.size(); i++) {
            Field f = columns.get(i);
            if (i > 0) sb.append(',');
            sb.append('`').append(names.get(i)).append("` ").append(sqlType(f.getType()));
            if (f == autoIncrement) sb.append(" PRIMARY KEY AUTOINCREMENT");
        }
        if (autoIncrement == null && !keys.isEmpty()) {
            sb.append(", PRIMARY KEY(");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('`').append(name(keys.get(i))).append('`');
            }
            sb.append(')');
        }
        return sb.append(")").toString();
    }

    @Override
    public List<String> getIndexQueries() {
        List<String> out = new ArrayList<>();
        for (Field f : indexed)
            out.add("CREATE INDEX IF NOT EXISTS `index_" + tableName + "_" + name(f) + "` ON "
                    + getTableName() + "(`" + name(f) + "`)");
        return out;
    }

    @Override
    public void loadFromCursor(Cursor cursor, T model) {
        for (int k = 0; k < columns.size(); k++) {
            Field f = columns.get(k);
            int i = cursor.getColumnIndex(names.get(k));
            try {
                // A column missing from the cursor leaves a primitive field as it was and sets an
                // object field to null, whereas DBFlow's generated adapters also reset a primitive
                // to 0 or false in that case.
                if (i == -1) {
                    if (!f.getType().isPrimitive()) f.set(model, null);
                    continue;
                }
                f.set(model, fromCursor(f, cursor, i));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read column " + names.get(k) + " of " + tableName, e);
            }
        }
    }

    @Override
    public boolean exists(T model, DatabaseWrapper wrapper) {
        if (keys.isEmpty()) return false;
        if (autoIncrement != null && skipOnInsert(autoIncrement, model)) return false;
        return new Select(Method.count()).from(modelClass).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
    }

    @Override
    public long insert(T model) {
        long id = super.insert(model);
        if (autoIncrement != null && id >= 0) {
            try {
                Class<?> t = autoIncrement.getType();
                autoIncrement.set(model, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return id;
    }

    @Override
    public ConditionGroup getPrimaryConditionClause(T model) {
        ConditionGroup clause = ConditionGroup.clause();
        for (Field f : keys) clause.and(Operators.op(new NameAlias(name(f)), "=", toDb(f, get(f, model))));
        return clause;
    }

    @Override
    public T newInstance() {
        try {
            java.lang.reflect.Constructor<T> c = modelClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public BaseProperty getProperty(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : (BaseProperty) properties[i];
    }
}
