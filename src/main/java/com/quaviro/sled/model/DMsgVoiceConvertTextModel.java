/*
 * Stores, per voice message id, the text produced from it, a numeric state and a collapse flag, as
 * a DBFlow row saved and loaded through BaseModel. The static getById fetches the row for one
 * message id, or null.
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

/**
 * The text a voice message was turned into (state 1: done), and whether it is shown collapsed.
 */
@Table(name = "MsgVoiceConvertText")
public class DMsgVoiceConvertTextModel extends BaseModel {
    /**
     * Primary key, so the table holds at most one converted-text row per message id.
     */
    @PrimaryKey
    @Column
    protected String msgId;

    @Column
    protected String convertedText;

    /**
     * Nothing sets a default, so a new instance starts at 0 until setState is called.
     */
    @Column
    protected int state;

    @Column
    protected boolean isCollapse;


    public static DMsgVoiceConvertTextModel getById(String msgId) {
        // A null id returns null without querying; otherwise querySingle gives the matching row or
        // null when there is none.
        if (msgId == null)
            return null;
        // The column is named inline as "msgId", the field name, so renaming the field means
        // changing this string too.
        return new Select().from(DMsgVoiceConvertTextModel.class).where(new Property<String>(DMsgVoiceConvertTextModel.class, "msgId").eq(msgId)).querySingle();
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getConvertedText() {
        return convertedText;
    }

    public void setConvertedText(String convertedText) {
        this.convertedText = convertedText;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isCollapse() {
        return isCollapse;
    }

    public void setCollapse(boolean isCollapse) {
        this.isCollapse = isCollapse;
    }

}
