/*
 * Stores one draft as a DBFlow table row keyed by draftId and carries it between Android
 * components as a Parcelable. The parcel constructor reads the six fields in exactly the order
 * writeToParcel writes them, and CREATOR is what Android uses to rebuild instances. Those two
 * methods must therefore change together.
 */
package com.quaviro.sled.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A microblog draft of a user: draftData is the serialized tweet, draftDate the day it was written.
 */
@Table(name = "Draft")
public class DraftModel extends BaseModel implements Parcelable {
    /**
     * The draft's key: saving another row with the same draftId overwrites the stored one instead
     * of adding a second row.
     */
    @PrimaryKey
    @Column
    protected String draftId;

    @Column
    protected String userId;

    @Column
    protected int draftType;

    @Column
    protected String draftTitle;

    @Column
    protected String draftData;

    @Column
    protected String draftDate;


    public DraftModel() {
    }

    /**
     * Reads in the same sequence writeToParcel writes: id, user, type as an int, title, data,
     * date. A mismatch would shift every later value into the wrong field.
     */
    protected DraftModel(Parcel in) {
        draftId = in.readString();
        userId = in.readString();
        draftType = in.readInt();
        draftTitle = in.readString();
        draftData = in.readString();
        draftDate = in.readString();
    }

    /**
     * Android looks up this static field by name when unparceling a DraftModel. newArray only
     * allocates, so each slot is left null.
     */
    public static final Creator<DraftModel> CREATOR = new Creator<DraftModel>() {
        @Override
        public DraftModel createFromParcel(Parcel in) {
            return new DraftModel(in);
        }

        @Override
        public DraftModel[] newArray(int size) {
            return new DraftModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(draftId);
        dest.writeString(userId);
        dest.writeInt(draftType);
        dest.writeString(draftTitle);
        dest.writeString(draftData);
        dest.writeString(draftDate);
    }

    public String getDraftId() {
        return draftId;
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDraftType() {
        return draftType;
    }

    public void setDraftType(int draftType) {
        this.draftType = draftType;
    }

    public String getDraftTitle() {
        return draftTitle;
    }

    public void setDraftTitle(String draftTitle) {
        this.draftTitle = draftTitle;
    }

    public String getDraftData() {
        return draftData;
    }

    public void setDraftData(String draftData) {
        this.draftData = draftData;
    }

    public String getDraftDate() {
        return draftDate;
    }

    public void setDraftDate(String draftDate) {
        this.draftDate = draftDate;
    }

}
