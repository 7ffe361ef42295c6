/*
 * Wraps a BaseDiskSdkClient given at construction and forwards getService to its
 * _getDiskSdkService, so callers reach the disk Retrofit service through this holder.
 */
package com.quaviro.sled.http;

import com.quaviro.sdk.disk.BaseDiskSdkClient;

/**
 * Gives access to a disk client's Retrofit service.
 */
public class DiskSdkService {
    protected BaseDiskSdkClient diskSdkClient;

    public DiskSdkService(BaseDiskSdkClient diskSdkClient) {
        this.diskSdkClient = diskSdkClient;
    }

    public BaseDiskSdkClient getDiskSdkClient() {
        return diskSdkClient;
    }

    public IDiskSdkService getService() {
        return diskSdkClient._getDiskSdkService();
    }
}
