package com.quaviro.sled.interfaces;

import java.util.List;

/**
 * A disk file list page inside Disk2SelectFragment, which drives "select all" through it.
 */
public interface IDiskListCommon {

    /**
     * Every row the page shows (DiskModel items and any other row objects).
     */
    List<Object> getAllData();

    /**
     * Redraws the rows after the selection changed.
     */
    void notifyDataChanged();
}
