package com.evdalix.android.phone.framework.net.encryanddecry;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the report protocol: AES/ECB/PKCS5Padding with the key's UTF-8 bytes fitted to 16 bytes
 * (zero padded or cut), text in Base64. As the server's protocol fixes the mode, ECB stays.
 * Failures give "".
 */
public class AESHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static SecretKeySpec key(String key) {
        return new SecretKeySpec(Arrays.copyOf((key == null ? "" : key).getBytes(UTF8), 16), "AES");
    }

    public static String encrypt(String content, String key) {
        if (content == null)
            return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(key));
            return Base64.encodeToString(cipher.doFinal(content.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decrypt(String content, String key) {
        if (content == null || content.length() == 0)
            return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(key));
            return new String(cipher.doFinal(Base64.decode(content.trim(), Base64.DEFAULT)), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
