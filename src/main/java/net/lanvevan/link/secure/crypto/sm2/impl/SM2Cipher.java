/*
 * Encrypts, decrypts, signs and verifies with SM2 through bouncycastle, taking keys and data as
 * plain byte arrays. Keys become bouncycastle parameters through publicKey and privateKey, and
 * each encrypt or decrypt builds a fresh SM2Engine set to the instance's C1/C2/C3 order. The ASN.1
 * methods reuse the raw ones: encryptToASN1 cuts the raw ciphertext into its parts and re-encodes
 * them, and decryptFromASN1 rebuilds the raw layout before calling decrypt. One SecureRandom
 * serves all encryptions and signatures of an instance.
 */
package net.lanvevan.link.secure.crypto.sm2.impl;

import net.lanvevan.link.secure.crypto.sm2.impl.exception.InvalidKeyDataException;
import net.lanvevan.link.secure.crypto.sm2.impl.exception.InvalidSignDataException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * SM2 (curve sm2p256v1, SM3 digest) on bouncycastle. Public keys are the uncompressed point
 * (04 || x || y, or x || y), private keys the 32-byte scalar. Raw ciphertext is
 * 04 || C1 followed by C3 and C2 in the order of the type; the ASN.1 form is
 * SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING, cipher OCTET STRING } (GM/T 0009).
 * Signatures are DER SEQUENCE { r, s } with the user id (default "1234567812345678").
 */
public class SM2Cipher {
    /**
     * Order of the digest C3 and the encrypted data C2 after the point C1, both in raw output and
     * in the raw form that decryptFromASN1 rebuilds.
     */
    public enum Type {
        C1C2C3, C1C3C2
    }

    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    /**
     * Bytes per curve coordinate; x and y take 32 bytes each, so C1 is 1 + 64 = 65 bytes with its
     * 0x04 prefix.
     */
    private static final int COORD = 32;
    /**
     * Length of the SM3 digest C3.
     */
    private static final int DIGEST = 32;

    private final Type type;
    private final SecureRandom random = new SecureRandom();

    public SM2Cipher(Type type) {
        this.type = type;
    }

    private static ECPublicKeyParameters publicKey(byte[] key) {
        byte[] encoded = key;
        // A bare 64-byte x || y gets the 0x04 uncompressed prefix, giving 65 bytes; any other
        // length goes to decodePoint unchanged.
        if (key.length == 2 * COORD) {
            encoded = new byte[key.length + 1];
            encoded[0] = 0x04;
            System.arraycopy(key, 0, encoded, 1, key.length);
        }
        // decodePoint rejects bytes that are not a point on the curve with
        // IllegalArgumentException, which verifySignByASN1 turns into InvalidKeyDataException.
        ECPoint q = X9.getCurve().decodePoint(encoded);
        return new ECPublicKeyParameters(q, DOMAIN);
    }

    private static ECPrivateKeyParameters privateKey(byte[] key) {
        // Signum 1 reads the bytes as unsigned, so a scalar whose first byte is 0x80 or more stays
        // positive.
        return new ECPrivateKeyParameters(new BigInteger(1, key), DOMAIN);
    }

    private SM2Engine engine() {
        // Any type other than C1C3C2 uses the C1C2C3 mode.
        return new SM2Engine(type == Type.C1C3C2 ? SM2Engine.Mode.C1C3C2 : SM2Engine.Mode.C1C2C3);
    }

    /** Raw ciphertext (see the class). */
    public byte[] encrypt(byte[] publicKey, byte[] data) {
        // A new engine per call keeps one call's init state out of another.
        SM2Engine engine = engine();
        engine.init(true, new ParametersWithRandom(publicKey(publicKey), random));
        try {
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(byte[] privateKey, byte[] data) {
        SM2Engine engine = engine();
        engine.init(false, privateKey(privateKey));
        try {
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }

    public byte[] encryptToASN1(byte[] publicKey, byte[] data) {
        byte[] raw = encrypt(publicKey, data);
        int c1 = 1 + 2 * COORD;
        // Byte 0 is the 0x04 prefix and is dropped; e.g. for 10 bytes of data, raw is 65 + 32 + 10
        // = 107 bytes, with x in bytes 1 to 32 and y in bytes 33 to 64.
        byte[] x = Arrays.copyOfRange(raw, 1, 1 + COORD);
        byte[] y = Arrays.copyOfRange(raw, 1 + COORD, c1);
        byte[] c3;
        byte[] c2;
        if (type == Type.C1C3C2) {
            // In C1C3C2 order the 107-byte example has the digest at 65..96 and the encrypted data
            // at 97..106.
            c3 = Arrays.copyOfRange(raw, c1, c1 + DIGEST);
            c2 = Arrays.copyOfRange(raw, c1 + DIGEST, raw.length);
        } else {
            // In C1C2C3 order the encrypted data comes at 65..74 and the digest takes the last 32
            // bytes.
            c2 = Arrays.copyOfRange(raw, c1, raw.length - DIGEST);
            c3 = Arrays.copyOfRange(raw, raw.length - DIGEST, raw.length);
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Coordinates are stored as positive INTEGERs, so DER may drop leading zero bytes or add a
        // sign byte; fixed undoes this on decryption.
        v.add(new ASN1Integer(new BigInteger(1, x)));
        v.add(new ASN1Integer(new BigInteger(1, y)));
        v.add(new DEROctetString(c3));
        v.add(new DEROctetString(c2));
        try {
            return new DERSequence(v).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decryptFromASN1(byte[] privateKey, byte[] data) {
        ASN1Sequence seq;
        try {
            seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
        } catch (IOException e) {
            throw new IllegalArgumentException("not SM2 ASN.1 ciphertext", e);
        }
        // fixed brings each coordinate back to exactly 32 bytes before the raw layout is rebuilt.
        byte[] x = fixed(ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue());
        byte[] y = fixed(ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
        byte[] c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        // The rebuilt length uses the actual lengths of c3 and c2, which are placed in this
        // instance's order.
        byte[] raw = new byte[1 + 2 * COORD + c3.length + c2.length];
        raw[0] = 0x04;
        System.arraycopy(x, 0, raw, 1, COORD);
        System.arraycopy(y, 0, raw, 1 + COORD, COORD);
        int p = 1 + 2 * COORD;
        if (type == Type.C1C3C2) {
            System.arraycopy(c3, 0, raw, p, c3.length);
            System.arraycopy(c2, 0, raw, p + c3.length, c2.length);
        } else {
            System.arraycopy(c2, 0, raw, p, c2.length);
            System.arraycopy(c3, 0, raw, p + c2.length, c3.length);
        }
        return decrypt(privateKey, raw);
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length == COORD) {
            return b;
        }
        byte[] out = new byte[COORD];
        // A 33-byte value carries a leading sign byte, e.g. for a coordinate starting 0x9f, so
        // only its last 32 bytes are kept.
        if (b.length > COORD) {
            System.arraycopy(b, b.length - COORD, out, 0, COORD);
        } else {
            // A shorter value lost its leading zero bytes and is left-padded with zeros, e.g. a
            // 31-byte value fills positions 1..31.
            System.arraycopy(b, 0, out, COORD - b.length, b.length);
        }
        return out;
    }

    /** DER signature of data; userId null uses the default id. */
    public byte[] signToASN1(byte[] userId, byte[] privateKey, byte[] data) {
        SM2Signer signer = new SM2Signer();
        org.bouncycastle.crypto.CipherParameters params = new ParametersWithRandom(privateKey(privateKey), random);
        if (userId != null) {
            // The id wraps the parameters that carry the random; without it the signer uses its
            // default id.
            params = new ParametersWithID(params, userId);
        }
        signer.init(true, params);
        signer.update(data, 0, data.length);
        try {
            // SM2Signer returns r and s encoded as a DER SEQUENCE.
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean verifySignByASN1(byte[] userId, byte[] publicKey, byte[] data, byte[] sign)
            throws InvalidSignDataException, InvalidKeyDataException {
        if (sign == null) {
            throw new InvalidSignDataException("no signature");
        }
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(sign));
            // An InvalidSignDataException thrown here is not one of the caught types, so it leaves
            // the method unchanged.
            if (seq.size() != 2) {
                throw new InvalidSignDataException("signature is not SEQUENCE { r, s }");
            }
        } catch (IOException | IllegalArgumentException e) {
            // Parse failures and non-SEQUENCE objects become InvalidSignDataException instead of a
            // false result.
            throw new InvalidSignDataException("signature is not DER", e);
        }
        ECPublicKeyParameters key;
        try {
            key = publicKey(publicKey);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyDataException("not an SM2 public key", e);
        }
        SM2Signer signer = new SM2Signer();
        // Verification must use the same user id as signing, or null on both sides, or it returns
        // false.
        signer.init(false, userId == null ? key : new ParametersWithID(key, userId));
        signer.update(data, 0, data.length);
        // A well-formed signature that does not match returns false rather than throwing.
        return signer.verifySignature(sign);
    }
}
