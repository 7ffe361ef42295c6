/* Stand-in for the maker's Gson helpers (com.google.gson.extension, not served): Gson instances set up for the app's models. */
package com.google.gson.extension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gson set up for the app's models: org.json JSONObject/JSONArray fields are written and read as
 * plain JSON; dates are written as milliseconds and read from milliseconds or from
 * "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd'T'HH:mm:ss" / "yyyy-MM-dd" text; booleans are also read from
 * 0/1 and from "true"/"false" text.
 */
public final class GsonFactory {
    private static Gson gson;
    private static Gson exposeGson;

    private GsonFactory() {}

    public static synchronized Gson getGson() {
        if (gson == null) gson = createGsonBuilder().create();
        return gson;
    }

    /** Gson that only takes the fields marked @Expose. */
    public static synchronized Gson getExposeGson() {
        if (exposeGson == null) exposeGson = createGsonBuilderWithExpose().create();
        return exposeGson;
    }

    public static GsonBuilder createGsonBuilder() {
        return new GsonBuilder()
                .registerTypeAdapter(JSONObject.class, new OrgJsonAdapter<JSONObject>(true).nullSafe())
                .registerTypeAdapter(JSONArray.class, new OrgJsonAdapter<JSONArray>(false).nullSafe())
                .registerTypeAdapter(Date.class, new DateAdapter().nullSafe())
                .registerTypeAdapter(boolean.class, new BooleanAdapter())
                .registerTypeAdapter(Boolean.class, new BooleanAdapter().nullSafe());
    }

    public static GsonBuilder createGsonBuilderWithExpose() {
        return createGsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    private static final class OrgJsonAdapter<T> extends TypeAdapter<T> {
        private final boolean object;

        OrgJsonAdapter(boolean object) {
            this.object = object;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            out.jsonValue(value.toString());
        }

        @Override
        @SuppressWarnings("unchecked")
        public T read(JsonReader in) throws IOException {
            JsonElement e = JsonParser.parseReader(in);
            String text = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            try {
                return (T) (object ? new JSONObject(text) : new JSONArray(text));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }
    }

    private static final class DateAdapter extends TypeAdapter<Date> {
        private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) return new Date(in.nextLong());
            String text = in.nextString().trim();
            if (text.isEmpty()) return null;
            if (text.matches("-?\\d+")) return new Date(Long.parseLong(text));
            for (String f : FORMATS) {
                try {
                    return new SimpleDateFormat(f, Locale.US).parse(text);
                } catch (ParseException ignored) {
                    // next format
                }
            }
            throw new IOException("Unparseable date: " + text);
        }
    }

    private static final class BooleanAdapter extends TypeAdapter<Boolean> {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            out.value(value != null && value);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken t = in.peek();
            if (t == JsonToken.NULL) {
                in.nextNull();
                return false;
            }
            if (t == JsonToken.BOOLEAN) return in.nextBoolean();
            if (t == JsonToken.NUMBER) return in.nextDouble() != 0;
            String s = in.nextString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
    }
}
