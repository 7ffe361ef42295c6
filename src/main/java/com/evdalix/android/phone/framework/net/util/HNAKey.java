/*
 * Holds the six settings read from the framework's key file as string properties; each setter
 * stores its value unchanged and each getter returns it, with no checks or conversion.
 */
package com.evdalix.android.phone.framework.net.util;

/**
 * The framework's key file (assets): how requests and responses are encrypted ("AES" or "3DES") and
 * the keys, themselves AES-encrypted with the report key.
 */
public class HNAKey {
    /**
     * Kept as given: nothing here checks it against the two named kinds, so any string or null
     * passes through to whoever reads it.
     */
    private String requestType;
    private String responseType;
    /**
     * Each key stays in its stored, encrypted form and is null until its setter runs; decrypting
     * it is left to the reader.
     */
    private String publicKey1;
    private String privateKey1;
    private String publicKey2;
    private String privateKey2;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getPublicKey1() {
        return publicKey1;
    }

    public void setPublicKey1(String publicKey1) {
        this.publicKey1 = publicKey1;
    }

    public String getPrivateKey1() {
        return privateKey1;
    }

    public void setPrivateKey1(String privateKey1) {
        this.privateKey1 = privateKey1;
    }

    public String getPublicKey2() {
        return publicKey2;
    }

    public void setPublicKey2(String publicKey2) {
        this.publicKey2 = publicKey2;
    }

    public String getPrivateKey2() {
        return privateKey2;
    }

    public void setPrivateKey2(String privateKey2) {
        this.privateKey2 = privateKey2;
    }
}
