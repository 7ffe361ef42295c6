/*
 * Describes a file moving through pickers and viewers. It is either built from a local File by
 * loadFromFile or filled field by field through setters. loadFromFile derives the name,
 * lower-cased extension, size and image/video/other type, and marks the file local. The path and
 * location getters fall back to diskId when filePath is empty, so a model holding only a
 * slash-started path in diskId still reads as a local file.
 */
package com.quaviro.sled.model;

import java.io.File;
import java.io.Serializable;

/**
 * A file (picture, video, document) as the pickers and viewers pass it: a local file (filePath) or a
 * stored one (diskId), where it came from (source*) and, for a chat file, its message (inlineMsgId).
 */
public class FileModel implements Serializable {
    protected String diskId;

    protected String filename;

    protected String extension;

    protected String filePath;

    protected long fileSize;

    protected int fileType;

    protected int sourceType;

    protected String sourceId;

    protected String sourceName;

    protected String sourceDisplayName;

    protected String thumbPath;

    protected int locatedType;

    protected String inlineMsgId;

    protected boolean isOrigin;

    /**
     * Starts at -1 until a caller sets an index.
     */
    protected int selectedIndex = -1;


    /**
     * Location codes. The field's default of 0 means unset, and getLocatedType resolves that case.
     */
    public static final int LOCATED_TYPE_LOCAL = 1;
    public static final int LOCATED_TYPE_REMOTE = 4;

    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_OTHER = 0;

    /** A model of a local file (name, extension, size, type from the extension). */
    public static FileModel loadFromFile(File file) {
        FileModel m = new FileModel();
        m.loadFile0(file);
        return m;
    }

    /** Same as loadFromFile. */
    public static FileModel loadFile(File file) {
        return loadFromFile(file);
    }

    /**
     * Overwrites any earlier values. fileType is chosen from the extension alone, never from the
     * file's content.
     */
    private void loadFile0(File file) {
        filePath = file.getAbsolutePath();
        filename = file.getName();
        int dot = filename.lastIndexOf('.');
        // Takes the text after the last dot, lower-cased: Photo.JPG gives jpg, .bashrc gives
        // bashrc. A name with no dot gives "", which matches neither list below and so becomes
        // FILE_TYPE_OTHER.
        extension = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase();
        // File.length returns 0 for a missing file, so a path that does not exist still loads,
        // with size 0.
        fileSize = file.length();
        locatedType = LOCATED_TYPE_LOCAL;
        // String.matches needs the whole extension to equal one alternative, so jpgx is
        // FILE_TYPE_OTHER.
        if (extension.matches("jpg|jpeg|png|gif|bmp|webp"))
            fileType = FILE_TYPE_IMAGE;
        else if (extension.matches("mp4|3gp|mov|avi|mkv|wmv"))
            fileType = FILE_TYPE_VIDEO;
        else
            fileType = FILE_TYPE_OTHER;
    }

    public File getFile() {
        return filePath == null ? null : new File(filePath);
    }

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Example: filePath null, locatedType 0 and diskId /sdcard/a.png make getLocatedType return
     * LOCAL, so the disk id is returned. Once locatedType is set explicitly, the stored filePath
     * is returned as it is, even when empty.
     */
    public String getFilePath() {
        // a plain path given as the disk id alone (a light app's picture) is the local file's path
        return (filePath == null || filePath.isEmpty()) && locatedType == 0 && getLocatedType() == LOCATED_TYPE_LOCAL ? diskId : filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceDisplayName() {
        return sourceDisplayName;
    }

    public void setSourceDisplayName(String sourceDisplayName) {
        this.sourceDisplayName = sourceDisplayName;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getLocatedType() {
        // unsaid, a plain path (a light app's picture) is a local file; a url or a stored file's id is not
        String path = filePath == null || filePath.isEmpty() ? diskId : filePath;
        // Example: diskId /sdcard/a.png with no filePath gives LOCAL, while diskId abc123 gives 0.
        // A type set explicitly is returned unchanged.
        return locatedType == 0 && path != null && path.startsWith("/") ? LOCATED_TYPE_LOCAL : locatedType;
    }

    public void setLocatedType(int locatedType) {
        this.locatedType = locatedType;
    }

    public String getInlineMsgId() {
        return inlineMsgId;
    }

    public void setInlineMsgId(String inlineMsgId) {
        this.inlineMsgId = inlineMsgId;
    }

    public boolean isOrigin() {
        return isOrigin;
    }

    public void setOrigin(boolean isOrigin) {
        this.isOrigin = isOrigin;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

}
