/*
 * Takes a front-camera photo, crops it to the square outlined on the mask, and sends it for face
 * verification, reporting the outcome as the activity result. After the first layout,
 * setHollowSize sizes the hollow square and its border. The camera starts on resume and stops on
 * pause. The send control calls takePicture, and its callback saves the JPEG, decodes a crop
 * matching the camera view's aspect ratio, rotates and mirrors it, then cuts out the hollow area
 * for serverValid. That method runs the check on an io thread behind a progress dialog, and the
 * isValid field blocks a second request while one is running.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.http.FaceAuthenticationService;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.HollowRectMaskView;
import com.quaviro.sled.view.ProgressDialog;
import com.google.android.cameraview.CameraView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FaceCaptureLockScreenSecondFragment extends CMBaseFragment{
    protected View closeView;
    protected CameraView cameraView;
    protected ImageView imageView;
    protected ImageView testImageView;
    protected HollowRectMaskView hollowRectMaskView;
    protected View borderView;
    protected View sendView;

    /**
     * Holds the last decoded and oriented photo shown in imageView. It is recycled before a new
     * capture replaces it, and again in onDestroy.
     */
    protected Bitmap imageBitmap;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.face_capture_lock_screen_second_fragment, null);

        getIntent();

        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeView = findViewById(R.id.close_view);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        imageView = (ImageView) findViewById(R.id.image_view);
        testImageView = (ImageView) findViewById(R.id.test_image_view);
        hollowRectMaskView = (HollowRectMaskView) findViewById(R.id.mask_view);
        borderView = findViewById(R.id.border_view);
        sendView = findViewById(R.id.send_view);

        // The facing is set before the camera starts, and onPictureTaken reads it back to decide
        // on the mirror flip.
        cameraView.setFacing(CameraView.FACING_FRONT);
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

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraView.takePicture();
            }
        });

        // The hollow size depends on the mask's measured width, which is not known before layout.
        // So it is set on the first global layout, and the listener removes itself so this runs
        // once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setHollowSize();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers the callback that receives the JPEG bytes from takePicture.
        cameraView.addCallback(cameraViewCallback);
    }

    /**
     * The hollow square starts 50dp from the left and 70dp from the top, and its side is the mask
     * width minus 100dp. For example, if dip2px(50) returns 150 and dip2px(70) returns 210 on a
     * 1080-wide mask, then w = 1080 - 300 = 780 and the rect is (150, 210, 930, 990).
     */
    protected void setHollowSize() {
        int hollowRight = UnitConverter.dip2px(50);
        int hollowLeft = UnitConverter.dip2px(50);
        int hollowTop = UnitConverter.dip2px(70);

        // Square hollow area spanning the mask width minus the side paddings
        int w = hollowRectMaskView.getWidth() - hollowRight - hollowLeft;
        int h = w;

        Rect rect = new Rect(hollowLeft, hollowTop, hollowLeft + w, hollowTop + h);
        hollowRectMaskView.setHollowRect(rect);

        // The border view's margins and size copy the hollow rect so it outlines the square
        // exactly. The cast requires its parent to be a FrameLayout.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) borderView.getLayoutParams();
        flp.leftMargin = rect.left;
        flp.topMargin = rect.top;
        flp.width = rect.width();
        flp.height = rect.height();
        borderView.setLayoutParams(flp);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        startCamera();
    }

    @Override
    public void onFragmentPause() {
        stopCamera();
        super.onFragmentPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory, and the image view is then cleared so it
        // keeps no reference to the recycled bitmap.
        if(imageBitmap != null){
            imageBitmap.recycle();
            imageBitmap = null;
            imageView.setImageBitmap(null);
        }
    }

    protected void startCamera(){
        // Any Throwable from opening the camera is caught and shown as a toast, leaving the screen
        // open.
        try{
            cameraView.start();
        }catch (Throwable e){
            e.printStackTrace();
            BaseApplication.Instance.postToast(com.quaviro.sled.common.R.string.open_camera_fail, Toast.LENGTH_SHORT);
        }
    }

    protected void stopCamera(){
        cameraView.stop();
    }

    private CameraView.Callback cameraViewCallback = new CameraView.Callback(){

        @Override
        public void onCameraOpened(CameraView cameraView) {
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {
            // The JPEG bytes are written to one fixed file, which each capture overwrites. The
            // file is needed because getRotation takes a path and the region decoder reads from a
            // stream.
            File file = new File(DirectoryUtil.getRootDirectory(), "picture.jpg");
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                os.write(data);
                os.close();

                FileInputStream fis = new FileInputStream(file);
                BitmapRegionDecoder brd;
                try {
                    brd = BitmapRegionDecoder.newInstance(fis, false);
                } finally {
                    fis.close();
                }

                int rotation = BitmapUtils.getRotation(file.getAbsolutePath());

                Rect rect = new Rect();
                int contentW = brd.getWidth();
                int contentH = brd.getHeight();
                int viewW = cameraView.getWidth();
                int viewH = cameraView.getHeight();

                // At 90 or 270 degrees the stored image lies sideways to the view, so view width
                // and height are swapped before the ratios are compared.
                if(rotation == 90 || rotation == 270){
                    viewW = cameraView.getHeight();
                    viewH = cameraView.getWidth();
                }

                // Crop the picture to the aspect ratio of the camera view
                {
                    // The crop keeps the image's full extent on one axis and trims the other to
                    // the view's ratio, anchored at the top-left. Example: content 1920x1080
                    // (ratio 1.78) at rotation 90, with a 1080x1440 view swapped to 1440x1080
                    // (ratio 1.33). The content is wider, so right = 1440*1080/1080 = 1440 and
                    // bottom = 1080.
                    double contentRatio = contentW * 1d / contentH;
                    double viewRatio = viewW * 1d / viewH;
                    if(contentRatio > viewRatio){
                        rect.right = (int) (viewW * contentH * 1d / viewH);
                        rect.bottom = contentH;
                    }
                    else {
                        rect.right = contentW;
                        rect.bottom = (int) (viewH * contentW * 1d / viewW);
                    }


                    // At rotation 90 the crop is moved to the bottom of the stored image. With
                    // bottom 900 of a 1080-high image, it becomes rows 180 to 1080. At 270 the
                    // crop keeps the top anchor.
                    if(rotation == 90){
                        Rect rect2 = new Rect();
                        rect2.left = 0;
                        rect2.right = rect.right;
                        rect2.top = contentH - rect.bottom;
                        rect2.bottom = contentH;
                        rect = rect2;
                    }
                }

                BitmapFactory.Options options = new BitmapFactory.Options();

                // The previous capture is detached from imageView before it is recycled, so the
                // view never draws a recycled bitmap.
                if(imageBitmap != null){
                    imageView.setImageBitmap(null);
                    imageBitmap.recycle();
                    imageBitmap = null;
                }

                // Only the crop region is decoded. The decoder is then recycled because it is not
                // used again.
                imageBitmap = brd.decodeRegion(rect, options);
                brd.recycle();

                // The matrix first rotates by the stored rotation, then mirrors vertically for the
                // front camera. createBitmap with filtering builds a new bitmap, and the unrotated
                // one is recycled.
                if(rotation != 0 || cameraView.getFacing() == CameraView.FACING_FRONT) {

                    Matrix matrix = new Matrix();
                    matrix.preRotate(rotation);
                    if (cameraView.getFacing() == CameraView.FACING_FRONT) {
                        matrix.postScale(1, -1);
                    }

                    Bitmap newImageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                    imageBitmap.recycle();
                    imageBitmap = newImageBitmap;
                }

                imageView.setImageBitmap(imageBitmap);

                Rect hollowRect = hollowRectMaskView.getHollowRect();

                // One scale, taken from the widths alone, is used on both axes to map mask
                // coordinates to bitmap pixels. Example: a 1440-wide bitmap on a 1080-wide mask
                // gives 1.333, so the hollow (150, 210, 930, 990) maps to (200, 280, 1240, 1320).
                double scaleX = imageBitmap.getWidth() * 1d / hollowRectMaskView.getWidth();

                Rect rect2 = new Rect((int)(hollowRect.left * scaleX), (int)(hollowRect.top * scaleX),
                        (int)(hollowRect.right * scaleX), (int)(hollowRect.bottom * scaleX));

                // The right and bottom edges are clamped to the bitmap so the sub-region passed to
                // createBitmap stays within its width and height.
                if(rect2.right > imageBitmap.getWidth()){
                    rect2.right = imageBitmap.getWidth();
                }

                if(rect2.bottom > imageBitmap.getHeight()){
                    rect2.bottom = imageBitmap.getHeight();
                }

                // This cut-out square is both shown in testImageView and sent for verification.
                Bitmap bitmap = Bitmap.createBitmap(imageBitmap, rect2.left, rect2.top, rect2.width(), rect2.height());

                testImageView.setImageBitmap(bitmap);

                serverValid(bitmap);


            } catch (IOException e) {
            } finally {
                // Closes the stream when the write threw before the explicit close.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    };

    /**
     * Set while a verification request is running, so repeated captures skip serverValid. It is
     * cleared in onComplete or onError; after a mismatch in onNext, onComplete is what clears it.
     */
    protected boolean isValid = false;
    protected FaceAuthenticationService faceAuthenticationService = new FaceAuthenticationService();
    protected void serverValid(final Bitmap imageBitmap){
        if(isValid){
            return;
        }
        isValid = true;

        // The dialog cannot be cancelled, so the user waits for the result. Its success and error
        // callbacks are what finish the screen.
        final ProgressDialog progressDialog = new ProgressDialog(getBaseActivity());
        progressDialog.setMessage("识别校验中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // verifyLoginUser runs on an io thread, and the result is observed on the main thread,
        // where the dialog and activity result are handled. Any Throwable goes to onError.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {

                    // This local shadows the field: it is the verification result, not the
                    // in-flight flag.
                    boolean isValid = faceAuthenticationService.verifyLoginUser(imageBitmap);

                    emitter.onNext(isValid);
                    emitter.onComplete();
                } catch (Throwable e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
                isValid = false;
            }

            @Override
            public void onError(final Throwable e) {
                isValid = false;
                // An error finishes with RESULT_CANCELED and the Throwable under "throw", which
                // the first screen checks to decide whether to close as well.
                progressDialog.error("识别失败", new Method.Action() {
                    @Override
                    public void invoke() {
                        Intent data = new Intent();
                        data.putExtra("throw", e);
                        setResult(Activity.RESULT_CANCELED, data);
                        finish();
                    }
                });
            }

            @Override
            public void onNext(Boolean isValid) {
                // A match finishes with RESULT_OK, which the first screen passes on to its own
                // caller.
                if(isValid){
                    progressDialog.success("校验成功", new Method.Action() {
                        @Override
                        public void invoke() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
                else {
                    // A mismatch names the logged-in user in the message, then finishes without a
                    // result or data. This leaves the first screen open for another attempt.
                    progressDialog.error(String.format("抱歉，你没有通过刷脸验证，请确认您是“%s”本人",
                            ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName()), new Method.Action() {
                        @Override
                        public void invoke() {
                            finish();
                        }
                    });
                }
            }
        });
    }
}
