package org.cyletra.islab.islabv13.model;

/**
 * A signed pre-key: its id, lifetime, key pair, the identity key's signature over the public key, the
 * identity public key and the fingerprint (first 8 bytes of the public key's hash).
 */
public class SignedPreKeyInfo {
    public int id;
    public long createTime;
    public long expireTime;
    public byte[] publicKey;
    public byte[] privateKey;
    public byte[] signature;
    public byte[] identityPublicKey;
    public byte[] fingerPrint;

    public SignedPreKeyInfo(int id, long createTime, long expireTime, byte[] publicKey, byte[] privateKey,
                            byte[] signature, byte[] identityPublicKey, byte[] fingerPrint) {
        this.id = id;
        this.createTime = createTime;
        this.expireTime = expireTime;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.signature = signature;
        this.identityPublicKey = identityPublicKey;
        this.fingerPrint = fingerPrint;
    }
}
