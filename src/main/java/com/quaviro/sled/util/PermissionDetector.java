/*
 * Runtime permission checks and requests, with the answer sent to one of several callbacks set
 * beforehand through chained setters. requestEach checks the asked names, reports success at once
 * when none is missing, and otherwise registers a listener with PermissionUtil and starts
 * PermissionRequestActivity with only the missing names. The listener turns the answer into a list
 * of refused names and hands it to onResult, which picks success, the not-granted callback or the
 * dialog. The listener list is held in keptListeners from the request until onResult clears it.
 */
package com.quaviro.sled.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Asks for runtime permissions and runs a callback: success when all are granted; otherwise the
 * not-granted callback (with the refused names) when one is set, else a dialog explains what is
 * missing and offers the app's settings page (open-settings callback) or cancel (fail callback).
 * With ATGlobal.IS_VALID_PERMISSION off, or before Android 6, permissions count as granted.
 */
public class PermissionDetector {
    /**
     * Used for checks, for starting the request activity and for the dialog; the dialog needs a
     * non-finishing Activity, otherwise the fail callback runs instead.
     */
    protected final Context context;
    protected Method.Action successCallback;
    protected Method.Action failCallback;
    protected Method.Action openPermissionSettingCallback;
    protected Method.Action1<List<String>> notGrantedPermissionsCallback;

    public PermissionDetector(Context context) {
        this.context = context;
    }

    public PermissionDetector(Fragment fragment) {
        // The hosting activity is preferred so the dialog can be shown; the fragment's context is
        // the fallback.
        this(fragment.getActivity() != null ? fragment.getActivity() : fragment.getContext());
    }

    /**
     * Callbacks are read only when a result is dispatched, so they must be set before the answer
     * arrives.
     */
    public PermissionDetector setSuccessCallback(Method.Action successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    public PermissionDetector setFailCallback(Method.Action failCallback) {
        this.failCallback = failCallback;
        return this;
    }

    public PermissionDetector setOpenPermissionSettingCallback(Method.Action openPermissionSettingCallback) {
        this.openPermissionSettingCallback = openPermissionSettingCallback;
        return this;
    }

    public PermissionDetector setNotGrantedPermissionsCallback(Method.Action1<List<String>> notGrantedPermissionsCallback) {
        this.notGrantedPermissionsCallback = notGrantedPermissionsCallback;
        return this;
    }

    /** Asks for all the permissions at once; the callbacks run on the main thread. */
    public void requestEach(String... permissions) {
        // A null array becomes an empty list, so notGranted finds nothing and success runs at
        // once.
        final List<String> asked = permissions == null ? new ArrayList<String>() : Arrays.asList(permissions);
        // Only the missing names go to the request activity, but asked keeps the full list, so the
        // answer is judged over every asked name.
        List<String> missing = notGranted(asked);
        if (missing.isEmpty()) {
            onResult(missing);
            return;
        }
        List<PermissionListener> listeners = new ArrayList<>();
        listeners.add(new PermissionListener() {
            @Override
            public void onComplete(HashMap<String, Boolean> map) {
                List<String> refused = new ArrayList<>();
                for (String p : asked) {
                    // Example: asked [CAMERA, READ_PHONE_STATE] and map {CAMERA: true}: CAMERA
                    // passes, READ_PHONE_STATE is absent and so is checked again. A null map
                    // rechecks every name.
                    Boolean granted = map == null ? null : map.get(p);
                    if (granted == null ? !isGranted(p) : !granted)
                        refused.add(p);
                }
                onResult(refused);
            }

            @Override
            public void onCancel() {
                // A cancelled request has no answer, so the current grant state decides.
                onResult(notGranted(asked));
            }
        });
        keptListeners = listeners;
        PermissionUtil.getInstance().setListener(listeners);
        PermissionUtil.isRequesting = true;
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // No transition animation, so the request screen appears without a visible switch.
        if (context instanceof Activity)
            ((Activity) context).overridePendingTransition(0, 0);
    }

    /** PermissionUtil keeps listeners weakly; this keeps them alive until the answer comes. */
    protected List<PermissionListener> keptListeners;

    protected boolean isGranted(String permission) {
        // Below API 23 permissions are granted at install time, so there is nothing to ask.
        if (!ATCompileUtil.ATGlobal.IS_VALID_PERMISSION || Build.VERSION.SDK_INT < 23)
            return true;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected List<String> notGranted(List<String> permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions)
            if (!isGranted(p))
                missing.add(p);
        return missing;
    }

    protected void onResult(List<String> refused) {
        // Dropping the kept listeners here ends their life once any result is dispatched. Order of
        // outcomes: empty list means success (silently nothing if unset), then the not-granted
        // callback, and only then the dialog.
        keptListeners = null;
        if (refused.isEmpty()) {
            if (successCallback != null)
                successCallback.invoke();
            return;
        }
        if (notGrantedPermissionsCallback != null) {
            notGrantedPermissionsCallback.invoke(refused);
            return;
        }
        showNotGrantedDialog(refused);
    }

    protected void showNotGrantedDialog(List<String> refused) {
        // With no visible activity, the refusal is reported straight to the fail callback.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            if (failCallback != null)
                failCallback.invoke();
            return;
        }
        // The dialog is not cancelable, so the user must pick settings or cancel, and each button
        // runs exactly one path.
        new AlertDialog.Builder(context)
                .setTitle(UITools.getLocaleTextResource(R.string.reminder))
                .setMessage(notGrantedMessage(refused))
                .setCancelable(false)
                .setPositiveButton(UITools.getLocaleTextResource(R.string.setting_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings open first; the callback only learns that they were opened.
                        PermissionsDispatcherUtil.openPermissionSetting(context);
                        if (openPermissionSettingCallback != null)
                            openPermissionSettingCallback.invoke();
                    }
                })
                .setNegativeButton(UITools.getLocaleTextResource(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (failCallback != null)
                            failCallback.invoke();
                    }
                })
                .show();
    }

    protected String notGrantedMessage(List<String> refused) {
        // Storage refusals win over phone-state ones. For example, [READ_PHONE_STATE,
        // WRITE_EXTERNAL_STORAGE] gets the storage message, and any other mix gets the generic
        // text.
        if (refused.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || refused.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return notGrantedStorePermissionMessage();
        if (refused.contains(Manifest.permission.READ_PHONE_STATE))
            return notGrantedPhonePermissionMessage();
        return UITools.getLocaleTextResource(R.string.get_execute_permission_fail);
    }

    protected String notGrantedPhonePermissionMessage() {
        return UITools.getLocaleTextResource(R.string.phone_permission_has_been_denied_can_not_user_app);
    }

    protected String notGrantedStorePermissionMessage() {
        return UITools.getLocaleTextResource(R.string.storage_permission_has_been_denied_can_not_user_app);
    }
}
