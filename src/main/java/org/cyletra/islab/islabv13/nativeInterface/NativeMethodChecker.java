/*
 * Builds and opens the messages the device exchanges with the key server, on top of SM2, SM3 and
 * SM4 primitives that are also exposed for other callers. Both request kinds follow the same path:
 * two ECDH agreements of the KeyInfo's ephemeral and identity private keys with the server key
 * feed deriveKey under a context label, seal encrypts and MACs the request, and the matching
 * handle method re-derives the key from the same KeyInfo and opens the answer with open. The
 * KeyInfo used for a request must therefore stay unchanged until its answer is handled. Most
 * public methods catch failures and return null or false.
 */
package org.cyletra.islab.islabv13.nativeInterface;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.cyletra.islab.islabv13.model.ChannelInfo;
import org.cyletra.islab.islabv13.model.ChannelUserInfo;
import org.cyletra.islab.islabv13.model.KeyInfo;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The key library's operations on Chinese national algorithms (bouncycastle): SM2 key pairs, signatures
 * and ECDH agreement, SM3 hashes and HMAC, SM4-CBC encryption. Wrong input (bad keys, failed MAC)
 * gives null rather than an exception.
 * <p>
 * Message format with the key server: an agreement key K = SM3(ECDH shared x-coordinates...) gives the
 * encryption key K[0..16) and MAC key K[16..32); a message is [ephemeral public key (64)] || IV (16)
 * || SM4-CBC ciphertext || HMAC-SM3 (32) over what precedes it.
 */
public class NativeMethodChecker {
    /**
     * The curve parameters are looked up once; DOMAIN repackages them for the bouncycastle key,
     * signer and agreement classes.
     */
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * PUB is a raw uncompressed point without its 0x04 tag, MAC is the HMAC-SM3 output size, and
     * IV is one SM4 block.
     */
    private static final int PUB = 64;
    private static final int MAC = 32;
    private static final int IV = 16;

    /** 96 bytes: public key x || y (64), then the private key (32). */
    public static byte[] generateKeyPair() {
        BigInteger d;
        // Rejection sampling: a random value of n's bit length is drawn again until 1 <= d <= n-2,
        // so the private key is never zero and never n-1 or above.
        do {
            d = new BigInteger(DOMAIN.getN().bitLength(), RANDOM);
        } while (d.signum() == 0 || d.compareTo(DOMAIN.getN().subtract(BigInteger.ONE)) >= 0);
        // normalize() converts the point to affine form, which getAffineXCoord and getAffineYCoord
        // require.
        ECPoint q = DOMAIN.getG().multiply(d).normalize();
        byte[] out = new byte[96];
        System.arraycopy(fixed(q.getAffineXCoord().toBigInteger()), 0, out, 0, 32);
        System.arraycopy(fixed(q.getAffineYCoord().toBigInteger()), 0, out, 32, 32);
        System.arraycopy(fixed(d), 0, out, 64, 32);
        return out;
    }

    /**
     * Left-pads or trims to exactly 32 big-endian bytes. toByteArray adds a leading 0 sign byte
     * when the top bit is set, so a 33-byte result keeps its last 32 bytes, and a value below
     * 2^248 (31 bytes) is copied to out[1..32) behind one zero byte. Coordinates and scalars of
     * this 256-bit curve always fit in 32 bytes.
     */
    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        if (b.length > 32) {
            System.arraycopy(b, b.length - 32, out, 0, 32);
        } else {
            System.arraycopy(b, 0, out, 32 - b.length, b.length);
        }
        return out;
    }

    /**
     * A 64-byte x || y key gets the 0x04 tag of an uncompressed SEC1 point (65 bytes). Any other
     * length goes to decodePoint as it is, so tagged or compressed encodings also work, and an
     * encoding that is not a point on the curve throws.
     */
    private static ECPublicKeyParameters publicKey(byte[] key) {
        byte[] encoded = key;
        if (key.length == PUB) {
            encoded = new byte[PUB + 1];
            encoded[0] = 0x04;
            System.arraycopy(key, 0, encoded, 1, PUB);
        }
        return new ECPublicKeyParameters(X9.getCurve().decodePoint(encoded), DOMAIN);
    }

    private static ECPrivateKeyParameters privateKey(byte[] key) {
        // The bytes are read as an unsigned big-endian number, so a leading byte of 0x80 or above
        // does not make the key negative.
        return new ECPrivateKeyParameters(new BigInteger(1, key), DOMAIN);
    }

    /** SM2 signature (DER) of data with the private key; null on bad input. */
    public static byte[] generateSignature(byte[] data, byte[] privateKey) {
        try {
            SM2Signer signer = new SM2Signer();
            // The SM2 nonce is drawn from RANDOM, so two signatures of the same data differ. No
            // user id is supplied, so the signer's default id is used, and verifySignature relies
            // on the same default.
            signer.init(true, new ParametersWithRandom(privateKey(privateKey), RANDOM));
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        } catch (CryptoException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns false both for a signature that does not verify and for a public key that fails to
     * decode.
     */
    public static boolean verifySignature(byte[] data, byte[] signature, byte[] publicKey) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, publicKey(publicKey));
            signer.update(data, 0, data.length);
            return signer.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** SM3 (32 bytes). */
    public static byte[] generateHash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * HMAC-SM3 over data[off, off+len), giving 32 bytes.
     */
    private static byte[] hmac(byte[] key, byte[] data, int off, int len) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, off, len);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * CBC with PKCS7 padding. getOutputSize is only an upper bound, so the result is trimmed to
     * the bytes actually written; on decryption this drops the padding, and bad padding throws
     * InvalidCipherTextException, which is a CryptoException.
     */
    private static byte[] sm4(boolean encrypt, byte[] key, byte[] iv, byte[] data, int off, int len) throws CryptoException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(len)];
        int n = cipher.processBytes(data, off, len, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    /** SM4-CBC with a 16-byte key: IV || ciphertext; null on bad input. */
    public static byte[] symmetricEncryption(byte[] key, byte[] data) {
        try {
            byte[] iv = NativeMethod.generateRandomNumber(IV);
            // The key is cut or zero-padded to 16 bytes. Example: 20 bytes of data pad to 32
            // ciphertext bytes, giving 48 bytes out; a full 16-byte block still gains a padding
            // block, so 16 bytes of data also give 48.
            byte[] c = sm4(true, Arrays.copyOf(key, 16), iv, data, 0, data.length);
            byte[] out = new byte[IV + c.length];
            System.arraycopy(iv, 0, out, 0, IV);
            System.arraycopy(c, 0, out, IV, c.length);
            return out;
        } catch (CryptoException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] symmetricDecryption(byte[] key, byte[] data) {
        try {
            // Data no longer than the IV has no ciphertext block to decrypt.
            if (data == null || data.length <= IV) {
                return null;
            }
            return sm4(false, Arrays.copyOf(key, 16), Arrays.copyOf(data, IV), data, IV, data.length - IV);
        } catch (CryptoException | RuntimeException e) {
            return null;
        }
    }

    /** A 16-byte group key from the server's group parameters and the group id. */
    public static byte[] generateGroupKey(byte[] groupKeyParams, byte[] groupId) {
        // SM3(groupKeyParams || groupId) is cut to its first 16 bytes, the SM4 key size. The same
        // parameters and id always give the same key, so anyone holding both derives it without it
        // being sent.
        byte[] input = new byte[groupKeyParams.length + groupId.length];
        System.arraycopy(groupKeyParams, 0, input, 0, groupKeyParams.length);
        System.arraycopy(groupId, 0, input, groupKeyParams.length, groupId.length);
        return Arrays.copyOf(generateHash(input), 16);
    }

    /** ECDH on sm2p256v1: the shared point's x-coordinate (32 bytes); throws on bad keys. */
    public static byte[] agree(byte[] privateKey, byte[] publicKey) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(privateKey(privateKey));
        // The x-coordinate is fixed to 32 bytes, so the hash input in deriveKey has a stable
        // length.
        return fixed(agreement.calculateAgreement(publicKey(publicKey)));
    }

    /** K = SM3(secrets... || context); [0..16) encrypts, [16..32) authenticates. */
    private static byte[] deriveKey(byte[] context, byte[]... secrets) {
        // Secrets are hashed in the order given, then the context label. Changing either gives an
        // unrelated key, which is how account and channel traffic get different keys from the same
        // two agreements.
        SM3Digest digest = new SM3Digest();
        for (byte[] s : secrets) {
            digest.update(s, 0, s.length);
        }
        digest.update(context, 0, context.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] seal(byte[] prefix, byte[] key, byte[] plain) throws CryptoException {
        // A fresh IV is drawn for each message, so the same plaintext seals differently every
        // time.
        byte[] iv = NativeMethod.generateRandomNumber(IV);
        byte[] c = sm4(true, Arrays.copyOf(key, 16), iv, plain, 0, plain.length);
        // Layout is prefix || IV || ciphertext || MAC. Example: a 128-byte prefix and 100 bytes of
        // plaintext (112 ciphertext bytes) make 128 + 16 + 112 + 32 = 288 bytes.
        byte[] out = new byte[prefix.length + IV + c.length + MAC];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(iv, 0, out, prefix.length, IV);
        System.arraycopy(c, 0, out, prefix.length + IV, c.length);
        // Encrypt-then-MAC: the MAC is keyed with K[16..32) and covers the prefix, the IV and the
        // ciphertext, so the public keys in the prefix cannot be changed without the MAC failing.
        byte[] mac = hmac(Arrays.copyOfRange(key, 16, 32), out, 0, out.length - MAC);
        System.arraycopy(mac, 0, out, out.length - MAC, MAC);
        return out;
    }

    private static byte[] open(byte[] encKey, byte[] macKey, byte[] data) throws CryptoException {
        // An answer has no prefix; the smallest acceptable one is the IV, one cipher block and the
        // MAC, 16 + 16 + 32 = 64 bytes.
        if (data == null || data.length < IV + 16 + MAC) {
            return null;
        }
        byte[] mac = hmac(macKey, data, 0, data.length - MAC);
        byte[] given = Arrays.copyOfRange(data, data.length - MAC, data.length);
        // The MAC is compared in constant time before anything is decrypted, so a tampered answer
        // returns null without reaching SM4.
        if (!org.bouncycastle.util.Arrays.constantTimeAreEqual(mac, given)) {
            return null;
        }
        return sm4(false, encKey, Arrays.copyOf(data, IV), data, IV, data.length - IV - MAC);
    }

    private static byte[] accountKey(KeyInfo keyInfo) {
        return deriveKey("account".getBytes(UTF8), agree(keyInfo.ephemeralPriKey, keyInfo.serverPubKey),
                agree(keyInfo.identityPriKey, keyInfo.serverPubKey));
    }

    /**
     * Registration request: ephemeral public key || identity public key || sealed data, under a key agreed
     * from the ephemeral and identity keys with the server's key.
     */
    public static byte[] accountMessagePrehandle(byte[] data, KeyInfo keyInfo) {
        try {
            // The 128-byte prefix holds the ephemeral public key, then the identity public key,
            // both as raw 64-byte points. A shorter key makes arraycopy throw, which is caught and
            // gives null.
            byte[] prefix = new byte[PUB * 2];
            System.arraycopy(keyInfo.ephemeralPubKey, 0, prefix, 0, PUB);
            System.arraycopy(keyInfo.identityPubKey, 0, prefix, PUB, PUB);
            return seal(prefix, accountKey(keyInfo), data);
        } catch (CryptoException | RuntimeException e) {
            return null;
        }
    }

    /** Opens the server's answer to a registration; null when it fails the MAC. */
    public static byte[] accountMessageHandle(KeyInfo keyInfo, byte[] response) {
        try {
            byte[] k = accountKey(keyInfo);
            // The server's answer is opened with the same K as the request, without a prefix.
            return open(Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32), response);
        } catch (CryptoException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] channelKey(KeyInfo keyInfo) {
        return deriveKey("channel".getBytes(UTF8), agree(keyInfo.ephemeralPriKey, keyInfo.serverPubKey),
                agree(keyInfo.identityPriKey, keyInfo.serverPubKey));
    }

    /** Channel session request: ephemeral public key || sealed (code, openId, from), with its MAC key. */
    public static ChannelInfo channelSessionPrehandle(KeyInfo keyInfo, ChannelUserInfo userInfo) {
        // channelKey and join run outside the try, so a bad key or a null field throws here
        // instead of returning null.
        byte[] k = channelKey(keyInfo);
        byte[] plain = join(userInfo.code, userInfo.openId, userInfo.from);
        try {
            // The prefix is only the ephemeral key. The MAC half of K is returned in ChannelInfo
            // and must be passed back to channelSessionHandle together with the same KeyInfo.
            return new ChannelInfo(seal(keyInfo.ephemeralPubKey, k, plain), Arrays.copyOfRange(k, 16, 32));
        } catch (CryptoException e) {
            // seal declares CryptoException; here it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the server's session key message (IV || ciphertext || MAC); null when it fails the MAC. */
    public static byte[] channelSessionHandle(KeyInfo keyInfo, byte[] data, byte[] macKey) {
        try {
            // Only the encryption half is re-derived here; the MAC key comes from the caller,
            // normally ChannelInfo.macKey of the matching request.
            return open(Arrays.copyOf(channelKey(keyInfo), 16), macKey, data);
        } catch (CryptoException | RuntimeException e) {
            return null;
        }
    }

    /** Fields separated by a 0 byte. */
    private static byte[] join(byte[]... parts) {
        // There is one separator fewer than there are fields. Example: "ab", "c" and an empty
        // field give 3 + 2 = 5 bytes: a b 0 c 0.
        int len = parts.length - 1;
        for (byte[] p : parts) {
            len += p.length;
        }
        byte[] out = new byte[len];
        int pos = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, out, pos, parts[i].length);
            pos += parts[i].length;
            if (i < parts.length - 1) {
                out[pos++] = 0;
            }
        }
        return out;
    }
}
