package net.lanvevan.link.secure.crypto.sm2.impl.exception;

/**
 * Signature bytes that are not a DER SEQUENCE of two INTEGERs.
 */
public class InvalidSignDataException extends Exception {
    public InvalidSignDataException(String message) {
        super(message);
    }

    public InvalidSignDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
