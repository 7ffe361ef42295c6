/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.structure.database;

/** A compiled statement the generated adapters bind values into (positions are 1-based). */
public interface DatabaseStatement {
    void bindString(int index, String value);
    void bindNull(int index);
    void bindLong(int index, long value);
    void bindDouble(int index, double value);
    void bindBlob(int index, byte[] value);
}
