package net.lanvevan.link.secure.crypto.sm2.impl.exception;

/**
 * Key bytes that are not an SM2 key (not a point on the curve, or a private key out of range).
 */
public class InvalidKeyDataException extends Exception {
    public InvalidKeyDataException(String message) {
        super(message);
    }

    public InvalidKeyDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
