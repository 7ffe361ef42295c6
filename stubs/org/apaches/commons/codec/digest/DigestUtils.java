/* Stand-in for the maker's repackaged commons (not served): hands on to commons-codec. */
package org.apaches.commons.codec.digest;

import java.io.IOException;
import java.io.InputStream;

public class DigestUtils {
    public static String md5Hex(byte[] data) {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
    }

    public static String md5Hex(String data) {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
    }

    public static String md5Hex(InputStream data) throws IOException {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
    }

    public static String shaHex(byte[] data) {
        return org.apache.commons.codec.digest.DigestUtils.sha1Hex(data);
    }

    public static String shaHex(String data) {
        return org.apache.commons.codec.digest.DigestUtils.sha1Hex(data);
    }

    public static String shaHex(InputStream data) throws IOException {
        return org.apache.commons.codec.digest.DigestUtils.sha1Hex(data);
    }

    public static String sha256Hex(byte[] data) {
        return org.apache.commons.codec.digest.DigestUtils.sha256Hex(data);
    }

    public static String sha256Hex(String data) {
        return org.apache.commons.codec.digest.DigestUtils.sha256Hex(data);
    }

    public static String sha256Hex(InputStream data) throws IOException {
        return org.apache.commons.codec.digest.DigestUtils.sha256Hex(data);
    }
}
