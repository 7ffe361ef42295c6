package com.quaviro.sled.atcompile;

/**
 * The application as the build-time settings see it. Names the same process-wide instance as
 * {@link com.quaviro.sled.BaseApplication#Instance}; the app class set here is never created.
 */
public abstract class BaseApplication extends com.quaviro.sled.BaseApplication {
}
