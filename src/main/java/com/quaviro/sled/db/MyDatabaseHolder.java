package com.quaviro.sled.db;

import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DInteractionNodeModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserOrgRelationModel;

/**
 * The DBFlow models of the logged-in user's database (the one ActiveAndroid opened). The main
 * tables are created when the database opens; any other model's table when it is first used.
 */
public class MyDatabaseHolder extends com.raizlabs.android.dbflow.config.DatabaseHolder {

    public MyDatabaseHolder(SQLiteDatabaseCompat db) {
        super(db);
        addModel(DUserModel.class);
        addModel(DOrganizationModel.class);
        addModel(DUserOrgRelationModel.class);
        addModel(DGroupModel.class);
        addModel(DGroupUserRelationModel.class);
        addModel(DAccountModel.class);
        addModel(DMessageModel.class);
        addModel(DChatConversationModel.class);
        // AuthManager's onOpen checks this table's columns right after the holder has opened
        addModel(DInteractionNodeModel.class);
    }
}
