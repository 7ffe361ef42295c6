/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid.util;

import com.activeandroid.Model;

import java.util.Date;
import java.util.List;

/** Turns query arguments into bound values: booleans 1/0, dates milliseconds, models their id. */
public final class ArgumentList {
    private ArgumentList() {}

    public static void add(List<Object> out, Object[] args) {
        if (args == null) return;
        for (Object a : args) {
            if (a instanceof Boolean) a = ((Boolean) a) ? 1 : 0;
            else if (a instanceof Date) a = ((Date) a).getTime();
            else if (a instanceof Model) a = ((Model) a).getMId();
            else if (a instanceof Enum) a = ((Enum<?>) a).name();
            out.add(a);
        }
    }

    public static String[] toStrings(List<Object> args) {
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) out[i] = args.get(i) == null ? null : String.valueOf(args.get(i));
        return out;
    }
}
