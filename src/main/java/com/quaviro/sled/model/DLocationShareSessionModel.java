/*
 * Keeps per-conversation location sharing state in the LocationShareSession table. Every read goes
 * through getLocationShareRecord, which matches both talkWithType and localSessionId. isJoin,
 * isRunning and saveIsJoin each run it with querySingle, and a missing row reads as not joined and
 * not running. Only saveIsJoin writes, and it changes just the join flag; nothing in this class
 * sets isRunning, sessionId or memberCount.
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
 * A location sharing session of a conversation (localSessionId names the conversation): whether it
 * runs and whether this user joined.
 */
@Table(name = "LocationShareSession")
public class DLocationShareSessionModel extends BaseModel {
    /**
     * The primary key on its own; talkWithType is only a filter in the lookups, not part of the
     * key.
     */
    @PrimaryKey
    @Column
    protected String localSessionId;

    @Column
    protected String sessionId;

    @Column
    protected int talkWithType;

    @Column
    protected int memberCount;

    @Column
    protected boolean isJoin;

    @Column
    protected boolean isRunning;


    /**
     * Built once from column name strings, which must match the fields localSessionId and
     * talkWithType.
     */
    private static final Property<String> LOCAL_SESSION_ID = new Property<String>(DLocationShareSessionModel.class, "localSessionId");
    private static final Property<Integer> TALK_WITH_TYPE = new Property<Integer>(DLocationShareSessionModel.class, "talkWithType");

    /**
     * Returns the unexecuted query, so each caller picks querySingle or another fetch.
     */
    public static Where<DLocationShareSessionModel> getLocationShareRecord(int talkWithType, String localSessionId) {
        return new Select().from(DLocationShareSessionModel.class)
                .where(TALK_WITH_TYPE.eq(talkWithType)).and(LOCAL_SESSION_ID.eq(localSessionId));
    }

    /**
     * No stored row gives false.
     */
    public static boolean isJoin(int talkWithType, String localSessionId) {
        DLocationShareSessionModel m = getLocationShareRecord(talkWithType, localSessionId).querySingle();
        return m != null && m.isJoin();
    }

    public static boolean isRunning(int talkWithType, String localSessionId) {
        DLocationShareSessionModel m = getLocationShareRecord(talkWithType, localSessionId).querySingle();
        return m != null && m.isRunning();
    }

    /** Stores whether this user takes part in the session (the row is made when missing). */
    public static void saveIsJoin(boolean join, int talkWithType, String localSessionId) {
        // Reading first keeps the sessionId, memberCount and isRunning of an existing row when
        // only the join flag changes.
        DLocationShareSessionModel m = getLocationShareRecord(talkWithType, localSessionId).querySingle();
        if (m == null) {
            // A new row starts with sessionId null, memberCount 0 and isRunning false from the
            // field defaults, so isRunning stays false after a first saveIsJoin(true, ...).
            m = new DLocationShareSessionModel();
            m.setLocalSessionId(localSessionId);
            m.setTalkWithType(talkWithType);
        }
        m.setJoin(join);
        // save stores the row whether it was just created or loaded.
        m.save();
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public boolean isJoin() {
        return isJoin;
    }

    public void setJoin(boolean isJoin) {
        this.isJoin = isJoin;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

}
