package com.quaviro.sled.tcp;

/**
 * Byte order helpers for the link protocol. Lengths travel as 4-byte little-endian int32.
 */
public class BitConverter {
    public static int toInt32(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    public static byte[] getBytes(int value) {
        return new byte[]{
                (byte) value,
                (byte) (value >> 8),
                (byte) (value >> 16),
                (byte) (value >> 24)};
    }
}
