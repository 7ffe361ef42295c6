package com.quaviro.sled.util;

import java.util.HashMap;

/** Answer of a runtime permission request: permission name to granted, or cancelled without an answer. */
public interface PermissionListener {
    void onComplete(HashMap<String, Boolean> map);

    void onCancel();
}
