/*
 * Exposes device helpers to Weex script: hiding the soft keyboard, reading the device ID and
 * placing a phone call after a permission check through PermissionHelper, and showing loading,
 * success and failure dialogs. The dialog methods share the single ld field, so each closes
 * whatever dialog is currently held before creating and showing a new one, and hideLoading closes
 * the held one.
 */
package com.quaviro.weex.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import com.quaviro.weex.thirdparty.loadingdialog.view.LoadingDialog;
import com.quaviro.weex.utils.PermissionHelper;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

public class AppModule extends WXModule {

    /**
     * Request codes handed to PermissionHelper along with each permission request.
     */
    int REQCode_IMEI = 100;
    int REQCode_CALLPHONE = 101;
    JSCallback tempIMEICallback;
    LoadingDialog ld;
    /**
     * Milliseconds a loading dialog stays open when the caller gives no showTime; 20000 means 20
     * seconds.
     */
    int defaultShowTime = 20000;

    @JSMethod
    public void hideKeyboard() {
        // Uses the root view's window token, so the keyboard is hidden for the window that hosts
        // this Weex instance.
        InputMethodManager imm = (InputMethodManager) mWXSDKInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mWXSDKInstance.getRootView().getWindowToken(), 0);
    }

    @JSMethod
    public void getIMEI(final JSCallback callback) {
        tempIMEICallback = callback;
        final Context context = mWXSDKInstance.getContext();
        // The ID is read and sent to the script only inside onGranted; nothing in this method
        // invokes the callback when the permission is not granted.
        PermissionHelper.requestReadPhoneState(context, REQCode_IMEI, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telephonyManager.getDeviceId();
                callback.invoke(imei);
            }
        });
    }

    @JSMethod
    public void call(String phoneNum) {
        // ACTION_CALL places the call directly instead of opening the dialer. The intent is built
        // first and captured by the callback, which starts it only once the call permission is
        // granted; for example "12345" becomes the URI tel:12345.
        final Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        final Context context = mWXSDKInstance.getContext();
        PermissionHelper.requestCallPhone(context, REQCode_CALLPHONE, new PermissionHelper.PermissionCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onGranted() {
                context.startActivity(intent);
            }
        });
    }


    /**
     * 显示加载页
     */
    @JSMethod
    public void showLoading(Map<String, Object> detailMap) {
        if (ld != null) {
            ld.close();
        }
        String title = "加载中...";
        int showTime = defaultShowTime;

        if (detailMap.get("title") != null) {
            title = detailMap.get("title").toString();
        }
        if (detailMap.get("showTime") != null) {
            // showTime must arrive as an Integer because the cast unboxes it; the value is in
            // milliseconds.
            showTime = (int) detailMap.get("showTime");
        }
        ld = new LoadingDialog(mWXSDKInstance.getContext());
        ld.setInterceptBack(true)
                .setLoadingText(title).show();
        // Handler() binds to the calling thread's looper, so the delayed close runs on the thread
        // that called showLoading.
        Handler handler = new Handler();
        // The timer closes the dialog captured here, not the field, so a later showLoading that
        // replaces ld is not cut short by this earlier timer.
        final LoadingDialog shownDialog = ld;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shownDialog.close();
            }
        }, showTime);
    }

    @JSMethod
    public void hideLoading() {
        if (ld != null) {
            ld.close();
        }
    }

    @JSMethod
    public void showSuccess(Map<String, Object> detailMap) {
        // Unlike showLoading, no delayed close is scheduled here.
        if (ld != null) {
            ld.close();
        }
        String title = "操作成功";
        if (detailMap.get("title") != null) {
            title = detailMap.get("title").toString();
        }
        ld = new LoadingDialog(mWXSDKInstance.getContext());
        ld.setSuccessText(title)
                .setInterceptBack(true)
                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .show();
        ld.loadSuccess();
    }

    @JSMethod
    public void showError(Map<String, Object> detailMap) {
        if (ld != null) {
            ld.close();
        }
        String title = "操作失败";
        if (detailMap.get("title") != null) {
            title = detailMap.get("title").toString();
        }
        ld = new LoadingDialog(mWXSDKInstance.getContext());
        ld.setFailedText(title)
                .setInterceptBack(true)
                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .show();
        ld.loadFailed();
    }

}
