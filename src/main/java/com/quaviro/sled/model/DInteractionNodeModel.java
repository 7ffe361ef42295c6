/*
 * Keeps the interaction nodes in the InteractionNode table, one row per nodeId. Its two queries
 * build their Property objects inline from the column names "nodeId" and "orderNo" rather than
 * from a _Table class. Those strings must stay equal to the field names.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;

/**
 * A node (server) of the interconnected enterprises the user can search contacts on.
 */
@Table(name = "InteractionNode")
public class DInteractionNodeModel extends BaseModel implements Serializable {
    @PrimaryKey
    @Column
    protected String nodeId;

    @Column
    protected String nodeName;

    @Column
    protected String shortName;

    /**
     * Sort key of getDefaultQuery, ascending, so orderNo 1 lists before 2; nodes with equal values
     * have no defined order.
     */
    @Column
    protected int orderNo;


    /**
     * A null id returns null without a query; otherwise the row with that key, or null.
     */
    public static DInteractionNodeModel getById(String nodeId) {
        if (nodeId == null)
            return null;
        return new Select().from(DInteractionNodeModel.class).where(new Property<String>(DInteractionNodeModel.class, "nodeId").eq(nodeId)).querySingle();
    }

    /**
     * Has no condition: it selects every node and leaves execution, such as queryList, to the
     * caller.
     */
    public static Where<DInteractionNodeModel> getDefaultQuery() {
        return new Select().from(DInteractionNodeModel.class).orderBy(new Property<Integer>(DInteractionNodeModel.class, "orderNo"), true);
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

}
