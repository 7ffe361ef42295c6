package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.Date;

/**
 * A pinned conversation as the server lists it: the chat target id and when it was pinned.
 */
@Table(name = "MsgStick")
public class DMsgStickModel extends BaseModel implements Serializable {
    @PrimaryKey
    @Column
    protected String stickId;

    @Column
    protected Date stickTime;

    public String getStickId() {
        return stickId;
    }

    public void setStickId(String stickId) {
        this.stickId = stickId;
    }

    public Date getStickTime() {
        return stickTime;
    }

    public void setStickTime(Date stickTime) {
        this.stickTime = stickTime;
    }

}
