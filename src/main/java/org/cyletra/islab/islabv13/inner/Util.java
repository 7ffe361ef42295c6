/*
 * Turns byte arrays into lower-case hex text.
 */
package org.cyletra.islab.islabv13.inner;

/**
 * Small helpers.
 */
public class Util {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // A null array gives an empty string rather than throwing.
        if (bytes == null)
            return "";
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension: byte 0xa0 is -96, which shifts to -6 and masks to 10,
            // giving 'a'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
