package com.quaviro.sled.service;

/**
 * Location recording switched by the user through the built-in action "RecordLocation"
 * (BuiltInActionInvoker starts and stops it and keeps the switch in ACache under
 * "OpenBuiltIn->RecordLocation"; CMBaseActivity restarts it on resume while the switch is on).
 * It records like RecordLocationService, without the system-config switch.
 */
public class MapLocationService extends RecordLocationService {

    @Override
    protected boolean isRecordEnabled() {
        return true;
    }

    @Override
    protected long getIntervalMillis() {
        return DEFAULT_INTERVAL_SECONDS * 1000;
    }
}
