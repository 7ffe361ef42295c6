/*
 * Lifecycle hooks a module implements, as DiskModule does.
 */
package com.quaviro.sled.module;

public interface IModule{
    void setup();
    void onServerConfigChanged();
    void logout();
}
