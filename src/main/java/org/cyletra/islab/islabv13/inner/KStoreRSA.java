/*
 * Keeps one AES-128 key wrapped by an RSA key pair in the Android keystore, and stores the wrapped
 * key and an IV in private SharedPreferences. initOnce must succeed first: it opens the keystore
 * and, only when the alias is missing, generates the RSA pair and then a fresh AES key. After
 * that, encAES and decAES unwrap the AES key with the RSA private key on every call and run
 * AES-GCM. encAES puts a random 12-byte IV in front of its output. decAES tries that layout first
 * and falls back to the IV stored in preferences.
 */
package org.cyletra.islab.islabv13.inner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * {@link KeyStore} +  RSA 加密 AES128 密钥
 * <p>
 * 自动初始化加密解密密钥.存入{@link SharedPreferences}
 * 可以使用{@link KStoreRSA#encAES(byte[])} {@link KStoreRSA#decAES(byte[])}
 * 让android自动管理密钥
 */
public class KStoreRSA {

    /**
     * The same alias is used to generate, find and use the RSA pair. If it changes, initOnce sees
     * no alias, creates a new pair and AES key, and overwrites the preferences, so data encrypted
     * before can no longer be decrypted.
     */
    private static final String KEYSTORE_ALIAS = "KEYSTORE_DEMO";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String KEY_ALGORITHM_RSA = KeyProperties.KEY_ALGORITHM_RSA;
    private static final String AES_MODE = "AES/GCM/NoPadding";
    /**
     * encAES writes this many IV bytes and decAES splits this many off, so the two must agree.
     */
    private static final int GCM_IV_LENGTH = 12;

    private SharedPreferences mSharedPrefs;
    private KeyStore mKeyStore;
    /**
     * Set true only after the keystore is open and the key exists or was just created; encAES and
     * decAES throw until it is true.
     */
    private final AtomicBoolean onceDo = new AtomicBoolean(false);

    private KStoreRSA() {

    }

    public static KStoreRSA getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * synchronized, so two first callers cannot both generate keys. A failure leaves the flag
     * false and returns false, so a later call tries again.
     */
    public synchronized boolean initOnce(Context ctx) {
        if (!onceDo.get()) {
            try {
                // Must be assigned before init runs, because createOnceAESKeyAndStore writes into
                // it.
                mSharedPrefs = ctx.getSharedPreferences("_sp_RSA->AES(key,iv)", Context.MODE_PRIVATE);
                mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                // If the alias already exists, generation is skipped so the AES key stored earlier
                // stays usable.
                if (isExistsAlready()) {
                    onceDo.set(true);
                    return true;
                }
                init(ctx);
                onceDo.set(true);
                return true;
            } catch (Exception e) {
                onceDo.set(false);
                e.printStackTrace();
            }
        }
        return onceDo.get();
    }

    private void init(Context ctx) throws Exception {

        KeyPairGenerator kpGenerator;
        kpGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);

        // API 23 and later use KeyGenParameterSpec; older versions use KeyPairGeneratorSpec with a
        // self-signed certificate. PKCS1 padding here matches RSA_MODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    KEYSTORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
            kpGenerator.initialize(spec);
        } else {

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The certificate is valid from now until 30 years later.
            end.add(Calendar.YEAR, 30);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
                    .setAlias(KEYSTORE_ALIAS)
                    .setSubject(new X500Principal("CN=" + KEYSTORE_ALIAS))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            kpGenerator.initialize(spec);
        }

        // The pair is saved in the keystore under the alias, and encRSA reads it back from there.
        // It must exist before createOnceAESKeyAndStore, which wraps the AES key with its public
        // key.
        kpGenerator.generateKeyPair();
        createOnceAESKeyAndStore();
    }

    private boolean isExistsAlready() throws Exception {
        if (null == mKeyStore)
            return false;
        // The keystore is loaded here and nowhere else, so encRSA and decRSA depend on this call
        // having run during initOnce.
        mKeyStore.load(null);
        return mKeyStore.containsAlias(KEYSTORE_ALIAS);
    }

    /**
     * 生成aes 128 key 加密存储到shareprefence中
     */
    private void createOnceAESKeyAndStore() throws Exception {

        SecureRandom sec = new SecureRandom();
        byte[] aesKey = new byte[16];
        sec.nextBytes(aesKey);
        // This IV is used only by decAES's fallback; encAES draws a new IV for each call.
        byte[] iv = sec.generateSeed(12);

        // commit writes synchronously. The key is RSA-encrypted before Base64, so only the wrapped
        // form is stored.
        mSharedPrefs.edit().putString("_aes_key", Base64.encodeToString(encRSA(aesKey), Base64.NO_WRAP)).commit();
        mSharedPrefs.edit().putString("_aes_iv", Base64.encodeToString(iv, Base64.NO_WRAP)).commit();
    }

    private byte[] encRSA(byte[] plain) throws Exception {
        PublicKey pubK = mKeyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
        Cipher cp = Cipher.getInstance(RSA_MODE);
        cp.init(Cipher.ENCRYPT_MODE, pubK);
        return cp.doFinal(plain);
    }

    private byte[] decRSA(byte[] data) throws Exception {
        // Passes a null protection parameter when reading the private key entry for the alias.
        PrivateKey priK = ((KeyStore.PrivateKeyEntry) mKeyStore.getEntry(KEYSTORE_ALIAS, null)).getPrivateKey();
        Cipher cp = Cipher.getInstance(RSA_MODE);
        cp.init(Cipher.DECRYPT_MODE, priK);
        return cp.doFinal(data);

    }

    /**
     * 使用rsa 解密获取原始key
     */
    private SecretKey getAESKey() throws Exception {
        // The wrapped key is RSA-decrypted on every call, which gives back the 16 raw key bytes.
        byte[] aes_key = Base64.decode(mSharedPrefs.getString("_aes_key", ""), Base64.NO_WRAP);
        byte[] key = decRSA(aes_key);
        return new SecretKeySpec(key, AES_MODE);
    }


    /**
     * Returns the IV stored at creation time, for use only in decAES's fallback path.
     */
    private byte[] getIV() {
        byte[] aes_ivs = Base64.decode(mSharedPrefs.getString("_aes_iv", ""), Base64.NO_WRAP);
        Log.w("aes_key", " iv:" + Arrays.toString(aes_ivs));
        return aes_ivs;

    }


    public byte[] encAES(byte[] plain) throws Exception {
        if (!isInit())
            throw new IllegalStateException("Must init, call to initOnce");

        // A fresh random IV is drawn for each call, so encrypting the same plaintext twice gives
        // different output.
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cp = Cipher.getInstance(AES_MODE);
        cp.init(Cipher.ENCRYPT_MODE, getAESKey(), new IvParameterSpec(iv));
        byte[] enc = cp.doFinal(plain);
        // The output is the IV followed by the GCM output. For example, a 20-byte enc array gives
        // 12 + 20 = 32 bytes.
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return out;

    }

    public byte[] decAES(byte[] data) throws Exception {
        if (!isInit())
            throw new IllegalStateException("Must init, call to initOnce");

        SecretKey key = getAESKey();
        Cipher cp = Cipher.getInstance(AES_MODE);
        // Only data longer than the 12-byte prefix is tried as IV plus ciphertext.
        if (data != null && data.length > GCM_IV_LENGTH) {
            try {
                cp.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, GCM_IV_LENGTH));
                // Decrypts only the bytes after the prefix, starting at offset 12.
                return cp.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
            } catch (AEADBadTagException e) {
                // 早期数据使用 SharedPreferences 中存储的 iv
            }
        }
        // This is reached after a tag failure or when data is too short. It decrypts the whole
        // array with the stored IV. Other exceptions from the first attempt propagate instead of
        // falling back.
        cp.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(getIV()));
        return cp.doFinal(data);
    }


    private boolean isInit() {
        return onceDo.get();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes this thread-safe.
     */
    private static final class InstanceHolder {
        private static final KStoreRSA instance = new KStoreRSA();
    }
}
