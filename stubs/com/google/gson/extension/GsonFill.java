/* Stand-in for the maker's Gson helpers (com.google.gson.extension, not served): fills an existing object from JSON. */
package com.google.gson.extension;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

/** Reads JSON into an object that already exists: its fields named in the JSON are set, the others kept. */
public final class GsonFill {
    private GsonFill() {}

    public static <T> T fill(GsonBuilder builder, String json, final T target) {
        if (json == null || json.trim().isEmpty()) return target;
        final Class<?> type = target.getClass();
        InstanceCreator<Object> creator = new InstanceCreator<Object>() {
            private boolean used;

            @Override
            public Object createInstance(Type t) {
                if (!used) {
                    used = true;
                    return target;
                }
                try {
                    Constructor<?> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    return c.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        builder.registerTypeAdapter(type, creator).create().fromJson(json, type);
        return target;
    }
}
