/*
 * Pushes camera video to the address given in the launching Intent, with an LvbFaceBeautyView
 * settings panel that the settings bar toggles. Panel callbacks change exposure, flash, camera and
 * hardware acceleration on the pusher, then write the outcome back into the panel. The toggle
 * flags live in this activity; the panel only shows them. Pushing starts at once when the incoming
 * state is playing or finished.
 */
package com.quaviro.videocomponent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.quaviro.videocomponent.view.LvbFaceBeautyView;
import com.quaviro.videocomponent.widght.WxVideoPusher;

public class WxVideoPusherActivity extends Activity {
    private static final String TAG = WxVideoPusherActivity.class.getSimpleName();
    public static final String STATE = "STATE";
    public static final String URL = "url";
    public static final String PLAYING = "playing";
    public static final String PROGRESS = "progress";
    /**
     * Static and cleared in onCreate; nothing else in this class writes it.
     */
    private static Intent result = null;
    private WxVideoPusher videoPusher;
    private View settingView;

    private LvbFaceBeautyView mLvbFaceBeautyView;

    /**
     * These flags hold the current settings. Each panel callback flips one of them, then pushes
     * the new value to both the pusher and the panel.
     */
    private boolean isOpenFlahLight = false;
    private boolean isFrontCamera = false;
    private boolean mIsHardwareAcceleration = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_video_pusher);
        result = null;
        videoPusher = (WxVideoPusher) findViewById(R.id.wx_video_pusher);
        videoPusher.setHomeOrientation(0);
        settingView = findViewById(R.id.live_push_settings_actionbar);
        mLvbFaceBeautyView = (LvbFaceBeautyView) findViewById(R.id.lvb_face_beauty_view_ver);

        mLvbFaceBeautyView.setBeautyChangeListener(new LvbFaceBeautyView.BeautyChangeListener() {
            @Override
            public void onChangedBeautyLevel(int level, int level_whitening) {

            }

            @Override
            public void onChangeExposure(float exposureSize) {
                // Keeps the panel's stored value and seek bar in step, then applies the same value
                // to the pusher.
                mLvbFaceBeautyView.setExposure(exposureSize);
                Log.e("LivePushActivity", "#onChangeExposure exposureSize=" + exposureSize);
                videoPusher.setExposureCompensation(exposureSize);
            }

            @Override
            public void onSelectFilter(Bitmap bmp) {
            }

            @Override
            public void onBannedTalkListener() {
            }

            @Override
            public void onFlashListener() {
                // The flag is flipped first. If the pusher refuses, the toast explains that the
                // front camera has no flash and the flag is reset to false, so the panel shows the
                // switch as off.
                isOpenFlahLight = !isOpenFlahLight;
                if (!videoPusher.turnOnFlashLight(isOpenFlahLight)) {
                    Toast.makeText(getBaseContext(), "前摄像头不支持打开闪光灯", Toast.LENGTH_SHORT).show();
                    isOpenFlahLight = false;
                }
                mLvbFaceBeautyView.setFlash(isOpenFlahLight);
            }

            @Override
            public void onCameraChangeListener() {
                // While pushing, only switchCamera is called. Otherwise the new flag is given to
                // setFrontCamera before switching. The panel update is posted to the view's queue,
                // so it runs after the current click has been handled.
                isFrontCamera = !isFrontCamera;
                if(videoPusher.isPushing()){
                    videoPusher.switchCamera();
                }else{
                    videoPusher.setFrontCamera(isFrontCamera);
                    videoPusher.switchCamera();
                }
                mLvbFaceBeautyView.post(new Runnable() {
                    @Override
                    public void run() {
                        mLvbFaceBeautyView.setmFrontCamera(isFrontCamera);
                    }
                });
            }

            @Override
            public void onHardwareAcceleration() {
                // The same new value goes to the panel switch and the pusher, and the toast
                // reports whether acceleration is now on or off.
                mIsHardwareAcceleration = !mIsHardwareAcceleration;
                mLvbFaceBeautyView.setHardwareAcceleration(mIsHardwareAcceleration);
                videoPusher.setHardwareAcceleration(mIsHardwareAcceleration);
                Toast.makeText(getBaseContext(), (mIsHardwareAcceleration ? "已开启" : "已关闭") + "硬件加速", Toast.LENGTH_SHORT).show();
            }
        });
        settingView.setVisibility(View.VISIBLE);
        // Tapping the settings bar toggles the panel between shown and hidden through show().
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLvbFaceBeautyView.show();
            }
        });
        if (getIntent() != null) {
            String url = getIntent().getStringExtra("url");
            if (url == null) {
                Toast.makeText(this, "地址信息出错", Toast.LENGTH_SHORT).show();
            }
            videoPusher.setSrc(url);
            // A missing STATE extra defaults to STATE_BEFORE_PLAY, so pushing does not start.
            int state = getIntent().getIntExtra("STATE", WxVideoConstant.STATE_BEFORE_PLAY);
            if (state == WxVideoConstant.STATE_PLAYING || state == WxVideoConstant.STATE_FINISH_PLAY) {

                videoPusher.start();
            }

        }
    }


    public
    @Override
    boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes to the pusher before the default handling.
        videoPusher.onActivityTouchEvent(event);
        return super.onTouchEvent(event);
    }

}
