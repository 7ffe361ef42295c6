/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** A model class's table: its name, its id column and the fields marked @Column. */
public final class TableInfo {
    private final Class<?> type;
    private final String tableName;
    private String idName;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private final List<Field> keys = new ArrayList<>();

    TableInfo(Class<?> type) {
        this.type = type;
        Table table = findTable(type);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : "Id";
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class && c != Model.class; c = c.getSuperclass()) chain.add(0, c);
        String declaredId = idName;
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (col == null || Modifier.isStatic(f.getModifiers())) continue;
                String name = col.name().length() > 0 ? col.name() : f.getName();
                if (columns.contains(name)) continue;
                f.setAccessible(true);
                fields.add(f);
                columns.add(name);
                if (f.getAnnotation(Key.class) != null) keys.add(f);
            }
        }
        // A model with a column of its own named like the id column keeps its row id in "mId",
        // and that own id column is part of the row's key.
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(declaredId)) {
                idName = "mId";
                if (!keys.contains(fields.get(i))) keys.add(fields.get(i));
            }
        }
    }

    /**
     * Creates the table when missing; a table made before (or by DBFlow) gets the columns it lacks,
     * and when it has no id column the row id is SQLite's rowid.
     */
    void prepare(com.quaviro.sled.db.compat.SQLiteDatabaseCompat db) {
        db.execSQL(getCreationQuery());
        List<String> existing = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            while (c.moveToNext()) existing.add(c.getString(c.getColumnIndex("name")).toLowerCase());
        } finally {
            c.close();
        }
        if (!existing.contains(idName.toLowerCase())) idName = "rowid";
        for (int i = 0; i < fields.size(); i++) {
            if (!existing.contains(columns.get(i).toLowerCase()))
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columns.get(i) + " " + sqlType(fields.get(i).getType()));
        }
    }

    /** The @Table of the class or of the nearest superclass that has one. */
    static Table findTable(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Table t = c.getAnnotation(Table.class);
            if (t != null) return t;
        }
        return null;
    }

    public Class<?> getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    String getCreationQuery() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (")
                .append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            sb.append(", ").append(columns.get(i)).append(' ').append(sqlType(f.getType()));
            String def = f.getAnnotation(Column.class).defalut();
            if (def.length() > 0) sb.append(" DEFAULT ").append(literal(def));
        }
        return sb.append(')').toString();
    }

    private static String literal(String def) {
        if (def.matches("-?[0-9]+(\\.[0-9]+)?") || (def.startsWith("'") && def.endsWith("'"))) return def;
        return "'" + def.replace("'", "''") + "'";
    }

    private static String sqlType(Class<?> t) {
        TypeSerializer s = Cache.getParserForType(t);
        if (s != null) t = s.getSerializedType();
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class)
            return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        return "TEXT";
    }

    /** The field value as stored (serializers applied, booleans 1/0, other objects as Gson text). */
    static Object toDb(Field f, Object v) {
        if (v == null) return null;
        TypeSerializer s = Cache.getParserForType(f.getType());
        if (s != null) v = s.serialize(v);
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof String || v instanceof Number || v instanceof byte[]) return v;
        // A field that holds another Model falls through to here and is stored as the Gson text of
        // the whole object in a TEXT column. ActiveAndroid instead stores such a field as the
        // related row's id in an INTEGER column.
        return new Gson().toJson(v, f.getGenericType());
    }

    ContentValues toValues(Object model) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < fields.size(); i++) {
            Object v;
            try {
                v = toDb(fields.get(i), fields.get(i).get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String key = columns.get(i);
            if (v == null) cv.putNull(key);
            else if (v instanceof String) cv.put(key, (String) v);
            else if (v instanceof Integer) cv.put(key, (Integer) v);
            else if (v instanceof Long) cv.put(key, (Long) v);
            else if (v instanceof Double) cv.put(key, (Double) v);
            else if (v instanceof Float) cv.put(key, (Float) v);
            else if (v instanceof Short) cv.put(key, (Short) v);
            else if (v instanceof Byte) cv.put(key, (Byte) v);
            else if (v instanceof byte[]) cv.put(key, (byte[]) v);
            else cv.put(key, v.toString());
        }
        return cv;
    }

    /** The columns as JSON (values as stored, null as JSON null). */
    JSONObject toJson(Object model) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object v = toDb(fields.get(i), fields.get(i).get(model));
                json.put(columns.get(i), v == null ? JSONObject.NULL : v);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** "k1=? AND k2=?" over the @Key columns, null when the model has none. */
    String keyClause(Object model, List<String> args) {
        if (keys.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Field f : keys) {
            if (sb.length() > 0) sb.append(" AND ");
            Object v;
            try {
                v = toDb(f, f.get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String col = columns.get(fields.indexOf(f));
            if (v == null) {
                sb.append(col).append(" IS NULL");
            } else {
                sb.append(col).append("=?");
                args.add(String.valueOf(v));
            }
        }
        return sb.toString();
    }

    /** Sets the fields of model from the columns the cursor has. */
    public void load(Object model, Cursor c) {
        for (int i = 0; i < fields.size(); i++) {
            int index = c.getColumnIndex(columns.get(i));
            if (index < 0) continue;
            Field f = fields.get(i);
            try {
                f.set(model, read(f, c, index));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read column " + columns.get(i) + " of " + tableName, e);
            }
        }
        int id = c.getColumnIndex(idName);
        if (id >= 0 && model instanceof Model && !c.isNull(id)) ((Model) model).setId(c.getLong(id));
    }

    private static Object read(Field f, Cursor c, int i) {
        Class<?> t = f.getType();
        TypeSerializer s = Cache.getParserForType(t);
        Class<?> st = s != null ? s.getSerializedType() : t;
        if (c.isNull(i)) {
            if (!t.isPrimitive()) return null;
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == long.class) return 0L;
            if (t == double.class) return 0d;
            if (t == float.class) return 0f;
            if (t == short.class) return (short) 0;
            return (byte) 0;
        }
        Object v;
        if (st == String.class) v = c.getString(i);
        else if (st == int.class || st == Integer.class) v = c.getInt(i);
        else if (st == long.class || st == Long.class) v = c.getLong(i);
        else if (st == short.class || st == Short.class) v = c.getShort(i);
        else if (st == byte.class || st == Byte.class) v = (byte) c.getInt(i);
        else if (st == boolean.class || st == Boolean.class) v = c.getInt(i) != 0;
        else if (st == double.class || st == Double.class) v = c.getDouble(i);
        else if (st == float.class || st == Float.class) v = c.getFloat(i);
        else if (st == byte[].class) v = c.getBlob(i);
        else return new Gson().fromJson(c.getString(i), f.getGenericType());
        return s != null ? s.deserialize(v) : v;
    }
}
