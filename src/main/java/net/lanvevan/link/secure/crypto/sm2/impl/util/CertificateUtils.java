package net.lanvevan.link.secure.crypto.sm2.impl.util;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import java.io.IOException;
import java.util.Base64;

/**
 * Reads X.509 certificates.
 */
public class CertificateUtils {
    /** Parses a certificate given as Base64 DER (PEM body without header and footer lines). */
    public static X509CertificateStructure parseX509(String base64) throws IOException {
        byte[] der = Base64.getMimeDecoder().decode(base64);
        ASN1InputStream in = new ASN1InputStream(der);
        try {
            return X509CertificateStructure.getInstance((ASN1Sequence) in.readObject());
        } catch (RuntimeException e) {
            throw new IOException("not an X.509 certificate", e);
        } finally {
            in.close();
        }
    }
}
