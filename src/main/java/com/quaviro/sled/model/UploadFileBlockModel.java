/*
 * Keeps the blocks a file is cut into for upload in the UploadFileBlock table, one row per block,
 * tied to its file by sourceFilePath. The queries return a file's blocks in ascending localOrder.
 * They return either all blocks or only those on one side of the STATE_FINISHED check, so the
 * unfinished and finished lists together make up the full list. clear removes both the rows and
 * the temporary block files on disk.
 */
package com.quaviro.sled.model;

import com.google.gson.annotations.Expose;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.List;

/**
 * One block of a file being uploaded to the network disk; state STATE_FINISHED (90) once the server
 * registered it.
 */
@Table(name = "UploadFileBlock")
public class UploadFileBlockModel extends BaseModel {
    /**
     * Assigned by the database on insert, so each block of a file gets its own row.
     */
    @PrimaryKey(autoincrement = true)
    @Column
    protected long id;

    @Column
    protected String sourceFilePath;

    @Column
    protected String tempFilePath;

    @Column
    @Expose
    protected String blockId;

    @Column
    @Expose
    protected String dataId;

    @Column
    @Expose
    protected int version;

    @Column
    @Expose
    protected String strongHash;

    @Column
    @Expose
    protected long weakHash;

    @Column
    @Expose
    protected int localOrder;

    @Column
    @Expose
    protected long size;

    /**
     * Any value other than STATE_FINISHED counts as unfinished in getUnFinishedList, including the
     * initial 0.
     */
    @Column
    protected int state;


    public static final int STATE_FINISHED = 90;

    /**
     * These property names must equal the column names, which DBFlow takes from the field names
     * here, so renaming a field breaks these queries.
     */
    private static final Property<String> SOURCE = new Property<String>(UploadFileBlockModel.class, "sourceFilePath");
    private static final Property<Integer> STATE = new Property<Integer>(UploadFileBlockModel.class, "state");
    private static final Property<Integer> ORDER = new Property<Integer>(UploadFileBlockModel.class, "localOrder");

    public static List<UploadFileBlockModel> getList(String sourceFilePath) {
        // orderBy(ORDER, true) sorts ascending, so the block with the lowest localOrder comes
        // first whatever order the rows were saved in.
        return new Select().from(UploadFileBlockModel.class).where(SOURCE.eq(sourceFilePath)).orderBy(ORDER, true).queryList();
    }

    public static List<UploadFileBlockModel> getUnFinishedList(String sourceFilePath) {
        // notEq also matches a block whose state was never set and is still 0.
        return new Select().from(UploadFileBlockModel.class).where(SOURCE.eq(sourceFilePath))
                .and(STATE.notEq(STATE_FINISHED)).orderBy(ORDER, true).queryList();
    }

    public static List<UploadFileBlockModel> getFinishedList(String sourceFilePath) {
        return new Select().from(UploadFileBlockModel.class).where(SOURCE.eq(sourceFilePath))
                .and(STATE.eq(STATE_FINISHED)).orderBy(ORDER, true).queryList();
    }

    /** Deletes the blocks of the file and their temporary files. */
    public static void clear(String sourceFilePath) {
        // The temp files are deleted before the rows because their paths are stored only in these
        // rows; a failed File.delete is ignored and that file stays on disk.
        for (UploadFileBlockModel m : getList(sourceFilePath)) {
            if (m.getTempFilePath() != null)
                new java.io.File(m.getTempFilePath()).delete();
        }
        // Deletes every row of the file in one statement, finished or not.
        new Delete().from(UploadFileBlockModel.class).where(SOURCE.eq(sourceFilePath)).execute();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getStrongHash() {
        return strongHash;
    }

    public void setStrongHash(String strongHash) {
        this.strongHash = strongHash;
    }

    public long getWeakHash() {
        return weakHash;
    }

    public void setWeakHash(long weakHash) {
        this.weakHash = weakHash;
    }

    public int getLocalOrder() {
        return localOrder;
    }

    public void setLocalOrder(int localOrder) {
        this.localOrder = localOrder;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

}
