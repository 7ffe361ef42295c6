package org.cyletra.islab.islabv13.nativeInterface;

import java.security.SecureRandom;

/**
 * Primitives of the key library (implemented in Java here).
 */
public class NativeMethod {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** length cryptographically random bytes. */
    public static byte[] generateRandomNumber(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }
}
