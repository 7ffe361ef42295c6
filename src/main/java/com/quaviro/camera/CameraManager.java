/*
 * Wraps one android.hardware.Camera for a caller that opens it with openDriver, starts the
 * preview, calls requestPreviewFrame once for each frame it wants, then stops the preview and
 * closes the driver. The camera and previewing fields are the shared state, and every method is
 * synchronized on the instance so a frame request cannot race a close.
 */
package com.quaviro.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the camera (the front one when there is one) into a SurfaceHolder and hands single
 * preview frames to a handler: message.what is the caller's code, obj the NV21 bytes, arg1 the
 * frame height and arg2 its width.
 */
public class CameraManager {

    protected final Context context;
    protected Camera camera;
    protected boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        // A camera that is already open is kept and only bound to the new holder.
        if(theCamera == null) {
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The first front-facing camera wins; with none, id stays -1 and Camera.open() takes
            // the default camera, and a null from it becomes an IOException.
            for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
            theCamera = id >= 0 ? Camera.open(id) : Camera.open();
            if(theCamera == null)
                throw new IOException("No camera");
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if(camera != null) {
            camera.release();
            camera = null;
            // Reset so that after a reopen startPreview starts the new camera instead of skipping
            // it.
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if(camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if(camera != null && previewing) {
            // Clears a pending one-shot callback so no frame reaches the handler after the preview
            // has stopped.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to the handler as message {@code what}. */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if(camera == null || !previewing || handler == null)
            return;
        // A one-shot callback fires for one frame only, so a caller wanting a stream must request
        // again after each message.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Camera.Size size;
                try {
                    // If the camera is released between frame and callback, getParameters can
                    // throw; the frame is then dropped and no message is sent.
                    size = cam.getParameters().getPreviewSize();
                } catch (RuntimeException e) {
                    return;
                }
                Message message = handler.obtainMessage(what, size.height, size.width, data);
                message.sendToTarget();
            }
        });
    }
}
