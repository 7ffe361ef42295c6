/*
 * keyPairPems uses BouncyCastle to create a fresh SM2 key pair and a self-signed certificate, so
 * JavaSM2's PEM readers get realistic input. The first test reads those keys, round-trips
 * encryption, and checks that verify returns false in each failing case. The second checks the
 * shape and randomness of LinkSM2's password ciphertext. Each call to keyPairPems yields an
 * unrelated key pair.
 */
package net.lanvevan.link.secure.crypto.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.lanvevan.link.secure.crypto.sm2.impl.util.CommonUtils;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

/** SM2 as the app uses it: keys read from PEM, encrypt/decrypt, sign/verify, and the login password encryption. */
public class JavaSM2Test {
    /**
     * The provider is passed explicitly to each getInstance call, so it is never registered
     * globally.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    static String pem(String kind, byte[] der) {
        // The MIME encoder breaks Base64 lines at 76 characters.
        return "-----BEGIN " + kind + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + kind + "-----\n";
    }

    /** A key pair as a PKCS#8 private key PEM and a self-signed X.509 certificate PEM. */
    static String[] keyPairPems() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        // Generates the key pair on the SM2 curve sm2p256v1.
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair pair = generator.generateKeyPair();
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setIssuer(new X500Name("CN=test"));
        tbs.setSubject(new X500Name("CN=test"));
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        tbs.setSignature(sigAlg);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate cert = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SM3withSM2", BC);
        signer.initSign(pair.getPrivate());
        signer.update(cert.getEncoded());
        // Assembles the X.509 certificate sequence: the to-be-signed part, the algorithm, and the
        // SM3withSM2 signature over that part's encoding.
        byte[] der = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{cert, sigAlg, new DERBitString(signer.sign())}).getEncoded();
        // Index 0 is the private key PEM, index 1 the certificate PEM that carries the public key.
        return new String[]{pem("PRIVATE KEY", pair.getPrivate().getEncoded()), pem("CERTIFICATE", der)};
    }

    @Test
    public void keysFromPemEncryptDecryptSignVerify() throws Exception {
        String[] pems = keyPairPems();
        // These bytes are the signer id; the last check below shows a different id breaks
        // verification.
        JavaSM2 sm2 = new JavaSM2("1234567812345678".getBytes());
        byte[] privateKey = sm2.readPrivateKey(pems[0]);
        byte[] publicKey = sm2.readPublicKey(pems[1]);
        // A 32-byte private scalar, and a 65-byte public key that matches an uncompressed point.
        assertEquals(32, privateKey.length);
        assertEquals(65, publicKey.length);

        byte[] data = "密码 password".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = sm2.encrypt(publicKey, data);
        // ISO-8859-1 maps each byte to one character, so this compares byte contents, not array
        // identity.
        assertNotEquals(new String(data, StandardCharsets.ISO_8859_1), new String(cipher, StandardCharsets.ISO_8859_1));
        assertArrayEquals(data, sm2.decrypt(privateKey, cipher));

        byte[] sign = sm2.sign(privateKey, data);
        assertTrue(sm2.verify(publicKey, data, sign));
        // another message, another signer's key, or a damaged signature do not verify (and do not throw)
        assertFalse(sm2.verify(publicKey, "other".getBytes(), sign));
        // A fresh pair's public key must not accept this pair's signature.
        assertFalse(sm2.verify(sm2.readPublicKey(keyPairPems()[1]), data, sign));
        byte[] damaged = sign.clone();
        // Flips the lowest bit of the middle byte.
        damaged[damaged.length / 2] ^= 1;
        assertFalse(sm2.verify(publicKey, data, damaged));
        // Three bytes cannot be a valid signature; verify must return false rather than throw.
        assertFalse(sm2.verify(publicKey, data, new byte[]{1, 2, 3}));
        // the signer's id is part of the signature
        assertFalse(new JavaSM2("other-id".getBytes()).verify(publicKey, data, sign));
    }

    @Test
    public void loginPasswordIsEncryptedC1C3C2UnderTheServerKey() {
        // The same plaintext is encrypted twice to show the output differs.
        String first = LinkSM2.encryptString("secret1");
        String second = LinkSM2.encryptString("secret1");
        // C1 (uncompressed point, 65 bytes) || C3 (SM3, 32 bytes) || C2 (as long as the text), in hex
        assertEquals(2 * (65 + 32 + 7), first.length());
        assertTrue(first.startsWith("04"));
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        // The first 130 hex characters are the 65 bytes of C1, decoded as a point on sm2p256v1 and
        // checked to be valid.
        assertTrue(curve.getCurve().decodePoint(CommonUtils.hexToByte(first.substring(0, 130))).isValid());
        // a fresh random point each time
        assertNotEquals(first, second);
    }
}
