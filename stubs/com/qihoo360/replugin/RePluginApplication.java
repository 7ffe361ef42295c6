/* Stand-in for the RePlugin host library (not served): an Application that builds the host
 * configuration when it is attached and hands it to RePlugin. */
package com.qihoo360.replugin;

import android.app.Application;
import android.content.Context;

public class RePluginApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        RePluginConfig config = createConfig();
        if (config == null)
            config = new RePluginConfig();
        RePlugin.App.attachBaseContext(this, config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RePlugin.App.onCreate();
    }

    /** Subclasses return their own settings. */
    protected RePluginConfig createConfig() {
        return new RePluginConfig();
    }
}
