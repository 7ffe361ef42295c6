/*
 * Reads one JSON object from a streaming reader into a model instance by reflection, matching each
 * property name to a field of the model's class. For each matched field, the value is read in the
 * field's Java type, or in the stored type of a serializer registered for it and then converted
 * back, and is written with Reflector. Null properties are skipped, properties with no field go to
 * an optional JSONObject through tryReadValue, and any failure is logged with the last property
 * name and rethrown. The reader must sit just before the object's opening brace, and on success it
 * is left after the closing brace.
 */
package com.quaviro.sled.db;

import android2.util.JsonReader;
import android2.util.JsonToken;

import com.activeandroid.Cache;
import com.activeandroid.serializer.TypeSerializer;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.LogPrint;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;

public class JsonReaderHelper {
    public static final String TAG = "JsonReaderHelper";

    public static <T> T readModel(JsonReader reader, Class<?> modelClass) throws Exception {
        return readModel(reader, modelClass, null);
    }

    /**
     * The model class needs an accessible no-argument constructor; the cast to T is unchecked, so
     * a mismatched T fails only where the result is used.
     */
    public static <T> T readModel(JsonReader reader, Class<?> modelClass, JSONObject othersOut) throws Exception {
        T model = (T) modelClass.newInstance();
        return readModel(reader, model, othersOut);
    }


    public static <T> T readModel(JsonReader reader, T model, JSONObject othersOut) throws Exception {
        String lastFieldName = "";
        try {
            reader.beginObject();
            while (reader.hasNext()){
                String fieldName = reader.nextName();
                lastFieldName = fieldName;
                // A null token is consumed and skipped, so the field keeps whatever value the
                // instance already had.
                boolean isNull = reader.peek() == JsonToken.NULL;
                if(isNull){
                    reader.nextNull();
                    continue;
                }

                java.lang.reflect.Field field = null;
                try{
                    // A failed lookup is treated the same as a missing field.
                    field = Reflector.Cache.getField(model.getClass(), fieldName);
                }catch (Exception ex){
                }

                // Values without a matching field are collected into othersOut
                if(field == null) {
                    Object simpleValue = tryReadValue(reader);
                    if (othersOut != null) {
                        othersOut.put(fieldName, simpleValue);
                    }
                    continue;
                }

                Class<?> fieldType = field.getType();
                Object value = null;
                // When a serializer exists, the branches below read its serialized type and the
                // value is converted back at the end; for example, a Date field whose serializer
                // stores Long is read with nextLong.
                TypeSerializer parser = Cache.getParserForType(fieldType);
                if(parser != null){
                    fieldType = parser.getSerializedType();
                }
                if(fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                    value = reader.nextString();
                }else if(fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                    value = reader.nextInt();
                }else if(fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                    value = reader.nextInt();
                }else if(fieldType.equals(Long.class) || fieldType.equals(long.class))
                {
                    try{
                        value = reader.nextLong();
                    }catch (Exception ex){
                        // A Date field sent as text instead of a number is parsed with
                        // AppGlobal.sdf1, and the parser is cleared so the resulting Date is set
                        // directly rather than passed to deserialize.
                        if(field.getType() == Date.class){
                            String dateStr = reader.nextString();
                            parser = null;
                            value = AppGlobal.sdf1.parse(dateStr);
                        }else{
                            throw ex;
                        }
                    }
                }
                else if(fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                    value = reader.nextDouble();
                }else if(fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                    value = reader.nextDouble();
                }
                else if(fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                    try{
                        value = reader.nextBoolean();
                    }catch (Exception ex)
                    {
                        // Booleans sent as numbers are accepted: 1 becomes true and every other
                        // integer becomes false.
                        int intVal = reader.nextInt();
                        value = intVal == 1;
                    }
                }
                else if(fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                    value = reader.nextString();
                }else if(fieldType.equals(String.class)) {
                    value = reader.nextString();
                }else if(fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
                    value = reader.nextString();
                }else {
                    // Skipping keeps the reader aligned with the next property name; without it
                    // the next nextName call would meet an unread value.
                    reader.skipValue();
                    continue;
                }

                if(parser != null && value != null){
                    value = parser.deserialize(value);
                }
                Reflector.set(model, value, fieldName);
            }
            reader.endObject();
        } catch (Exception ex){
            ex.printStackTrace();
            // Records the property being read when the failure happened, then rethrows so callers
            // still see the exception.
            LogPrint.debug(TAG, "lastFieldName:" + lastFieldName);
            throw ex;
        }

        return model;
    }

    /**
     * Tries null, string, boolean, int, long and double reads in that order and returns the first
     * that succeeds, with a null token giving null. If every typed read fails, the value is
     * skipped and null is returned, and any exception from skipping is dropped, so this method
     * never throws.
     */
    public static Object tryReadValue(JsonReader reader) {
        Object value = null;
        try {
            reader.nextNull();
        } catch (Exception e) {
            try {
                value = reader.nextString();
            } catch (Exception e2) {
                try {
                    value = reader.nextBoolean();
                } catch (Exception e3) {
                    try {
                        value = reader.nextInt();
                    } catch (Exception e4) {
                        try {
                            value = reader.nextLong();
                        } catch (Exception e5) {
                            try {
                                value = reader.nextDouble();
                            } catch (Exception e6) {
                                try {
                                    reader.skipValue();
                                } catch (Exception e7) {
                                }
                            }
                        }
                    }
                }
            }
        }

        return value;
    }
}
