package com.quaviro.sled.db;

/** Helpers for building SQL. */
public class SqlUtils {

    /** The LIKE pattern matching text that contains keyword (the pattern is bound as a parameter). */
    public static String formatFuzzySearch(String keyword) {
        return "%" + (keyword == null ? "" : keyword.trim()) + "%";
    }
}
