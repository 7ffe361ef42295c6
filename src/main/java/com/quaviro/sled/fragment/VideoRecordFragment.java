/*
 * Records a short clip from the camera while the user holds a button, then compresses it on a
 * worker thread and hands the file to a listener. Surface callbacks open the camera after a
 * permission request and start the preview. The start button's touch handler starts MediaRecorder,
 * and release or an upward drag finishes or discards the clip. A polling runnable shrinks a
 * progress bar and forces a finish at MAX_DURATION. The flags isStarted, isFinishRecording and
 * lastActionDownTime are shared by the touch handler, the timer and the compression thread to keep
 * new gestures out while a clip is being handled.
 */
package com.quaviro.sled.fragment;

import android.Manifest;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.view.ProgressDialog;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoRecordFragment extends CMBaseFragment implements SurfaceHolder.Callback {
    /**
     * TMP_FILE receives the raw recording and is deleted before each recording and after
     * compression. TMP_THUMB_FILE receives the compressed result that is passed to the listener.
     */
    public static final File TMP_FILE = new File(DirectoryUtil.getGlobalDirectory() + "/tmp.mp4");
    public static final File TMP_THUMB_FILE = new File(DirectoryUtil.getGlobalDirectory() + "/tmp_thumb.mp4");
    protected static final String TAG = "VideoRecordFragmentLog";

    protected SurfaceView surfaceView;
    protected SurfaceHolder surfaceHolder;
    protected Camera camera;
    protected MediaRecorder mediaRecorder;
    /**
     * Defaults to 640x480, then overwritten in openCamera with the preview size chosen there, and
     * used as the recorder's video size.
     */
    protected int width = 640,height = 480;
    protected boolean isStarted;
    protected View startView,startTextView,cameraLayout,cancelTipView,upCancelTipView,durationView,focusView;
    protected long startTime;
    protected boolean isFinishRecording = false;
    /**
     * -1 means no press is pending; otherwise this holds the time the current press was first
     * seen, and the touch handler waits 200 ms from it before starting.
     */
    protected long lastActionDownTime = -1;
    protected VideoRecordListener listener;
    public static long MAX_DURATION = 10 * 1000;   //最长时间
    public static long MIN_DURATION = 2 * 1000;   //最短时间
    /**
     * Runs every 50 ms while recording. At 4000 ms of a 10000 ms maximum the bar's scaleX is 1 -
     * 0.4 = 0.6. Past the maximum it empties the bar, stops polling, sets isFinishRecording so
     * touches are refused until compression ends, and finishes the clip.
     */
    protected Runnable check = new Runnable() {//时长检查
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long duration = currentTime - startTime;
            if(duration > MAX_DURATION){
                duration = MAX_DURATION;
                ViewHelper.setScaleX(durationView,0);
                startView.removeCallbacks(check);
                lastActionDownTime = -1;
                isFinishRecording = true;
                finishRecord();
            }
            else {
                ViewHelper.setScaleX(durationView,1 - (duration * 1.0F / MAX_DURATION));
                startView.postDelayed(check,50);
            }
        }
    };
    /**
     * onCompressBefore returning true skips compression. onCompressed returning true means the
     * listener takes over dismissing the dialog and the reset of isFinishRecording.
     */
    public interface VideoRecordListener{
        boolean onCompressBefore();
        boolean onCompressed(File tmpThumbFile, ProgressDialog dialog);
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_record_fragment,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the root view has been measured. Height is width/4*3 in integer math,
                // giving a 4:3 box: width 1081 gives 270*3 = 810.
                LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) cameraLayout.getLayoutParams();
                flp.width = rootView.getWidth();
                flp.height = rootView.getWidth() / 4 * 3;
                cameraLayout.setLayoutParams(flp);
            }
        });
    }

    /**
     * Asks for microphone and camera permission; on success it opens the camera with the supported
     * preview size nearest 640x480 at 4:3. If the open fails it shows a toast and closes; if the
     * permissions are denied it closes.
     */
    protected void openCamera() {
        new PermissionDetector(VideoRecordFragment.this)
                .setSuccessCallback(new Method.Action() {
                    @Override
                    public void invoke() {
                        try {
                            camera = Camera.open();
                            Camera.Parameters params = camera.getParameters();
                            Camera.Size size = getOptimalSize(params.getSupportedPreviewSizes(),640,480);
                            params.setPreviewSize(size.width,size.height);
                            camera.setParameters(params);
                            width = size.width;
                            height = size.height;
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                            CMBaseApplication.Instance.postToast(getString2(R.string.open_camera_fail),Toast.LENGTH_SHORT);
                            finish();
                            return;
                        }
                        // Reached only when opening succeeded, because the catch returns. The 90
                        // degree rotation shows the landscape sensor image upright in portrait.
                        camera.setDisplayOrientation(90);
                    }
                })
                .setFailCallback(new Method.Action() {
                    @Override
                    public void invoke() {
                        finish();
                    }
                })
                .requestEach(Manifest.permission.RECORD_AUDIO
                        ,Manifest.permission.CAMERA);
    }

    @Override
    protected void initViews() {
        super.initViews();
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        // Push buffers are required for camera preview on old Android versions; newer versions
        // ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        cameraLayout = findViewById(R.id.camera_layout);
        cancelTipView = findViewById(R.id.cancel_tip_view);
        upCancelTipView = findViewById(R.id.up_cancel_tip_view);
        durationView = findViewById(R.id.duration_view);
        startView = findViewById(R.id.start_view);
        startTextView = findViewById(R.id.start_text_view);
        focusView = findViewById(R.id.focus_view);
        durationView.setVisibility(View.INVISIBLE);
        cancelTipView.setVisibility(View.INVISIBLE);
        upCancelTipView.setVisibility(View.INVISIBLE);
        focusView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        surfaceHolder.addCallback(this);
        initTouchListener();
        cameraLayout.setOnTouchListener(new View.OnTouchListener() {
            // The down position is kept between events so the release can be compared with it.
            float downX,downY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float x = event.getX();
                        float y = event.getY();
                        int slop = ViewConfiguration.getTouchSlop();
                        // Movement under the touch slop in both axes counts as a tap, e.g. a drift
                        // of 3 and 5 px with a slop of 8 focuses at the release point.
                        if(Math.max(Math.abs(x - downX),Math.abs(y - downY)) < slop){
                            cameraFocusAt((int)x,(int)y);
                        }
                        break;
                }
                return true;
            }
        });
    }

    private void initTouchListener(){
        startView.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen Y 100 px above where recording started; releasing above it discards the
            // clip.
            int upCancelTipViewTop;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are consumed and ignored while no camera is open.
                if(camera == null)
                    return true;
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        // Returning false while a clip is being finished or compressed refuses the
                        // gesture, so its later events are not delivered here.
                        if(isFinishRecording)
                            return false;
                        // On a fresh press this stamps now, so time is 0 and the press is only
                        // consumed. Recording actually starts from ACTION_MOVE once the finger has
                        // been held for more than 200 ms.
                        if(lastActionDownTime == -1)
                            lastActionDownTime = System.currentTimeMillis();
                        long nowTime = System.currentTimeMillis();
                        long time = nowTime - lastActionDownTime;
                        if(time <= 200){
                            return true;
                        }
                        int y = (int) event.getRawY();
                        onActionDown(y);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if(isFinishRecording)
                            return false;
                        int y = (int) event.getRawY();
                        // While recording, the tip and bar colour follow the finger: red above the
                        // threshold means releasing will discard.
                        if(isStarted){
                            if(y < upCancelTipViewTop){
                                upCancelTipView.setVisibility(View.INVISIBLE);
                                cancelTipView.setVisibility(View.VISIBLE);
                                durationView.setBackgroundColor(Color.RED);
                            }
                            else {
                                upCancelTipView.setVisibility(View.VISIBLE);
                                cancelTipView.setVisibility(View.INVISIBLE);
                                durationView.setBackgroundColor(Color.GREEN);
                            }
                        }
                        else {
                            // Before recording, a move more than 200 ms after the stamp starts it,
                            // e.g. a down at t=0 followed by a move at t=250.
                            if(lastActionDownTime == -1)
                                lastActionDownTime = System.currentTimeMillis();
                            long nowTime = System.currentTimeMillis();
                            long time = nowTime - lastActionDownTime;
                            if(time <= 200){
                                return true;
                            }
                            onActionDown(y);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // Cleared so the next press starts its own 200 ms wait.
                        lastActionDownTime = -1;
                        if(!isStarted)
                            return false;
                        int y = (int) event.getRawY();
                        // Above the threshold the clip is discarded; otherwise finishRecord, which
                        // still enforces MIN_DURATION.
                        if(y < upCancelTipViewTop){
                            cancelRecord();
                        }
                        else {
                            finishRecord();
                        }
                        break;
                    // ACTION_CANCEL and any other action also discard the clip, stopping the
                    // recorder and restarting the preview.
                    default:
                        lastActionDownTime = -1;
                        if(camera != null){
                            cancelRecord();
                        }
                }
                return true;
            }

            private void onActionDown(int y) {
                // The threshold is taken from the point where recording starts, not from the first
                // touch.
                upCancelTipViewTop = y - 100;
                upCancelTipView.setVisibility(View.VISIBLE);
                cancelTipView.setVisibility(View.INVISIBLE);
                startRecord();
            }
        });
    }

    /**
     * Stale temp files are removed first so TMP_THUMB_FILE can only come from this clip.
     * MediaRecorder setters must keep this order: sources, then output format, then encoders and
     * size, then prepare and start. Otherwise Android throws IllegalStateException.
     */
    protected void startRecord() {
        if(TMP_FILE.exists()){
            TMP_FILE.delete();
        }
        if(TMP_THUMB_FILE.exists()){
            TMP_THUMB_FILE.delete();
        }
        LogPrint.debug(TAG,"startRecord");
        startTextView.setVisibility(View.INVISIBLE);
        mediaRecorder = new MediaRecorder();
        try {
            // The camera must be unlocked for MediaRecorder to use it; a failure is only logged
            // and surfaces later in the try block.
            camera.unlock();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mediaRecorder.setCamera(camera);
        try {
            mediaRecorder.setVideoEncodingBitRate(700000);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }catch (Throwable e){
                e.printStackTrace();
                // A microphone failure becomes a CustomException carrying a permission hint, which
                // the catch below formats into the toast.
                throw new CustomException(getString2(R.string.record_fail_please_set_record_permission));
            }
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width,height);
            // Matches the 90 degree display rotation so the saved video plays upright.
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(TMP_FILE.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            durationView.setVisibility(View.VISIBLE);
            durationView.setBackgroundColor(Color.GREEN);
            ViewHelper.setScaleX(durationView,1);
            startTime = System.currentTimeMillis();
            // Removing first keeps a single polling loop if a previous one was still queued.
            startView.removeCallbacks(check);
            startView.postDelayed(check,50);
            isStarted = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            String errorMsg = CustomException.formatMessage(ex,getString2(R.string.check_have_open_video_record_permission));
            CMBaseApplication.Instance.postToast(errorMsg,Toast.LENGTH_SHORT);
            stopRecord();
        }
    }

    protected void finishRecord(){
        // A release after 1500 ms, under the 2000 ms minimum, shows a toast and discards the clip
        // without compressing.
        if(System.currentTimeMillis() - startTime < MIN_DURATION){
            CMBaseApplication.Instance.postToast(getString2(R.string.recording_time_too_short),Toast.LENGTH_SHORT);
            cancelRecord();
            isFinishRecording = false;
            return;
        }
        stopRecord();
        // When the listener returns true, compression is skipped and the raw clip stays in
        // TMP_FILE.
        if(listener != null && listener.onCompressBefore())
            return;
        compress();
    }

    public void cancelRecord(){
        stopRecord();
        // stopRecord leaves the preview stopped; a discard restarts it so the user can record
        // again, while a finished clip keeps it stopped.
        camera.startPreview();
    }

    /**
     * Works with or without an active recorder: without one only the preview stop and the UI reset
     * run. stop is wrapped on its own because it throws when no valid data was recorded, and
     * release must still run.
     */
    public void stopRecord() {
        LogPrint.debug(TAG,"stopRecord");
        isStarted = false;
        startTextView.setVisibility(View.VISIBLE);
        if (mediaRecorder != null) {
            try {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setPreviewDisplay(null);
                try {
                    mediaRecorder.stop();
                }catch (Throwable e){
                    e.printStackTrace();
                }
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        camera.stopPreview();
        startView.removeCallbacks(check);
        durationView.setVisibility(View.INVISIBLE);
        upCancelTipView.setVisibility(View.INVISIBLE);
        cancelTipView.setVisibility(View.INVISIBLE);
    }

    /**
     * The dialog cannot be cancelled. The worker thread compresses TMP_FILE into TMP_THUMB_FILE;
     * if that throws, the raw file is copied unchanged so the listener still gets a file. The raw
     * file is then deleted and the result is posted to the UI thread.
     */
    public void compress(){
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle(getString2(R.string.reminder));
        dialog.setMessage(getString2(R.string.video_handle));
        dialog.show();
        new Thread(){
            public void run() {
                try {
                    MediaJNI.compress(TMP_FILE.getAbsolutePath(),TMP_THUMB_FILE.getAbsolutePath());
                }catch (Throwable e){
                    e.printStackTrace();
                    FileUtil.copyFile(TMP_FILE.getAbsolutePath(),TMP_THUMB_FILE.getAbsolutePath());
                }
                finally {
                    if(TMP_FILE.exists()){
                        TMP_FILE.delete();
                    }
                    CMBaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no listener, or one returning false, the dialog is dismissed
                            // here and recording is allowed again.
                            if(listener == null || !listener.onCompressed(TMP_THUMB_FILE,dialog)){
                                dialog.dismiss();
                                isFinishRecording = false;
                            }
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(camera != null){
            camera.stopPreview();
            // Holds the new holder, then restarts the preview after the surface change.
            surfaceHolder = holder;
            camera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opens the camera the first time the surface appears. All failures here are only
            // logged.
            surfaceHolder = holder;
            try {
                if(camera == null){
                    openCamera();
                }
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ends any recording and releases the camera; a later surfaceCreated opens it again.
        if(camera != null){
            stopRecord();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        surfaceView.setVisibility(View.VISIBLE);
        // The fragment closes when ChatRtcPlugin.isTalking() reports true.
        if(ChatRtcPlugin.isTalking())
            finish();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Hiding the SurfaceView destroys its surface, which releases the camera through
        // surfaceDestroyed; showing it on resume recreates the surface and reopens the camera.
        surfaceView.setVisibility(View.INVISIBLE);
    }

    /**
     * The first pass keeps sizes within 0.1 of the target ratio and picks the height nearest the
     * target. For 640x480 (1.333), 1280x720 (1.778) is skipped and 640x480 beats 800x600 with a
     * difference of 0 against 120. If no size matches the ratio, the second pass ignores ratio.
     * Strict comparison keeps the earlier size on ties.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes,int w,int h){
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double)w / h;
        if(sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for(Camera.Size size : sizes){
            double ratio = (double)size.width / size.height;
            if(Math.abs(ratio - targetRatio)>ASPECT_TOLERANCE)
                continue;
            if(Math.abs(size.height - targetHeight) < minDiff){
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if(optimalSize == null){
            minDiff = Double.MAX_VALUE;
            for(Camera.Size size : sizes){
                if(Math.abs(size.height - targetHeight) < minDiff){
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            LogPrint.debug("auto focus result:" + success);
        }
    };

    /**
     * Centres the focus ring on the tap, pulses it from 1 to 1.5 and back over 150 ms each way,
     * and hides it 700 ms later. Clearing the old animation and pending hide lets rapid taps
     * restart the ring. No focus area is set, so the tap point only places the ring and autoFocus
     * acts on the camera's default area.
     */
    protected void cameraFocusAt(int x,int y){
        focusView.clearAnimation();
        focusView.removeCallbacks(hideFocusViewRunnable);
        focusView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) focusView.getLayoutParams();
        flp.leftMargin = x - focusView.getWidth() / 2;
        flp.topMargin = y - focusView.getHeight() / 2;
        focusView.setLayoutParams(flp);
        Animation animation = new ScaleAnimation(1,1.5f,1,1.5f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation.setDuration(150);
        animation.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                Animation animation1 = new ScaleAnimation(1.5f,1f,1.5f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                animation1.setDuration(150);
                animation1.setAnimationListener(new EmptyAnimationListener(){
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        focusView.postDelayed(hideFocusViewRunnable,700);
                    }
                });
                focusView.startAnimation(animation1);
            }
        });
        focusView.startAnimation(animation);
        if(camera != null) {
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted after the shrink animation ends, and removed in cameraFocusAt when a new tap arrives.
     */
    Runnable hideFocusViewRunnable = new Runnable() {
        @Override
        public void run() {
            focusView.clearAnimation();
            focusView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Must be set before a clip finishes for its callbacks to be used.
     */
    public void setListener(VideoRecordListener l){
        this.listener = l;
    }
}
