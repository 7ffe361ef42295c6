/* Stand-in for the RePlugin host library (not served): the host configuration the application builds. */
package com.qihoo360.replugin;

public class RePluginConfig {
    private boolean useHostClassIfNotFound;
    private boolean verifySign = true;

    public RePluginConfig setUseHostClassIfNotFound(boolean useHostClassIfNotFound) {
        this.useHostClassIfNotFound = useHostClassIfNotFound;
        return this;
    }

    public boolean isUseHostClassIfNotFound() {
        return useHostClassIfNotFound;
    }

    public RePluginConfig setVerifySign(boolean verifySign) {
        this.verifySign = verifySign;
        return this;
    }

    public boolean getVerifySign() {
        return verifySign;
    }
}
