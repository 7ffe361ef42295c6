package com.quaviro.sled;

/**
 * Simple helper class holding custom permissions defined in the AndroidManifest. Contains
 * String constants for each permission.
 */
public final class Manifest {

    /**
     * Each value must equal a permission name declared in the AndroidManifest. A mismatch is not
     * caught at compile time.
     */
    public final static class permission {
        public static final String MESSAGE = "com.gz.linktest.push.permission.MESSAGE";

        public static final String C2D_MESSAGE = "com.gz.linktest.permission.C2D_MESSAGE";

        public static final String MIPUSH_RECEIVE = "com.gz.linktest.permission.MIPUSH_RECEIVE";

    }
}
