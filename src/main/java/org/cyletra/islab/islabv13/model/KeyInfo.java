package org.cyletra.islab.islabv13.model;

/**
 * The keys one exchange with the key server uses: the user's random secret, the identity key pair, the
 * server's public key, the key id, the signed pre-key pair and the ephemeral key pair.
 */
public class KeyInfo {
    public byte[] userPrivateKey;
    public byte[] identityPubKey;
    public byte[] identityPriKey;
    public byte[] serverPubKey;
    public byte[] keyId;
    public byte[] signedPrePubKey;
    public byte[] signedPrePriKey;
    public byte[] ephemeralPubKey;
    public byte[] ephemeralPriKey;

    public KeyInfo(byte[] userPrivateKey, byte[] identityPubKey, byte[] identityPriKey, byte[] serverPubKey, byte[] keyId,
                   byte[] signedPrePubKey, byte[] signedPrePriKey, byte[] ephemeralPubKey, byte[] ephemeralPriKey) {
        this.userPrivateKey = userPrivateKey;
        this.identityPubKey = identityPubKey;
        this.identityPriKey = identityPriKey;
        this.serverPubKey = serverPubKey;
        this.keyId = keyId;
        this.signedPrePubKey = signedPrePubKey;
        this.signedPrePriKey = signedPrePriKey;
        this.ephemeralPubKey = ephemeralPubKey;
        this.ephemeralPriKey = ephemeralPriKey;
    }

    /** True when a key needed for an exchange (identity, server, ephemeral) is missing. */
    public boolean isNull() {
        return empty(identityPubKey) || empty(identityPriKey) || empty(serverPubKey) || empty(ephemeralPubKey) || empty(ephemeralPriKey);
    }

    private static boolean empty(byte[] b) {
        return b == null || b.length == 0;
    }
}
