/* Stand-in for the Huawei push agent (not served): the event receiver base apps extend. */
package com.huawei.android.pushagent.api;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends PushReceiver {
}
