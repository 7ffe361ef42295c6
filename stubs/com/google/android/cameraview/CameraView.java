/* Stand-in for Google's cameraview library (not served): a SurfaceView preview through
 * android.hardware.Camera with facing, start/stop and a JPEG takePicture reported to callbacks. */
package com.google.android.cameraview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    protected int facing = FACING_BACK;
    protected Camera camera;
    protected SurfaceView surfaceView;
    protected boolean surfaceReady;
    protected final List<Callback> callbacks = new ArrayList<Callback>();

    public CameraView(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to FrameLayout. The library reads its own XML attributes from them,
     * such as facing and flash, so those layout settings have no effect with this stub.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addCallback(Callback callback) {
        if(callback != null)
            callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setFacing(int facing) {
        if(this.facing == facing)
            return;
        this.facing = facing;
        if(camera != null) {
            stop();
            start();
        }
    }

    public int getFacing() {
        return facing;
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    /** Opens the camera; throws a RuntimeException when it cannot be opened. */
    public void start() {
        if(camera != null)
            return;
        int wanted = facing == FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing == wanted) {
                id = i;
                break;
            }
        }
        if(id < 0)
            throw new RuntimeException("No camera facing " + facing);
        camera = Camera.open(id);
        if(camera == null)
            throw new RuntimeException("Camera " + id + " cannot be opened");
        if(surfaceReady)
            startPreview();
        for(Callback c : new ArrayList<Callback>(callbacks))
            c.onCameraOpened(this);
    }

    public void stop() {
        if(camera == null)
            return;
        try {
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        }
        camera.release();
        camera = null;
        for(Callback c : new ArrayList<Callback>(callbacks))
            c.onCameraClosed(this);
    }

    public void takePicture() {
        // With no open camera this returns without a picture or a callback. The library instead
        // throws IllegalStateException, asking for start() to be called first.
        if(camera == null)
            return;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                for(Callback c : new ArrayList<Callback>(callbacks))
                    c.onPictureTaken(CameraView.this, data);
                try {
                    cam.startPreview();
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    protected void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if(camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if(camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
