package com.quaviro.sled.http;

/**
 * Retrofit interface of the network disk's open API (created on DISK_URL by DiskSdkClient). The disk
 * calls themselves are made with OkHttp in BaseDiskSdkClient; none is declared here yet.
 */
public interface IDiskSdkService {
}
