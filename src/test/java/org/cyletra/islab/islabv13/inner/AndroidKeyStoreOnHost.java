/*
 * Supplies a JCA provider named "AndroidKeyStore" for the host JVM. It registers Generator as its
 * RSA KeyPairGenerator and Store as its KeyStore. Generator makes 2048-bit RSA pairs with the JDK
 * and files them in the static KEYS map under the alias taken from the KeyGenParameterSpec. Store
 * answers every lookup from that same map and wraps public keys in a minimal Cert. Because KEYS is
 * static, keys outlive KeyStore instances and individual tests, and loading or storing the store
 * does nothing.
 */
package org.cyletra.islab.islabv13.inner;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's "AndroidKeyStore" provider, which the Robolectric host lacks: RSA key pairs made by alias and kept
 * in memory, as much as KStoreRSA uses (generate, contains, certificate's public key, private key entry).
 */
public class AndroidKeyStoreOnHost extends Provider {
    /**
     * Maps alias to key pair and is shared by every Generator and Store instance. Generating again
     * under the same alias replaces the earlier pair.
     */
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<String, KeyPair>();

    /**
     * The name check together with synchronized keeps the provider from being added twice.
     * addProvider appends it last, so callers reach it by asking for the provider name.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreOnHost());
    }

    public AndroidKeyStoreOnHost() {
        // The name must be exactly "AndroidKeyStore", since install() checks for it and callers
        // ask for it.
        super("AndroidKeyStore", 1.0, "host stand-in of the Android key store");
        // JCA creates these classes by reflection from the class names given here. That is why
        // Store and Generator are public static classes with public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static class Generator extends KeyPairGeneratorSpi {
        String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any parameters other than a KeyGenParameterSpec fail here with a ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Naming the JDK's SunRsaSign provider stops the lookup from resolving to this
                // provider's own RSA generator.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // ConcurrentHashMap rejects null keys, so generating before initialize(spec) has
                // set an alias throws a NullPointerException.
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                // generateKeyPair cannot declare checked exceptions, so any failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A minimal certificate that only carries a public key. getEncoded returns the key's own
     * encoding rather than a certificate, and both verify methods accept anything.
     */
    static class Cert extends Certificate {
        final PublicKey key;

        Cert(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        public byte[] getEncoded() {
            return key.getEncoded();
        }

        public void verify(PublicKey key) {
        }

        public void verify(PublicKey key, String sigProvider) {
        }

        public String toString() {
            return "host key store certificate";
        }

        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivate() : null;
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return KEYS.containsKey(alias) ? new Certificate[]{engineGetCertificate(alias)} : null;
        }

        public Certificate engineGetCertificate(String alias) {
            return KEYS.containsKey(alias) ? new Cert(KEYS.get(alias).getPublic()) : null;
        }

        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            // The JDK's PrivateKeyEntry requires a non-empty chain whose first certificate has a
            // public key of the same algorithm as the private key. The one-element RSA chain meets
            // this. protParam is ignored.
            return KEYS.containsKey(alias) ? new KeyStore.PrivateKeyEntry(KEYS.get(alias).getPrivate(), engineGetCertificateChain(alias)) : null;
        }

        public Date engineGetCreationDate(String alias) {
            // There is no stored creation time: each call returns the current time.
            return new Date();
        }

        /**
         * Ignored, so keys reach the store only through Generator.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
        }

        /**
         * After removal, engineContainsAlias and the get methods treat the alias as absent.
         */
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        public int engineSize() {
            return KEYS.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            // Every alias is a key entry, so none is ever a certificate entry.
            return false;
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Nothing is persisted; the contents live only in KEYS.
         */
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Accepts any stream, including the null that KeyStore.load(null) passes, so loading
         * always succeeds and leaves KEYS untouched.
         */
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
