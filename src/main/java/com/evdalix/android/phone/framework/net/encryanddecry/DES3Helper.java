/*
 * Both directions build the cipher and key on each call, so the helper holds no state beyond the
 * charset. Given the same key string, encrypt and decrypt are inverses, and both take the key as
 * their first argument.
 */
package com.evdalix.android.phone.framework.net.encryanddecry;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Triple DES of the report protocol: DESede/ECB/PKCS5Padding with the key's UTF-8 bytes fitted to 24
 * bytes (zero padded or cut), text in Base64. Failures are thrown.
 */
public class DES3Helper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static javax.crypto.SecretKey key(String key) throws Exception {
        // For example, a 10-byte key gets 14 zero bytes appended, and a 30-byte key keeps its
        // first 24.
        byte[] bytes = Arrays.copyOf((key == null ? "" : key).getBytes(UTF8), 24);
        return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(bytes));
    }

    public static String encrypt(String key, String content) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(key));
        // NO_WRAP keeps the Base64 output on a single line.
        return Base64.encodeToString(cipher.doFinal(content.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String decrypt(String key, String content) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(key));
        // Trimming drops surrounding whitespace or newlines before decoding. A null content throws
        // a NullPointerException.
        return new String(cipher.doFinal(Base64.decode(content.trim(), Base64.DEFAULT)), UTF8);
    }
}
