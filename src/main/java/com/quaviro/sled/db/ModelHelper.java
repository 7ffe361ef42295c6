/*
 * Copies values onto model objects by reflection from three kinds of source: rows of a SQLite
 * cursor, JSON objects, and maps. Each path looks up a field by name through Reflector.Cache and
 * asks ActiveAndroid's Cache for a TypeSerializer. It reads the raw value in the serializer's
 * stored type if there is one, or else in the field's type, deserializes it, and writes it with
 * Reflector.set. The list and single-object helpers create each instance with the type's
 * no-argument constructor and hand it to the matching fill overload.
 */
package com.quaviro.sled.db;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.query.From;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.ReflectionUtils;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Util;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelHelper {

    /**
     * Convenience form with no column-to-field renaming.
     */
    public static <T> List<T> query(Class<?> type,
                                    From from)
    {
        return query(type, from, null);
    }

    public static <T> List<T> query(Class<?> type,
                                    From from, Map<String, String> fieldNameMap)
    {
        // Runs the SQL built by the From with its bound arguments on the shared database; the
        // cursor is handed on and closed by the cursor overload.
        SQLiteDatabaseCompat db = Cache.openDatabase();
        Cursor cr = db.rawQuery(from.toSql(), from.getArguments());
        return query(type, cr, fieldNameMap);
    }

    /**
     * Builds one instance per cursor row. fieldNameMap may rename columns to fields, and columns
     * it does not mention use their own name as the field name. Errors are printed and swallowed,
     * so the result holds every row converted so far.
     */
    public static <T> List<T> query(Class<?> type,
                                    Cursor cr, Map<String, String> fieldNameMap)
    {
        List<T> list = new ArrayList<T>();
        try
        {
            String[] columnNames = cr.getColumnNames();
            while(cr.moveToNext()){
                T item = (T) type.newInstance();
                // The item is added before its columns are filled, so a failure partway through a
                // row still leaves that partly filled item in the list.
                list.add(item);

                for(int j=0,len=columnNames.length;j<len;j++){
                    String columnName = columnNames[j];
                    String fieldName = columnName;
                    int columnIndex = cr.getColumnIndex(columnName);
                    // SQL NULL columns are skipped, leaving the field at the value set by the
                    // constructor.
                    if(cr.isNull(columnIndex))
                        continue;
                    java.lang.reflect.Field field = null;
                    if(fieldNameMap != null){
                        try {
                            String tmpName = fieldNameMap.get(columnName);
                            if(tmpName != null){
                                fieldName = tmpName;
                            }
                        }catch (Exception ex){
                            continue;
                        }
                    }
                    try{
                        field = Reflector.Cache.getField(type, fieldName);
                    }catch (Exception ex){
                    }

                    // Columns with no matching field, such as computed or joined columns, are
                    // ignored.
                    if(field == null)
                        continue;
                    Class<?> fieldType = field.getType();
                    Object value = null;

                    TypeSerializer parser = Cache.getParserForType(fieldType);

                    if(parser != null){
                        fieldType = parser.getSerializedType();
                    }
                    if(fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                        value = cr.getInt(columnIndex);
                    }else if(fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                        value = cr.getInt(columnIndex);
                    }else if(fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                        value = cr.getInt(columnIndex);
                    }else if(fieldType.equals(Long.class) || fieldType.equals(long.class))
                    {
                        value = cr.getLong(columnIndex);
                    }
                    else if(fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                        value = cr.getFloat(columnIndex);
                    }else if(fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                        value = cr.getDouble(columnIndex);
                    }
                    else if(fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                        // SQLite has no boolean column type, so booleans come from integers: 0 is
                        // false and any other value is true.
                        value = cr.getInt(columnIndex) != 0;
                    }
                    else if(fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                        // Only the first character of the stored text is kept.
                        value = cr.getString(columnIndex).charAt(0);
                    }else if(fieldType.equals(String.class)) {
                        value = cr.getString(columnIndex);
                    }else if(fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
                        value = cr.getBlob(columnIndex);
                    }

                    if(parser != null && value != null){
                        value = parser.deserialize(value);
                    }

                    // A field whose type matches none of the branches is still set, with null.
                    Reflector.set(item, value, fieldName);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            // The cursor is closed here, after the last row or an exception.
            cr.close();
        }
        return list;
    }


    /**
     * Converts the Gson tree to org.json by writing it to text and parsing that text again.
     */
    public static void fill(Object model, JsonObject json) throws JSONException, ClassNotFoundException {
        JSONObject jsonObject = new JSONObject(json.toString());
        fill(model, jsonObject);
    }

    public static void fill(Object model, JSONObject json) throws JSONException, ClassNotFoundException {
        fill(model, json, null);
    }

    /**
     * Walks every key in the JSON object, and keys without a field are copied unchanged into
     * othersOut when it is given. Unlike the cursor path, a JSON null is written to the field as
     * null rather than skipped. A failure from Reflector.set is printed, and the loop goes on with
     * the next key.
     */
    public static void fill(Object model, JSONObject json, JSONObject othersOut) throws JSONException, ClassNotFoundException {
        Iterator<String> it = json.keys();
        while (it.hasNext()){
            String fieldName = it.next();
            java.lang.reflect.Field field = null;
            try {
                // Only NoSuchFieldException is caught here; other lookup errors propagate to the
                // caller.
                field = Reflector.Cache.getField(model.getClass(), fieldName);
            }catch (NoSuchFieldException ex){
            }
            if(field == null){
                if(othersOut != null){
                    othersOut.put(fieldName, json.get(fieldName));
                }
                continue;
            }
            Class<?> fieldType = field.getType();
            Object value = null;
            if(!json.isNull(fieldName)){
                TypeSerializer parser = Cache.getParserForType(fieldType);
                if(parser != null){
                    fieldType = parser.getSerializedType();
                }
                if(fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                    value = json.getInt(fieldName);
                }else if(fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                    value = json.getInt(fieldName);
                }else if(fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                    value = json.getInt(fieldName);
                }else if(fieldType.equals(Long.class) || fieldType.equals(long.class))
                {
                    // A long field, or a serializer stored as long, may arrive as a date string;
                    // Util.getDate parses it and its time in milliseconds is used. If that parse
                    // also fails, the value stays null and the field is set to null.
                    try{
                        // 如果不可用，可能是因为类型错误，所以下面会尝试其他处理
                        value = json.getLong(fieldName);
                    }catch (Exception ex){
                        try{
                            String dateString = json.getString(fieldName);
                            value = Util.getDate(dateString).getTime();
                        }catch (Exception exx){
                            // 有可能是错误转成json格式的日期导致的错误
                            exx.printStackTrace();
                        }
                    }
                }
                else if(fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                    value = json.getDouble(fieldName);
                }else if(fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                    value = json.getDouble(fieldName);
                }
                else if(fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                    try{
                        value = json.getBoolean(fieldName);
                    }catch (Exception ex)
                    {
                        // A boolean given as a number maps 1 to true and any other integer to
                        // false; a value that is neither throws JSONException out of fill.
                        int intVal = json.getInt(fieldName);
                        value = intVal == 1;
                    }
                }
                else if(fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                    value = json.getString(fieldName).charAt(0);
                }else if(fieldType.equals(String.class)) {
                    value = json.getString(fieldName);
                }else if(fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
                    // Text is turned into bytes with the platform default charset.
                    value = json.getString(fieldName).getBytes();
                }else if(fieldType.equals(JSONArray.class)){
                    value = JsonUtil.get(json, fieldName);
                }else if(fieldType.equals(JSONObject.class)) {
                    value = JsonUtil.get(json, fieldName);
                }else if(ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
                    // enum fields are left unset
                }else if(fieldType.equals(ArrayList.class)){
                    // An ArrayList field gets one Map per element of the JSON array, each
                    // converted by ConvertUtil.jsonObjectToMap. If an element is not a JSON
                    // object, getJSONObject throws, the error is printed, and the field is set to
                    // null.
                    try{
                        ArrayList arr = (ArrayList) fieldType.newInstance();
                        JSONArray jsonArray = JsonUtil.getJSONArray(json, fieldName);
                        int len = jsonArray.length();
                        for(int i=0;i<len;i++){
                            JSONObject tmpObj = jsonArray.getJSONObject(i);
                            Map<String,Object> map = ConvertUtil.jsonObjectToMap(tmpObj);
                            arr.add(map);
                        }
                        value = arr;
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                if(parser != null && value != null){
                    value = parser.deserialize(value);
                }
            }
            try{
                Reflector.set(model, value, fieldName);
            }catch (Throwable ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Iterates the model's fields rather than the map's keys, so map entries with no field are
     * ignored and fields with no entry are left untouched. An entry that is present with a null
     * value still goes through the conversion below and is written.
     */
    public static void fill(Object model, Map<String,Object> map) throws JSONException, ClassNotFoundException {
        List<Field> fields = Reflector.Cache.getFieldList(model.getClass());
        for (java.lang.reflect.Field field : fields) {
            String fieldName = field.getName();
            if(!map.containsKey(fieldName))
                continue;
            Class<?> fieldType = field.getType();
            Object value = null;
            {
                TypeSerializer parser = Cache.getParserForType(fieldType);
                if(parser != null){
                    fieldType = parser.getSerializedType();
                }
                if(fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                    value = Util.safeNumber(map.get(fieldName), Byte.class);
                }else if(fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                    value = Util.safeNumber(map.get(fieldName), Short.class);
                }else if(fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                    value = Util.safeNumber(map.get(fieldName), Integer.class);
                }else if(fieldType.equals(Long.class) || fieldType.equals(long.class))
                {
                    // If Util.safeNumber throws, the value is treated as text: first as a
                    // "yyyy-MM-dd HH:mm:ss" timestamp converted to milliseconds, then as a plain
                    // number, so "42" fails the date pattern and ends up as 42L. If the entry is
                    // not a String, the cast fails and the field is set to null.
                    try{
                        // 如果不可用，可能是因为类型错误，所以下面会尝试其他处理
                        value = Util.safeNumber(map.get(fieldName), Long.class);
                    }catch (Exception ex){
                        try{
                            String dateString = (String) map.get(fieldName);
                            try{
                                value = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(dateString).getTime();
                            }catch (Exception exx){
                                value = Long.parseLong(dateString);
                            }
                        }catch (Exception exx){
                            // 有可能是错误转成json格式的日期导致的错误
                            exx.printStackTrace();
                        }
                    }
                }
                else if(fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                    value = Util.safeNumber(map.get(fieldName), Float.class);
                }else if(fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                    value = Util.safeNumber(map.get(fieldName), Double.class);
                }
                else if(fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                    // A Boolean entry is used as is; if the cast fails, the entry is read as an
                    // Integer, so 1 gives true and 0 gives false.
                    try{
                        value = (Boolean)map.get(fieldName);
                    }catch (Exception ex)
                    {
                        int intVal = (Integer)map.get(fieldName);
                        value = intVal == 1;
                    }
                }
                else if(fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                    // Expects a String entry and keeps its first character.
                    value = ((String) map.get(fieldName)).charAt(0);
                }else if(fieldType.equals(String.class)) {
                    value = map.get(fieldName);
                }else if(ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
                }

                if(parser != null && value != null){
                    value = parser.deserialize(value);
                }
                Reflector.set(model, value, fieldName);
            }
        }
    }


    /**
     * Returns an empty list for a null array. Each element must be a JSON object, and each model
     * is filled without collecting unknown keys.
     */
    public static <T> List<T> jsonArrayToList(JSONArray jsonArray, Class<T> type) throws Exception {
        List<T> list = new ArrayList<T>();
        if(jsonArray != null){
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                T model = type.newInstance();
                fill(model, json);
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Works like jsonArrayToList but fills each model from a map; a null list gives an empty list.
     */
    public static <T> List<T> mapListToList(List<Map<String, Object>> mapList, Class<T> type) throws Exception {
        List<T> list = new ArrayList<T>();
        if(mapList != null){
            int count = mapList.size();
            for (int i = 0; i < count; i++) {
                Map<String, Object> json = mapList.get(i);
                T model = type.newInstance();
                fill(model, json);
                list.add(model);
            }
        }
        return list;
    }


    /**
     * Returns null for a null object instead of an empty instance.
     */
    public static <T> T jsonToObject(JSONObject jsonObject, Class<T> type) throws Exception {
        if(jsonObject == null)
            return null;
        T model = type.newInstance();
        fill(model, jsonObject);
        return model;
    }
}
