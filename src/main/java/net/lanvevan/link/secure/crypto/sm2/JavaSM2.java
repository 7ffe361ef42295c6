/*
 * SM2 public-key operations on raw key bytes, plus helpers that pull those bytes out of PEM-style
 * text. readPrivateKey and readPublicKey drop dash-prefixed header lines and decode the rest. They
 * return the key material that encrypt, decrypt, sign and verify then take. Each operation builds
 * a fresh SM2Cipher in C1C3C2 mode with ASN.1-encoded input or output. Signing and verification
 * pass the userId given at construction.
 */
package net.lanvevan.link.secure.crypto.sm2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;
import java.util.Objects;

import net.lanvevan.link.secure.crypto.sm2.impl.SM2Cipher;
import net.lanvevan.link.secure.crypto.sm2.impl.exception.InvalidKeyDataException;
import net.lanvevan.link.secure.crypto.sm2.impl.exception.InvalidSignDataException;
import net.lanvevan.link.secure.crypto.sm2.impl.util.CertificateUtils;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class JavaSM2 implements SM2 {

    /**
     * Stays null when the no-arg constructor is used; it is passed unchanged to signToASN1 and
     * verifySignByASN1.
     */
    private byte[] userId;

    public JavaSM2() {
    }

    public JavaSM2(byte[] userId) {
        this.userId = Objects.requireNonNull(userId);
    }

    @Override
    public byte[] readPrivateKey(String content){
        Objects.requireNonNull(content);
        try{
            // Header lines are dropped and the remaining lines joined before decoding, since the
            // basic Base64 decoder rejects line breaks.
            ASN1InputStream pemParser = new ASN1InputStream(
                    Base64.getDecoder().decode(stripHeaderAndFooter(content))
            );
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(pemParser.readObject());
            // The casts assume a PKCS#8 wrapper whose inner key is an ECPrivateKey sequence.
            // Another layout fails with ClassCastException, which the IOException catch does not
            // cover.
            ASN1Sequence ps = (ASN1Sequence) info.parsePrivateKey();
            // Element 1, after the version, is the private key octet string; it is returned
            // without curve parameters or public key.
            DEROctetString der = (DEROctetString) ps.getObjectAt(1);
            byte[] nsCertPrivateKey = der.getOctets();
            return nsCertPrivateKey;
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }

    }

    @Override
    public byte[] readPublicKey(String x509Base64) {
        Objects.requireNonNull(x509Base64);
        try{
            // Returns the contents of the subject key's bit string, the encoded public point,
            // rather than the certificate.
            X509CertificateStructure x509 = CertificateUtils.parseX509(stripHeaderAndFooter(x509Base64));
            SubjectPublicKeyInfo publicKeyInfo = x509.getSubjectPublicKeyInfo();
            return publicKeyInfo.getPublicKeyData().getBytes();
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    @Override
    public byte[] encrypt(byte[] publicKey, byte[] data) {
        Objects.requireNonNull(publicKey);
        Objects.requireNonNull(data);

        SM2Cipher cipher = new SM2Cipher(SM2Cipher.Type.C1C3C2);
        return cipher.encryptToASN1(publicKey, data);
    }

    @Override
    public byte[] decrypt(byte[] privateKey, byte[] data) {
        Objects.requireNonNull(privateKey);
        Objects.requireNonNull(data);

        SM2Cipher cipher = new SM2Cipher(SM2Cipher.Type.C1C3C2);
        return cipher.decryptFromASN1(privateKey, data);
    }

    @Override
    public byte[] sign(byte[] privateKey, byte[] data) {
        Objects.requireNonNull(privateKey);
        Objects.requireNonNull(data);

        SM2Cipher cipher = new SM2Cipher(SM2Cipher.Type.C1C3C2);
        return cipher.signToASN1(userId, privateKey, data);
    }

    @Override
    public boolean verify(byte[] publicKey, byte[] data, byte[] sign) {
        Objects.requireNonNull(publicKey);
        Objects.requireNonNull(data);

        SM2Cipher cipher = new SM2Cipher(SM2Cipher.Type.C1C3C2);
        try {
            return cipher.verifySignByASN1(userId, publicKey, data, sign);
        } catch (InvalidSignDataException | InvalidKeyDataException e) {
            return false;
        }
    }

    /**
     * Keeps every line not starting with "--" and joins them with no separators. For example,
     * "-----BEGIN X-----\nAB\nCD\n-----END X-----" becomes "ABCD".
     */
    static String stripHeaderAndFooter(String content) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new StringReader(content));
        String nextLine;
        while((nextLine = reader.readLine()) != null){
            if(!nextLine.startsWith("--"))
                sb.append(nextLine);
        }
        return sb.toString();
    }
}
