/* Stand-in for the Cordova 2.x API (not served): the host a plugin talks to (an activity or the app's ImplCordova). */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    /** Starts an activity; its result goes to command.onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);

    Activity getActivity();

    /** A message from the web view or a plugin (e.g. "onPageFinished", "onReceivedTitle"). */
    Object onMessage(String id, Object data);

    ExecutorService getThreadPool();
}
