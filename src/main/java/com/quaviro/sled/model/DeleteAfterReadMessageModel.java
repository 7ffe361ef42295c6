/*
 * Keeps in DBFlow the ids of burn-after-reading messages the user has read, so that each read
 * notice can still be sent. getList returns everything pending, and delete removes a single id
 * once its notice is handled.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.ArrayList;
import java.util.List;

/**
 * A burn-after-reading message the user has read: its read notice still has to be sent.
 */
@Table(name = "DeleteAfterReadMessage")
public class DeleteAfterReadMessageModel extends BaseModel {
    /**
     * As the primary key, each message id appears at most once, so adding an id again keeps a
     * single row.
     */
    @PrimaryKey
    @Column
    protected String msgId;


    /**
     * Returns all pending rows; the query sets no order, so none should be assumed.
     */
    public static List<DeleteAfterReadMessageModel> getList() {
        return new Select().from(DeleteAfterReadMessageModel.class).queryList();
    }

    public static void delete(String msgId) {
        // Builds the column handle inline; deleting an id that has no row changes nothing.
        new Delete().from(DeleteAfterReadMessageModel.class)
                .where(new Property<String>(DeleteAfterReadMessageModel.class, "msgId").eq(msgId)).execute();
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

}
