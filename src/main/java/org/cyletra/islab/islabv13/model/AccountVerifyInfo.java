/*
 * Carries one device's registration as ten values, all set once by the constructor and read only
 * through getters, so whatever serializes it sees exactly what the caller passed in.
 */
package org.cyletra.islab.islabv13.model;

/**
 * What a device registers with the key server (sent as JSON; byte arrays as Base64).
 */
public class AccountVerifyInfo {
    private String code;
    private String from;
    private String openId;
    /**
     * Both times are stored as raw long values; nothing here compares them or checks that creation
     * comes before expiry.
     */
    private long signedPreKeyCreateTime;
    private long signedPreKeyExpireTime;
    private byte[] signature;
    private byte[] identityPublicKey;
    private byte[] signedPrePublicKey;
    private byte[] ephemeralPublicKey;
    private byte[] fingerPrint;

    /**
     * Arguments are stored as given, without checks or copies: nulls are kept, and each byte array
     * stays shared with the caller, so changing it afterwards changes what this object returns.
     */
    public AccountVerifyInfo(String code, String from, String openId, long signedPreKeyCreateTime, long signedPreKeyExpireTime,
                             byte[] signature, byte[] identityPublicKey, byte[] signedPrePublicKey, byte[] ephemeralPublicKey,
                             byte[] fingerPrint) {
        this.code = code;
        this.from = from;
        this.openId = openId;
        this.signedPreKeyCreateTime = signedPreKeyCreateTime;
        this.signedPreKeyExpireTime = signedPreKeyExpireTime;
        this.signature = signature;
        this.identityPublicKey = identityPublicKey;
        this.signedPrePublicKey = signedPrePublicKey;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.fingerPrint = fingerPrint;
    }

    public String getCode() {
        return code;
    }

    public String getFrom() {
        return from;
    }

    public String getOpenId() {
        return openId;
    }

    public long getSignedPreKeyCreateTime() {
        return signedPreKeyCreateTime;
    }

    public long getSignedPreKeyExpireTime() {
        return signedPreKeyExpireTime;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getIdentityPublicKey() {
        return identityPublicKey;
    }

    public byte[] getSignedPrePublicKey() {
        return signedPrePublicKey;
    }

    public byte[] getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    public byte[] getFingerPrint() {
        return fingerPrint;
    }
}
