/*
 * A final IOException subtype that carries only a message string.
 */
package android2.util;

import java.io.IOException;

public final class MalformedJsonException extends IOException {
    private static final long serialVersionUID = 1;

    public MalformedJsonException(String msg) {
        super(msg);
    }
}
