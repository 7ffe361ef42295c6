/* Stand-in for the maker's repackaged commons-lang (not served): plain Java. */
package org.apaches.commons.lang;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(long[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(Object[] array, Object value) {
        if (array == null)
            return false;
        for (Object o : array) {
            if (o == null ? value == null : o.equals(value))
                return true;
        }
        return false;
    }

    public static boolean contains(int[] array, int value) {
        if (array == null)
            return false;
        for (int v : array)
            if (v == value)
                return true;
        return false;
    }

    public static boolean contains(long[] array, long value) {
        if (array == null)
            return false;
        for (long v : array)
            if (v == value)
                return true;
        return false;
    }
}
