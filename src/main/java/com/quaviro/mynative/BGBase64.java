/*
 * Wraps native byte-array encode and decode from the bg-base64 library.
 */
package com.quaviro.mynative;

public class BGBase64 {
    static {
        System.loadLibrary("bg-base64");
    }

    public static native byte[] encode(byte[] by);
    public static native byte[] decode(byte[] by);
}
