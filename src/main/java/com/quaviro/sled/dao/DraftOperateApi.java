package com.quaviro.sled.dao;

import com.quaviro.sled.model.DraftModel;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.List;

/** Stores and lists the microblog drafts of a user. */
public class DraftOperateApi {
    private static final Property<String> USER_ID = new Property<String>(DraftModel.class, "userId");
    private static final Property<String> DRAFT_DATE = new Property<String>(DraftModel.class, "draftDate");

    /** Saves the draft (replacing the one with the same id). */
    public static void saveDraft(DraftModel draftModel) {
        draftModel.save();
    }

    /** The user's drafts, newest first. */
    public static List<DraftModel> getDraftsByUserId(String userId) {
        return new Select().from(DraftModel.class).where(USER_ID.eq(userId)).orderBy(DRAFT_DATE, false).queryList();
    }

    /** The user's drafts of the given date. */
    public static List<DraftModel> getDraftsByUserDate(String userId, String date) {
        return new Select().from(DraftModel.class).where(USER_ID.eq(userId)).and(DRAFT_DATE.eq(date)).queryList();
    }
}
