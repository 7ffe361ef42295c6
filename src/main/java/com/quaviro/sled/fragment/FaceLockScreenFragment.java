/*
 * Runs a face-verification lock screen. The camera preview feeds frames to a background
 * HandlerThread, where each frame is turned upright, cropped to the on-screen ring and scanned
 * with Android's FaceDetector. A found face animates the progress ring and, if no request is
 * already running, sends the crop to FaceAuthenticationService on an RxJava io thread. The result
 * comes back on the main thread and either finishes with RESULT_OK or shows a tip. Camera startup
 * waits for the surface: onResume opens the camera directly when hasSurface is set, otherwise
 * surfaceCreated does. onPause stops the preview, quits the detect thread and closes the driver.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.camera.CameraManager;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.FaceAuthenticationService;
import com.quaviro.sled.httpclient.SwitchServerInterceptor;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.CircleProgressBar;
import com.quaviro.sled.view.HollowMaskView;
import com.nineoldandroids.animation.ValueAnimator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FaceLockScreenFragment extends CMBaseFragment implements SurfaceHolder.Callback{

    protected View closeView;
    protected TextView tipView;
    protected SurfaceView surfaceView;
    protected CircleProgressBar progressView;
    protected ImageView testImageView;
    protected HollowMaskView hollowMaskView;
    protected CameraManager cameraManager;
    protected HandlerThread faceDetectThread;
    protected Handler faceDetectHandler;
    protected View logoutView;
    protected SurfaceHolder surfaceHolder;

    /**
     * Tracks whether the last scanned frame had a face, so changeHasFace posts UI work only when
     * the state flips, not on every frame.
     */
    protected boolean hasFace = false;
    /**
     * Read from the "canBack" intent extra; when false the close button is hidden and
     * onBackPressedIntercept returns true.
     */
    protected boolean canBack = false;
    /**
     * Read from the "finishOnRespondWhenFace" extra; when set, a non-network verification error
     * closes the screen with RESULT_CANCELED.
     */
    protected boolean finishOnRespond;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to tell whether the
     * surface still exists after a pause.
     */
    private boolean hasSurface;
    protected ValueAnimator progressAnimator;
    protected FaceAuthenticationService faceAuthenticationService = new FaceAuthenticationService();
    /**
     * True while a verification request is running; serverValid returns early while it is set, so
     * at most one frame is sent at a time. It is cleared on completion or error.
     */
    protected boolean isValid = false;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        canBack = intent.getBooleanExtra("canBack", false);
        finishOnRespond = intent.getBooleanExtra("finishOnRespondWhenFace", false);
        return inflater.inflate(R.layout.face_lock_screen_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeView = findViewById(R.id.close_view);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceHolder = surfaceView.getHolder();
        hollowMaskView = (HollowMaskView) findViewById(R.id.hollow_mask_view);
        progressView = (CircleProgressBar) findViewById(R.id.progress_view);
        tipView = (TextView) findViewById(R.id.tip_view);
        logoutView = findViewById(R.id.logout_view);
        testImageView = (ImageView) findViewById(R.id.test_image_view);
        testImageView.setVisibility(View.INVISIBLE);
        hollowMaskView.setMaskColor(0xFFFFFFFF);
        closeView.setVisibility(canBack ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMBaseApplication.setNeedStartScreenLock(false);
                ModuleApiManager.getAuthApi().logout();
                finish();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hollowMaskView.setCircularRadius(UnitConverter.dip2px(getBaseActivity(), 120));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new CameraManager is made on each resume because onPause closes the driver of the
        // previous one.
        cameraManager = new CameraManager(getActivity().getApplicationContext());

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is stopped first, then the detect looper is quit; nulling the thread makes
        // initCamera build a fresh thread and handler on the next resume.
        cameraManager.stopPreview();
        if(faceDetectThread != null){
            faceDetectThread.getLooper().quit();
            faceDetectThread = null;
        }
        //Close the camera
        cameraManager.closeDriver();
    }

    protected void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A late surfaceCreated after onResume has already opened the camera would otherwise open
        // it twice; this returns instead.
        if (cameraManager.isOpen()) {
            Log.w("AA", "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // The thread and its handler are built only when none exists, that is, on first start
            // or after onPause has nulled it.
            if (faceDetectThread == null){
                faceDetectThread = new HandlerThread("FaceDetectThread");
                faceDetectThread.start();
                faceDetectHandler = new Handler(faceDetectThread.getLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Code 0 is the one passed to requestPreviewFrame. The handler reads
                        // height from arg1 and width from arg2, and it requests the next frame
                        // only after the current one is processed, so frames are handled one at a
                        // time on this thread.
                        if(msg.what == 0){
                            byte[] data = (byte[]) msg.obj;
                            int width = msg.arg2;
                            int height = msg.arg1;
                            faceDetector(data, width, height);
                            cameraManager.requestPreviewFrame(faceDetectHandler, 0);
                        }
                    }
                };
            }
            cameraManager.startPreview();
            // Asks for a single frame; later frames come from the handler's own re-request, which
            // keeps the loop going.
            cameraManager.requestPreviewFrame(faceDetectHandler, 0);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            tipView.setText("相机打开失败");
        } catch (RuntimeException e) {
            e.printStackTrace();
            tipView.setText("相机打开失败");
        }
    }

    /**
     * Runs on the detect thread for each preview frame. The NV21 frame goes through JPEG to an
     * RGB_565 Bitmap, is rotated and mirrored, and is cropped first to the surface's aspect ratio
     * and then to the progress ring's area. The crop is scanned for up to 5 faces, and the result
     * drives changeHasFace and, on a face, serverValid. Any throwable is printed and the frame is
     * dropped; the handler requests the next frame either way.
     */
    protected void faceDetector(byte[] data, int width, int height){
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        try {
            if (yuvImage != null) {
                //将预览帧压缩为JPEG后再解码为Bitmap
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // RGB_565 is the bitmap config FaceDetector.findFaces accepts.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), opts);
                Matrix matrix = new Matrix();
                // Rotating by -90 degrees and then flipping horizontally swaps the frame's axes,
                // so a 640x480 frame becomes a 480x640 bitmap.
                matrix.preRotate(-90);
                matrix.postScale(-1, 1);
                Bitmap newBm = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                // The source bitmap is recycled as soon as its replacement exists, so only one
                // full frame is held at a time.
                imageBitmap.recycle();
                imageBitmap = newBm;
                int imageWidth = imageBitmap.getWidth();
                int imageHeight = imageBitmap.getHeight();
                int cameraWidth = surfaceView.getWidth();
                int cameraHeight = surfaceView.getHeight();
                // These steps crop the image to the surface's aspect ratio. For a 480x640 image on
                // a 1080x1920 surface, rateWidth is 0.444 and rateHeight is 0.333, so rate is
                // 0.333 and the crop is (60,0)-(420,640).
                double rateWidth = imageWidth * 1.0 / cameraWidth;
                double rateHeight = imageHeight * 1.0 / cameraHeight;
                Rect rect = new Rect();
                double rate;
                if(rateWidth > rateHeight){
                    rate = rateHeight;
                    int newWidth = (int) (cameraWidth * rateHeight);
                    rect.left = (imageWidth - newWidth) / 2;
                    rect.right = rect.left + newWidth;
                    rect.bottom = imageHeight;
                }else{
                    rate = rateWidth;
                    int newHeight = (int) (cameraHeight * rateWidth);
                    rect.top = (imageHeight - newHeight) / 2;
                    rect.bottom = rect.top + newHeight;
                    rect.right = imageWidth;
                }
                final Rect tmpRect = rect;
                // l and t are the on-screen margins around the progress ring; scaled by rate into
                // image pixels, they shrink the crop to the ring. With a 720x720 ring on the
                // 1080x1920 surface from the example above, l=180 and t=600, so the
                // (60,0)-(420,640) crop becomes (120,200)-(360,440), a 240x240 square.
                int l = (cameraWidth - progressView.getWidth()) / 2;
                int t = (cameraHeight - progressView.getHeight()) / 2;
                rect = new Rect((int) (tmpRect.left + l * rate),
                        (int) (tmpRect.top + t * rate),
                        (int) (tmpRect.right - l * rate),
                        (int) (tmpRect.bottom - t * rate));
                newBm = Bitmap.createBitmap(imageBitmap, rect.left, rect.top, rect.width(), rect.height());
                imageBitmap.recycle();
                imageBitmap = newBm;
                FaceDetector.Face[] mFaces;
                FaceDetector mFaceDetect;
                //识别人脸
                mFaces = new FaceDetector.Face[5];
                mFaceDetect = new FaceDetector(imageBitmap.getWidth(), imageBitmap.getHeight(), 5);
                int faceNumber = mFaceDetect.findFaces(imageBitmap, mFaces);
                if(faceNumber > 0){
                    changeHasFace(true);
                    // serverValid ignores this call while an earlier request is still running.
                    serverValid(imageBitmap);
                }else{
                    changeHasFace(false);
                }
                final Bitmap finalImageBitmap = imageBitmap;
                // View updates must run on the main thread, so the cropped bitmap is posted
                // through rootView.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        testImageView.setImageBitmap(finalImageBitmap);
                    }
                });
                stream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for every frame from the detect thread but acts only when hasFace changes, posting
     * the UI work to the main thread. On a new face the ring animates from its current progress up
     * to 90 over 500 ms; on a lost face it animates back down to 0. Any running animation is
     * cancelled first so two animators don't both set the progress.
     */
    protected void changeHasFace(boolean val){
        if(val == true){
            if(hasFace == false) {
                hasFace = true;
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        tipView.setText("人脸校验中");
                        if(progressAnimator != null && progressAnimator.isRunning())
                            progressAnimator.cancel();
                        progressAnimator = ValueAnimator.ofInt(progressView.getProgress(), 90);
                        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                progressView.setProgress((Integer) animation.getAnimatedValue());
                            }
                        });
                        Interpolator interpolator = new FastOutSlowInInterpolator();
                        progressAnimator.setInterpolator(interpolator);
                        progressAnimator.setDuration(500);
                        progressAnimator.start();
                    }
                });
            }
        }else{
            if(hasFace == true){
                hasFace = false;
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        tipView.setText("没有检测到人脸");
                        if(progressAnimator != null && progressAnimator.isRunning())
                            progressAnimator.cancel();
                        progressAnimator = ValueAnimator.ofInt(progressView.getProgress(), 0);
                        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                progressView.setProgress((Integer) animation.getAnimatedValue());
                            }
                        });
                        Interpolator interpolator = new FastOutSlowInInterpolator();
                        progressAnimator.setInterpolator(interpolator);
                        progressAnimator.setDuration(500);
                        progressAnimator.start();
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        return !canBack;
    }

    /**
     * Starts one verification of the cropped face, and the isValid flag drops calls while a
     * request is pending. The blocking verifyLoginUser call runs on an io thread, and its Boolean
     * is handled on the main thread. True clears the lock flag and finishes with RESULT_OK, false
     * shows a tip naming the logged-in user, and an error shows a formatted message.
     */
    protected void serverValid(final Bitmap imageBitmap){
        if(isValid)return;
        isValid = true;
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    emitter.onNext(faceAuthenticationService.verifyLoginUser(imageBitmap));
                    emitter.onComplete();
                } catch (Throwable e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {
                        // Clearing the flag here lets the next detected face start a new request;
                        // onError does the same.
                        isValid = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        isValid = false;
                        tipView.setText(CustomException.formatMessage(e, "识别失败"));
                        // Network errors only show the tip and leave the camera loop running, so a
                        // later frame can retry. Other errors close the screen when
                        // finishOnRespond is set, returning RESULT_CANCELED with a
                        // "finishOnRespond" extra.
                        if(!SwitchServerInterceptor.isNetworkThrowable(e)) {
                            if (finishOnRespond) {
                                Intent intent = new Intent();
                                intent.putExtra("finishOnRespond", true);
                                setResult(Activity.RESULT_CANCELED, intent);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onNext(Boolean result) {
                        if(result){
                            CMBaseApplication.setNeedStartScreenLock(false);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else{
                            tipView.setText(String.format("抱歉，你没有通过刷脸验证，请确认您是“%s”本人",
                                    ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName()));
                        }
                    }
                });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guarded so a repeated surfaceCreated call does not init the camera twice;
        // surfaceDestroyed clears the flag.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
