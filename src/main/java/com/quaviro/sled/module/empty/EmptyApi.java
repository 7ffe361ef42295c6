package com.quaviro.sled.module.empty;

/**
 * Base of the module API implementations. A plain EmptyApi stands for a module that is not
 * installed: it reports itself disabled. Real APIs override both methods.
 */
public class EmptyApi {

    /**
     * Whether the module behind this API is installed and usable.
     */
    public boolean isEnable() {
        return false;
    }

    /**
     * Display name of the module.
     */
    public String getModuleName() {
        return getClass().getSimpleName();
    }
}
