package org.cyletra.islab.islabv13.model;

/**
 * Result of a key lookup: status "SUCCESS" or "NotFind", the key found (signed pre-key or group key) and,
 * for a user, the identity public key.
 */
public class KeySQLiteHandler {
    public String status;
    public byte[] key;
    public byte[] identityKey;

    public KeySQLiteHandler(String status, byte[] key, byte[] identityKey) {
        this.status = status;
        this.key = key;
        this.identityKey = identityKey;
    }

    public boolean isSuccess() {
        return "SUCCESS".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIdentityKey() {
        return identityKey;
    }
}
