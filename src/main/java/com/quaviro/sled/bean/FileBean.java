/*
 * Carries one list entry's name, path and kind, with file_type meant to hold TYPE_FOLDER or
 * TYPE_FILE. Being Serializable lets it travel whole, and the no-arg constructor plus setters let
 * it be filled field by field.
 */
package com.quaviro.sled.bean;

import java.io.Serializable;

/** A file or folder shown in a file list (file_type 0: folder, 1: file). */
public class FileBean implements Serializable {
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_FILE = 1;

    protected String file_name;
    protected String file_path;
    protected int file_type;

    public FileBean() {
    }

    /**
     * Any int is stored as file_type unchecked, so a value other than the two constants is kept as
     * given.
     */
    public FileBean(String file_name, String file_path, int file_type) {
        this.file_name = file_name;
        this.file_path = file_path;
        this.file_type = file_type;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public int getFile_type() {
        return file_type;
    }

    public void setFile_type(int file_type) {
        this.file_type = file_type;
    }
}
