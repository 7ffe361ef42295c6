package com.quaviro.sled.db;

import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.model.GLoginRecordModel;
import com.quaviro.sled.model.GSaveFileInfoModel;

/**
 * The DBFlow models kept in the app-wide "global" database (not per user): the login records and
 * the saved-file records. Every other model lives in the logged-in user's database (MyDatabaseHolder).
 */
public class GlobalDatabaseHolder extends com.raizlabs.android.dbflow.config.DatabaseHolder {

    public GlobalDatabaseHolder(SQLiteDatabaseCompat db) {
        super(db);
        addModel(GLoginRecordModel.class);
        addModel(GSaveFileInfoModel.class);
    }

    @Override
    protected boolean takesUndeclaredModels() {
        return false;
    }
}
