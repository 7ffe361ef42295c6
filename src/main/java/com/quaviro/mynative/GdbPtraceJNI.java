/*
 * Loads the gdb-ptrace native library and exposes its no-argument entry point.
 */
package com.quaviro.mynative;

public class GdbPtraceJNI {
    static {
        System.loadLibrary("gdb-ptrace");
    }

    public static native void ptrace();
}
