/* Stand-in for desugar's ThrowableExtension runtime (not served): on Java 8+ it forwards to
 * Throwable's own methods. */
package com.google.devtools.build.android.desugar.runtime;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Every method here forwards straight to Throwable. The library instead emulates suppressed
 * exceptions on platforms whose Throwable lacks them.
 */
public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        if (throwable != null)
            throwable.printStackTrace();
    }

    public static void printStackTrace(Throwable throwable, PrintStream s) {
        throwable.printStackTrace(s);
    }

    public static void printStackTrace(Throwable throwable, PrintWriter w) {
        throwable.printStackTrace(w);
    }

    public static void addSuppressed(Throwable receiver, Throwable suppressed) {
        receiver.addSuppressed(suppressed);
    }

    public static Throwable[] getSuppressed(Throwable receiver) {
        return receiver.getSuppressed();
    }
}
