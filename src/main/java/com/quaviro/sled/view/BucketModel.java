package com.quaviro.sled.view;

import java.io.Serializable;

/**
 * One album (media store bucket) of the image picker: its id and name, how many items it holds
 * and the path of the picture shown as its cover.
 */
public class BucketModel implements Serializable {
    public String bucketId;
    public String bucketName;
    public int count;
    public String coverPath;

    public BucketModel() {
    }

    public BucketModel(String bucketId, String bucketName, int count, String coverPath) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.count = count;
        this.coverPath = coverPath;
    }
}
