/*
 * Bridges Weex script calls for capturing images, video and audio, for picking, cropping and
 * compressing images, and for encoding an image as Base64. Each media method builds a new
 * CameraControl from its options and callback, stores it in the shared cameraControl field and
 * then checks permissions. If all are already granted the action runs at once; otherwise the
 * system request is made with a method-specific code and onRequestPermissionsResult reruns the
 * matching action. Activity results go to the same stored CameraControl, so only the most recent
 * call receives them, while imgToBase64 stands apart and encodes on a worker thread.
 */
package com.quaviro.weex.module;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.quaviro.weex.module.camera.CameraControl;
import com.quaviro.weex.utils.ImageUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

public class CameraModule extends WXModule {

    /**
     * Replaced on every media call, so an earlier pending operation loses its activity result and
     * permission routing once a newer call overwrites it.
     */
    private CameraControl cameraControl;

    /**
     * Request codes that route a permission result back to the operation that asked for it; they
     * must stay distinct from each other for the switch in onRequestPermissionsResult to pick the
     * right action.
     */
    private final static int permission_captureImage = 54;
    private final static int permission_captureVideo = 60;
    private final static int permission_captureAudio = 10;
    private final static int permission_selectImage = 32;
    private final static int permission_cropImage = 518;
    private final static int permission_compressImage = 201;

    /**
     * uiThread = false has Weex run this off the UI thread; the cast requires the instance's
     * context to be an Activity.
     */
    @JSMethod(uiThread = false)
    public void captureImage(Map<String, Object> options, JSCallback callback) {
        cameraControl = new CameraControl((Activity) mWXSDKInstance.getContext(), options, callback);
        // Capture needs both storage and camera; checkPermission runs captureImage immediately
        // when both are already granted.
        checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new PermissionResultCallBack() {
            @Override
            public void invoke() {
                cameraControl.captureImage();
            }
        }, permission_captureImage);
    }

    @JSMethod(uiThread = false)
    public void selectImage(Map<String, Object> options, JSCallback callback) {
        cameraControl = new CameraControl((Activity) mWXSDKInstance.getContext(), options, callback);
        // Selecting an image asks for the camera permission as well as storage, the same set as
        // captureImage.
        checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new PermissionResultCallBack() {
            @Override
            public void invoke() {
                cameraControl.selectImage();
            }
        }, permission_selectImage);
    }

    @JSMethod(uiThread = false)
    public void cropImage(Map<String, Object> options, JSCallback callback) {
        cameraControl = new CameraControl((Activity) mWXSDKInstance.getContext(), options, callback);
        // Crop and compress ask only for storage.
        checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResultCallBack() {
            @Override
            public void invoke() {
                cameraControl.cropImage();
            }
        }, permission_cropImage);
    }

    @JSMethod(uiThread = false)
    public void compressImage(Map<String, Object> options, JSCallback callback) {
        cameraControl = new CameraControl((Activity) mWXSDKInstance.getContext(), options, callback);
        checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResultCallBack() {
            @Override
            public void invoke() {
                cameraControl.compressImage();
            }
        }, permission_compressImage);
    }

    @JSMethod(uiThread = false)
    public void captureVideo(Map<String, Object> options, JSCallback callback) {
        cameraControl = new CameraControl((Activity) mWXSDKInstance.getContext(), options, callback);
        // Video needs storage, camera and microphone; if any one is missing the whole set is
        // requested.
        checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new PermissionResultCallBack() {
            @Override
            public void invoke() {
                cameraControl.captureVideo();
            }
        }, permission_captureVideo);
    }

    @JSMethod(uiThread = false)
    public void captureAudio(Map<String, Object> options, JSCallback callback) {
        cameraControl = new CameraControl((Activity) mWXSDKInstance.getContext(), options, callback);
        checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, new PermissionResultCallBack() {
            @Override
            public void invoke() {
                cameraControl.captureAudio();
            }
        }, permission_captureAudio);
    }


    @JSMethod(uiThread = false)
    public void imgToBase64(Map<String, Object> options,final JSCallback success, final JSCallback fail) {
        // imgPath is required: a missing key throws here on the calling thread, before the worker
        // starts, so fail is not invoked.
        final String imgPath = options.get("imgPath").toString();
        int def_quality = 50;
        if (options.get("quality") != null) {
            // Defaults to 50; a supplied quality must be an Integer for the unboxing cast.
            def_quality = (int) options.get("quality");
        }
        final int quality = def_quality;
        // Encoding runs on a new thread so the bridge call returns at once; success or fail is
        // then invoked from that thread with the Base64 string or the exception message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String base64Str = ImageUtils.bitmapToString(imgPath,quality);
                    success.invoke(base64Str);
                } catch (Exception e) {
                    fail.invoke(e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null until the first media call; results that arrive before then are ignored.
        if (cameraControl != null) {
            cameraControl.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every entry of grantResults must be granted. An empty array, which is what a cancelled
        // request returns, counts as a denial.
        if (allGranted(grantResults)) {
            // Each case reruns, on the stored CameraControl, the action the original call would
            // have run directly had the permissions already been held.
            switch (requestCode) {
                case permission_captureImage:
                    if (cameraControl != null) {
                        cameraControl.captureImage();
                    }
                    break;
                case permission_captureVideo:
                    if (cameraControl != null) {
                        cameraControl.captureVideo();
                    }
                    break;
                case permission_captureAudio:
                    if (cameraControl != null) {
                        cameraControl.captureAudio();
                    }
                    break;
                case permission_selectImage:
                    if (cameraControl != null) {
                        cameraControl.selectImage();
                    }
                    break;
                case permission_cropImage:
                    if (cameraControl != null) {
                        cameraControl.cropImage();
                    }
                    break;
                case permission_compressImage:
                    if (cameraControl != null) {
                        cameraControl.compressImage();
                    }
                    break;
                // Granted results for codes not listed here are ignored.
                default:
                    break;
            }
        } else {
            // Any denial, whatever the request code, is reported as code 102 through the stored
            // CameraControl.
            if (cameraControl != null) {
                cameraControl.fail(102, "摄像头无权限");
            }
        }
    }

    /**
     * 检查权限
     */
    private void checkPermission(String[] neededPermissions, PermissionResultCallBack callback, int requestCurPermissionCode) {
        // When everything is granted the callback runs synchronously on the current thread;
        // otherwise the action waits for onRequestPermissionsResult with the given code.
        if (checkPermissions(neededPermissions)) {
            if (callback != null) {
                callback.invoke();
            }
        } else {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), neededPermissions, requestCurPermissionCode);
        }
    }

    private boolean checkPermissions(String[] neededPermissions) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : neededPermissions) {
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only if the array is non-empty and every entry is granted.
     */
    private boolean allGranted(int[] grantResults) {
        // The explicit length check is needed because the loop alone would return true for an
        // empty array.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deferred action that checkPermission runs when the permissions are already held.
     */
    interface PermissionResultCallBack {
        void invoke();
    }

}
