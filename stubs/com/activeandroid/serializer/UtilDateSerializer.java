/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.serializer;

import java.util.Date;

/** Stores a java.util.Date as its milliseconds. */
public final class UtilDateSerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return Date.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return long.class;
    }

    @Override
    public Object serialize(Object data) {
        return data == null ? null : ((Date) data).getTime();
    }

    @Override
    public Object deserialize(Object data) {
        return data == null ? null : new Date(((Number) data).longValue());
    }
}
