/*
 * Serializable settings for the object store, read and written only through accessors. They hold a
 * bucket name, external and internal addresses, an s3Encrypt value and a direct-connection flag.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * The object store (S3) the network disk uploads file blocks to.
 */
public class S3ConfigModel implements Serializable {
    protected String id;

    protected String bucketName;

    /**
     * extranet and intranet are two separate addresses of the same store. This class does not
     * choose between them, so that choice is left to callers.
     */
    protected String extranet;

    protected String intranet;

    /**
     * Kept as a String exactly as delivered and not parsed into a flag here.
     */
    protected String s3Encrypt;

    /**
     * A primitive boolean, so it is false unless it is set. Its setter is setDirectConnection,
     * without the is prefix.
     */
    protected boolean isDirectConnection;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getExtranet() {
        return extranet;
    }

    public void setExtranet(String extranet) {
        this.extranet = extranet;
    }

    public String getIntranet() {
        return intranet;
    }

    public void setIntranet(String intranet) {
        this.intranet = intranet;
    }

    public String getS3Encrypt() {
        return s3Encrypt;
    }

    public void setS3Encrypt(String s3Encrypt) {
        this.s3Encrypt = s3Encrypt;
    }

    public boolean isDirectConnection() {
        return isDirectConnection;
    }

    public void setDirectConnection(boolean isDirectConnection) {
        this.isDirectConnection = isDirectConnection;
    }

}
