/*
 * Forwards calls to a binder service that is looked up by name in the service manager when an
 * instance is created. Each method makes one remote call and rethrows a RemoteException as an
 * unchecked RuntimeException. Forcing a switch, forbidding switching and lifting that ban act on
 * the service, while the two queries read its state.
 */
package com.huawei.vpswitch;

import android.content.Context;
import android.os.IContainerVpSwitchService;
import android.os.RemoteException;
import android.os.ServiceManager;

public class ContainerVpSwitchExt {
    private static String TAG = ContainerVpSwitchExt.class.getSimpleName();
    /**
     * This initialiser runs as part of construction, so each new instance does its own lookup
     * before the empty constructor body.
     */
    private IContainerVpSwitchService containerVpSwitchService = IContainerVpSwitchService.Stub.asInterface(ServiceManager.getService("containerVpSwitchService"));
    public ContainerVpSwitchExt(Context ctxt) {
    }
    /**
      * switch vp by force.
      */
    public void switchVpByForce() {
        try {
            containerVpSwitchService.switchVpByForce();
        } catch (RemoteException e) {
            throw new RuntimeException("vpswitch switchVpByForce exception");
        }
    }

    /**
      * forbid vp switch.
      */

    public void switchVpForbidden() {
        try {
            containerVpSwitchService.switchVpForbidden();
        } catch (RemoteException e) {
            throw new RuntimeException("vpswitch performSwitch exception");
        }
    }

    /**
      * lift the vp switch ban.
      */
    public void switchVpForbiddenRelieve() {
        try {
            containerVpSwitchService.switchVpForbiddenRelieve();
        } catch (RemoteException e) {
            throw new RuntimeException("vpswitch switchVpForbidden exception");
        }
    }

    /**
      * whether this is the working system.
      */
    public boolean isWorkingSystem() {
        try {
            return containerVpSwitchService.isWorkingSystem();
        } catch (RemoteException e) {
            throw new RuntimeException("vpswitch isWorkingSystem exception");
        }
    }

    /**
      * @return true means vp is up.
      *         false means vp is down.
      */
    public boolean isVpActive() {
        try {
            // The service reports activity as an integer: 1 gives true, and any other value, such
            // as 0, gives false.
            return (1  == containerVpSwitchService.isVpActive());
        } catch (RemoteException e) {
            throw new RuntimeException("vpswitch isVpActive exception");
        }
    }
}
