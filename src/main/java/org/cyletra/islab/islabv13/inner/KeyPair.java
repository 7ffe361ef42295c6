package org.cyletra.islab.islabv13.inner;

/**
 * An SM2 key pair: the public key as x || y (64 bytes) and the private key (32 bytes). Made from the
 * 96 bytes generateKeyPair returns (public key first).
 */
public class KeyPair {
    public static final int PUBLIC_KEY_LENGTH = 64;
    public static final int PRIVATE_KEY_LENGTH = 32;

    private byte[] publicKey;
    private byte[] privateKey;

    public KeyPair() {
    }

    public KeyPair(byte[] keyInfo) {
        if (keyInfo == null || keyInfo.length != PUBLIC_KEY_LENGTH + PRIVATE_KEY_LENGTH) {
            throw new IllegalArgumentException("key pair data must be " + (PUBLIC_KEY_LENGTH + PRIVATE_KEY_LENGTH) + " bytes");
        }
        publicKey = new byte[PUBLIC_KEY_LENGTH];
        privateKey = new byte[PRIVATE_KEY_LENGTH];
        System.arraycopy(keyInfo, 0, publicKey, 0, PUBLIC_KEY_LENGTH);
        System.arraycopy(keyInfo, PUBLIC_KEY_LENGTH, privateKey, 0, PRIVATE_KEY_LENGTH);
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }
}
