/*
 * Stores blog labels in the BlogLabel table through DBFlow annotations, keyed by id, and reads
 * them back sorted by labelOrder. It also travels between Android components as a Parcelable,
 * whose Parcel constructor must read fields in the order writeToParcel writes them. getStyleColor
 * maps any style number onto a row of a fixed palette, and two nested Serializable classes carry
 * label lists along with a blog id and flags.
 */
package com.quaviro.sled.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A microblog label (tab); style picks its colours (getStyleColor). Labels are equal when their ids are.
 */
@Table(name = "BlogLabel")
public class DBlogLabelModel extends BaseModel implements Serializable, Parcelable {
    /**
     * Primary key, and the only field equals and hashCode look at.
     */
    @PrimaryKey
    @Column
    protected String id;

    @Column
    protected String name;

    /**
     * Sort key for getAllBlogLabelModel.
     */
    @Column
    protected int labelOrder;

    @Column
    protected int naviType;

    /**
     * Selects a palette row through getStyleColor.
     */
    @Column
    protected int style;


    /** The key of the label tabs among the blog tabs. */
    public static String getDataKey() {
        return "label";
    }

    /** The stored labels in their order. */
    public static List<DBlogLabelModel> getAllBlogLabelModel() {
        // The true argument sorts ascending, so the lowest labelOrder comes first; the property is
        // built from the literal "labelOrder", which must stay equal to the field's column name.
        return new Select().from(DBlogLabelModel.class).orderBy(new Property<Integer>(DBlogLabelModel.class, "labelOrder"), true).queryList();
    }

    /**
     * Each row holds three ARGB ints in the order getStyleColor documents; adding rows raises the
     * number of styles before they wrap around.
     */
    private static final int[][] STYLE_COLORS = {
            {0xFF1565C0, 0xFFE3F2FD, 0xFF1565C0},
            {0xFF2E7D32, 0xFFE8F5E9, 0xFF2E7D32},
            {0xFFBF360C, 0xFFFFF3E0, 0xFFBF360C},
            {0xFFC62828, 0xFFFFEBEE, 0xFFC62828},
            {0xFF8E24AA, 0xFFF3E5F5, 0xFF8E24AA},
            {0xFF00695C, 0xFFE0F2F1, 0xFF00695C},
    };

    /** The colours of a style: [0] text, [1] tag background, [2] label background. */
    public static int[] getStyleColor(int style) {
        // Negative styles fall back to row 0 and the rest wrap with modulo. With 6 rows: style 2
        // gives row 2, style 7 gives row 1, style -3 gives row 0.
        int i = style < 0 ? 0 : style % STYLE_COLORS.length;
        // A copy, so a caller that writes into the result cannot alter the shared palette.
        return STYLE_COLORS[i].clone();
    }

    /** The labels of a blog as set by the user (event posted after saving them). */
    public static class BlogLabelModelList implements Serializable {
        protected String blogId;
        protected ArrayList<DBlogLabelModel> blogLabelModels;
        protected ArrayList<DBlogLabelModel> srcBlogLabelModels;
        protected boolean isDelete;
        protected boolean isComment;

        public String getBlogId() { return blogId; }
        public void setBlogId(String blogId) { this.blogId = blogId; }
        public ArrayList<DBlogLabelModel> getBlogLabelModels() { return blogLabelModels; }
        public void setBlogLabelModels(ArrayList<DBlogLabelModel> blogLabelModels) { this.blogLabelModels = blogLabelModels; }
        public ArrayList<DBlogLabelModel> getSrcBlogLabelModels() { return srcBlogLabelModels; }
        public void setSrcBlogLabelModels(ArrayList<DBlogLabelModel> srcBlogLabelModels) { this.srcBlogLabelModels = srcBlogLabelModels; }
        public boolean isDelete() { return isDelete; }
        public void setDelete(boolean delete) { isDelete = delete; }
        public boolean isComment() { return isComment; }
        public void setComment(boolean comment) { isComment = comment; }
    }

    /** All the labels (event posted when the label list changed). */
    public static class AllBlogLabelModelList implements Serializable {
        protected List<DBlogLabelModel> blogLabelModels;

        public List<DBlogLabelModel> getBlogLabelModels() { return blogLabelModels; }
        public void setBlogLabelModels(List<DBlogLabelModel> blogLabelModels) { this.blogLabelModels = blogLabelModels; }
    }

    /**
     * Written out because declaring the Parcel constructor removes the implicit no-argument one.
     */
    public DBlogLabelModel() {
    }

    /**
     * Reads id, name, labelOrder, naviType, style in exactly the order writeToParcel writes them;
     * a change on either side must be mirrored on the other.
     */
    protected DBlogLabelModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        labelOrder = in.readInt();
        naviType = in.readInt();
        style = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<DBlogLabelModel> CREATOR = new Creator<DBlogLabelModel>() {
        @Override
        public DBlogLabelModel createFromParcel(Parcel in) {
            return new DBlogLabelModel(in);
        }

        @Override
        public DBlogLabelModel[] newArray(int size) {
            return new DBlogLabelModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(labelOrder);
        dest.writeInt(naviType);
        dest.writeInt(style);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DBlogLabelModel))
            return false;
        // Two labels with null ids are unequal unless they are the same object, e.g. two fresh
        // DBlogLabelModel() instances differ.
        return id != null && id.equals(((DBlogLabelModel) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; this agrees with equals, since null-id labels equal only
        // themselves.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLabelOrder() {
        return labelOrder;
    }

    public void setLabelOrder(int labelOrder) {
        this.labelOrder = labelOrder;
    }

    public int getNaviType() {
        return naviType;
    }

    public void setNaviType(int naviType) {
        this.naviType = naviType;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

}
