package net.lanvevan.link.secure.crypto.sm2;

/**
 * Key reading and SM2 encryption, decryption, signing and verification over byte arrays. In
 * JavaSM2, malformed input makes these throw unchecked exceptions, except verify, which returns
 * false for invalid keys or signatures.
 */
public interface SM2 {

    /**
     * read x509Base64 privateKey
     * @return private key
     */
    public byte[] readPrivateKey(String content);

    /**
     * read x509Base64 certificate，and return public key
     * @return public key
     */
    public byte[] readPublicKey(String x509Base64);

    /**
     * encrypt data by public key
     * @param publicKey public key
     * @param data data to be encrypted
     * @return encrypted data
     */
    public byte[] encrypt(byte[] publicKey, byte[] data);

    /**
     * decrypt data by private key
     * @param privateKey private key
     * @param data data to be decrypted
     * @return decrypted
     */
    public byte[] decrypt(byte[] privateKey, byte[] data);

    /**
     * sign data by private key
     * @param privateKey private key
     * @param data data to be signed
     * @return sign data
     */
    public byte[] sign(byte[] privateKey, byte[] data);

    /**
     * verify data by public key
     * @param publicKey public key
     * @param data data to verify sign
     * @param sign sign data already have
     * @return true : success， false : failure
     */
    public boolean verify(byte[] publicKey, byte[] data, byte[] sign);
}
