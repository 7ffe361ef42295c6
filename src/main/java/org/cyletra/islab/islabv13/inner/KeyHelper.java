/*
 * Wraps native crypto calls for identity keys, signed pre-keys, signatures and ECDH agreement.
 * generateSignedPreKey makes a new pair and signs its public key with the identity private key. It
 * takes the first 8 bytes of a native hash of that public key as the fingerprint and marks the key
 * valid for one week. A helper also builds random alphanumeric strings.
 */
package org.cyletra.islab.islabv13.inner;

import java.security.InvalidKeyException;
import java.util.Random;

import org.cyletra.islab.islabv13.model.SignedPreKeyInfo;
import org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker;

/**
 * <p>
 * KeyHelper 三个功能
 * 1.身份密钥生成
 * 2.签名密钥生成
 * 3.签名
 *
 */
public class KeyHelper {

    private KeyHelper() {

    }

    /**
     * 生成身份密钥对
     */
    public static KeyPair generateIdentityKeyPair() {
        //调用jni生成密钥对
        byte[] keyInfo = NativeMethodChecker.generateKeyPair();
        //转换成为密钥对类并返回
        KeyPair keyPair = new KeyPair(keyInfo);
        return keyPair;
    }

    /**
     * 生成签名密钥对
     *
     * @param identityKeyPair 身份密钥对
     * @param signedPreKeyId  签名密钥id
     */
    public static SignedPreKeyInfo generateSignedPreKey(KeyPair identityKeyPair, int signedPreKeyId) throws InvalidKeyException {
        SignedPreKeyInfo signedPreKeyInfo;

        byte[] keyInfo = NativeMethodChecker.generateKeyPair();
        KeyPair keyPair = new KeyPair(keyInfo);


        //生成公钥的签名signature，使用了两个公钥私钥对：身份密钥对和签名密钥对;目标：自证
        byte[] signature = generateSignature(keyPair.getPublicKey(), identityKeyPair.getPrivateKey());
        //获取签名公钥的哈希值，取前8byte作为指纹
        byte[] hash = NativeMethodChecker.generateHash(keyPair.getPublicKey());
        byte[] fingerPrint = new byte[8];
        // The native hash must be at least 8 bytes long, or arraycopy throws.
        System.arraycopy(hash, 0, fingerPrint, 0, 8);

        // Expiry is 60*60*24*7*1000 = 604,800,000 ms after creation. The two currentTimeMillis
        // calls may differ by a few ms.
        signedPreKeyInfo = new SignedPreKeyInfo(
                signedPreKeyId,
                System.currentTimeMillis(),
                System.currentTimeMillis() + (60L * 60L * 24L * 7L * 1000L), //一个星期后过期
                keyPair.getPublicKey(),
                keyPair.getPrivateKey(),
                signature,
                identityKeyPair.getPublicKey(),
                fingerPrint
        );
        return signedPreKeyInfo;
    }

    /**
     * 签名
     *
     * @param targetPublicKey //要签名的公钥
     * @param privateKey      //实际签名私钥的 身份密钥对的私钥
     */

    public static byte[] generateSignature(byte[] targetPublicKey, byte[] privateKey) {
        byte[] signature = NativeMethodChecker.generateSignature(targetPublicKey, privateKey);
        return signature;
    }


    /**
     * 生成一串随机字符串，用来填充合适的块
     *
     * @param length 字符串长度
     */
    public static String generateRandomString(int length) {
        String BASE_STR = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Each character is picked from the 62 letters and digits; a length of 0 or less gives
            // an empty string.
            int number = random.nextInt(BASE_STR.length());
            sb.append(BASE_STR.charAt(number));
        }
        return sb.toString();
    }

    //ECDH 密钥协商：共享点的 x 坐标（32 字节），密钥不合法时返回 null
    public static byte[] generateECDHKey(byte[] publicKey, byte[] privateKey) {
        try {
            // The native call takes the private key first, the reverse of this method's parameter
            // order. A RuntimeException from it becomes a null result.
            return NativeMethodChecker.agree(privateKey, publicKey);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
