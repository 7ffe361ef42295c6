package com.quaviro.sled.db.compat;

/**
 * One transaction on a database: begin, mark successful, end (commits when marked, rolls back
 * otherwise). endTransaction without a begun transaction does nothing.
 */
public class TransactionTask {
    private final SQLiteDatabaseCompat db;
    private boolean begun;

    TransactionTask(SQLiteDatabaseCompat db) {
        this.db = db;
    }

    public void beginTransaction() {
        db.beginTransaction();
        begun = true;
    }

    public void setTransactionSuccessful() {
        if (begun)
            db.setTransactionSuccessful();
    }

    public void endTransaction() {
        if (begun) {
            begun = false;
            db.endTransaction();
        }
    }
}
