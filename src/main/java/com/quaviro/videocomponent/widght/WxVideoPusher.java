/*
 * An Android view that previews the camera and pushes a live stream through the Tencent
 * TXLivePusher, with an overlaid controller used for start, pause, resume and orientation
 * requests. initView builds the layout, the pusher and one shared TXLivePushConfig, and later
 * calls edit that config and reapply it with setConfig. start signs the source URL with lvbKey
 * through encrypt, applies watermark and pause image, then begins preview and pushing. landscape
 * hands the stream to WxVideoPusherActivity and sets isLandscape; when this view's window becomes
 * visible again, pushing restarts after a short delay. Push events are only logged.
 */
package com.quaviro.videocomponent.widght;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaviro.videocomponent.HWSupportList;
import com.quaviro.videocomponent.MD5;
import com.quaviro.videocomponent.R;
import com.quaviro.videocomponent.WxVideoConstant;
import com.quaviro.videocomponent.WxVideoPusherActivity;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class WxVideoPusher extends AWxVideoView implements ITXLivePushListener {

    /**
     * Preview surface from the inflated layout; it is paused and resumed together with the pusher.
     */
    private TXCloudVideoView mCaptureView;
    /**
     * Single config shared by every setter; changes take effect only once passed to
     * mLivePusher.setConfig.
     */
    private TXLivePushConfig mLivePushConfig;
    private TXLivePusher mLivePusher;
    /**
     * Unsigned source URL; start signs a copy of it on each call and never stores the signed form.
     */
    private String url;
    private View root;
    // 758：暂停，759：推流中
    private int state = WxVideoConstant.STATE_BEFORE_PLAY;
    /**
     * Key used by encrypt to sign the push URL; if it is null, encrypt returns null.
     */
    private String lvbKey;

    public WxVideoPusher(@NonNull Context context) {
        super(context);
        initView();
    }

    public WxVideoPusher(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WxVideoPusher(@NonNull Context context, @Nullable AttributeSet attrs,
                         @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WxVideoPusher(@NonNull Context context, @Nullable AttributeSet attrs,
                         @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.i(TAG, "#onWindowVisibilityChanged visibility=" + visibility);
        if (visibility == View.VISIBLE) {
            if (isLandscape) {
                // The 500 ms sleep happens off the UI thread so the view is not blocked; start()
                // is then posted back to the UI thread, and the flag is cleared there so one
                // return triggers one restart.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.currentThread().sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                start();
                                isLandscape = false;
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public void onPushEvent(int event, Bundle bundle) {
        String msg = bundle.getString("EVT_DESCRIPTION");
        Log.i(TAG, "#onPushEvent msg = " + msg + " and event = " + event);
        switch (event) {//错误码
            /** 推流相关事件 **/
            case -1301: //打开摄像头失败
                Log.e(TAG, "-1301：打开摄像头失败");
                break;
            case -1311: //打开麦克风失败，随后同样输出 -1302 的日志
                Log.e(TAG, "-1311：打开麦克风失败");
            case -1302: //打开麦克风失败
                Log.e(TAG, "-1302：打开麦克风失败");
                break;
            case -1303:  //视频编码失败
                Log.e(TAG, "-1303：视频编码失败");
                break;
            case -1304:  //音频编码失败
                Log.e(TAG, "-1304：音频编码失败");
                break;
            case -1305: //不支持的视频分辨率
                Log.e(TAG, "-1305：不支持的视频分辨率");
                break;
            case -1306: //不支持的音频采样率
                Log.e(TAG, "-1306：不支持的音频采样率");
                break;
            case -1307: //网络断连,且经三次抢救无效,可以放弃治疗,更多重试请自行重启推流
                Log.e(TAG, "-1307：网络断连,且经三次抢救无效,可以放弃治疗,更多重试请自行重启推流");
                break;
            case 1101: //网络状况不佳：上行带宽太小，上传数据受阻
                Log.w(TAG, "1101：网络状况不佳：上行带宽太小，上传数据受阻");
                break;
            case 1102: //网络断连, 已启动自动重连
                Log.w(TAG, "1102：网络断连, 已启动自动重连");
                break;
            case 1103: //硬编码启动失败,采用软编码
                Log.w(TAG, "1103：硬编码启动失败，采用软编码");
                break;
            case 1001: //已经成功连接到腾讯云推流服务器
                Log.d(TAG, "1001：已经成功连接到腾讯云推流服务器");
                break;
            case 1003: //推流器已成功打开摄像头
                Log.d(TAG, "1003：推流器已成功打开摄像头");
                break;
            case 1004:
            case 1005:
            case 1006:
            case 1007: //其他推流事件不处理
                break;
            case 1002://与服务器握手完毕,一切正常，准备开始推流
                Log.d(TAG, "1002：与服务器握手完毕,一切正常，准备开始推流");
                break;

            /** RTMP 相关事件 **/
            case 3001:  //-dns解析失败
                Log.w(TAG, "3001：RTMP -DNS解析失败");
                break;
            case 3002: //服务器连接失败
                Log.w(TAG, "3002：RTMP服务器连接失败");
                break;
            case 3004: //服务器主动断开连接
                Log.w(TAG, "3004：RTMP服务器主动断开连接");
                break;
            case 3003://服务器握手失败
                Log.w(TAG, "3003：RTMP服务器握手失败");
                break;
        }
    }

    @Override
    public void onNetStatus(Bundle bundle) {

    }

    @Override
    public void setPlaceholder(String placeholderPath) {
        seekBarControler.setBackground(placeholderPath);
    }

    @Override
    public void setSrc(String url) {
        this.url = url;
    }

    public String getSrc() {
        return url;
    }

    public int getState() {
        return state;
    }

    public boolean isPause() {
        return seekBarControler.isPause();
    }

    public boolean turnOnFlashLight(boolean lightFlag) {
        // Delegates straight to the pusher and returns its result.
        return mLivePusher.turnOnFlashLight(lightFlag);
    }

    public boolean isPushing() {
        return mLivePusher.isPushing();
    }

    public void switchCamera() {
        // Toggles the live camera and the local flag together, without checking whether pushing is
        // active.
        mLivePusher.switchCamera();
        isFrontCamera = !isFrontCamera;
    }

    public void setFrontCamera(boolean isFrontCamera) {
        // Maps the boolean onto switchCamera(String), which handles both the pushing and idle
        // cases.
        if (isFrontCamera) {
            switchCamera("front");
        } else {
            switchCamera("back");
        }
    }

    /**
     * 1 means hardware encoding, 0 means software; the value is written into the shared config.
     */
    private int mIsHardwareAcceleration = 0;
    public void setHardwareAcceleration(boolean isHardwareAcceleration) {
        // Hardware is chosen only when requested and either the device is in HWSupportList or the
        // API level is at least M; otherwise software is forced.
        if (isHardwareAcceleration && (HWSupportList.isHWVideoEncodeSupport() ||
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
            mIsHardwareAcceleration = 1; //切换到硬件加速
        } else {
            mIsHardwareAcceleration = 0;
        }
        mLivePushConfig.setHardwareAcceleration(mIsHardwareAcceleration);
        mLivePusher.setConfig(mLivePushConfig);
    }

    @Override
    public void setExposureCompensation(float compensation) {
        mLivePusher.setExposureCompensation(compensation);
    }

    @Override
    public void setLvbKey(String key) {
        lvbKey = key;
    }

    @Override
    public void start() {
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onFail();
            }
            Toast.makeText(getContext(), "地址有误", Toast.LENGTH_SHORT).show();
            return;
        }
        if (listener != null) {
            listener.onStart();
        }
        // isFrontCamera starts as true, so the first start switches to the back camera; when not
        // pushing this only updates the config applied just below.
        if (isFrontCamera) {
            switchCamera("back");
        }

        // Reads the current orientation so the watermark position matches it.
        setWatermark(getResources().getConfiguration().orientation);
        mLivePushConfig.setPauseImg(300, 10);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.raw.push_leave);
        mLivePushConfig.setPauseImg(bitmap);
        // 暂停时同时暂停视频和音频
        mLivePushConfig.setPauseFlag(3);
        // Must come before startCameraPreview and startPusher so the watermark, pause image and
        // camera choice are in effect.
        mLivePusher.setConfig(mLivePushConfig);
        mLivePusher.startCameraPreview(mCaptureView);
        // The URL is signed with a fresh timestamp each time; if lvbKey is null, encrypt returns
        // null and that is what is passed here.
        mLivePusher.startPusher(encrypt(url, lvbKey, System.currentTimeMillis()));
        mLivePusher.setPushListener(this);

        // Controller state is set to playing right after the calls, before any push event confirms
        // a connection.
        state = WxVideoConstant.STATE_PLAYING;
        seekBarControler.setState(state);
    }

    @Override
    public void reStart() {
        start();
    }

    private Bitmap mBitmap;
    /**
     * Places the watermark near the right edge with a 10 px margin; it depends on mBitmap, which
     * initView loads first.
     */
    private void setWatermark(int orientation) {
        Log.i(TAG, "#setWatermark orientation = " + orientation);
        if (mLivePusher == null) return;
        //设定水印
        int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? 640 : 360;
        int w = mBitmap.getWidth() + 10;
        int padding = width - w;
        Log.i(TAG, "#setWatermark w = " + w + " and bitmap.width = " + mBitmap.getWidth() + " and width = " + width + " and pos.x = " + padding);
        mLivePushConfig.setWatermark(mBitmap, padding, 10);
    }

    @Override
    public void pause() {
        mCaptureView.onPause();
        mLivePusher.pausePusher();
        if (state == WxVideoConstant.STATE_PLAYING && listener != null) {
            listener.onPause();
        }
        // There is no separate paused state: pausing returns to the before-play state.
        state = WxVideoConstant.STATE_BEFORE_PLAY;
        seekBarControler.setState(state);

    }

    @Override
    public void seekTo(int seek, boolean isPlay) {

    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentTime() {
        return 0;
    }

    @Override
    public void setType(String type) {

    }

    @Override
    public void openLight(boolean open) {
        turnOnFlashLight(open);
    }

    @Override
    public void switchCamera(String camera) {
        // The old choice is saved so a live toggle happens only on a real change; any value other
        // than "back", in any case, selects the front camera.
        boolean wasFrontCamera = isFrontCamera;
        if (camera.toLowerCase().equals("back")) {
            isFrontCamera = false;
        } else {
            isFrontCamera = true;
        }
       // While pushing, the live camera is toggled when the choice changes; otherwise only the
       // config changes, and it applies on the next setConfig, as in start().
       if (mLivePusher.isPushing() && wasFrontCamera != isFrontCamera) {
           mLivePusher.switchCamera();
       } else {
           mLivePushConfig.setFrontCamera(isFrontCamera);
       }
    }

    @Override
    public void openHardwareAcceleration(boolean isOpen) {
        setHardwareAcceleration(isOpen);
    }

    /**
     * Builds the view tree, the pusher and its config, then wires the controller's callbacks back
     * to this view.
     */
    private void initView() {
        // Inflated without attaching, then added with explicit match-parent params so the layout
        // fills this view.
        root = LayoutInflater.from(getContext()).inflate(R.layout.widght_wx_video_pusher, this, false);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(root);

        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps toggle the controller only between VISIBLE and INVISIBLE; if it is GONE, a
                // tap leaves it unchanged.
                int visibility = seekBarControler.getVisibility();
                if (visibility == View.VISIBLE) {
                    seekBarControler.setVisibility(INVISIBLE);
                } else if (visibility == INVISIBLE) {
                    seekBarControler.setVisibility(VISIBLE);
                }
            }
        });

        // Decoded once here and reused by setWatermark on every start.
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lvb_water_logo);
        mCaptureView = root.findViewById(R.id.video_view);
        mLivePusher = new TXLivePusher(getContext());
        mLivePushConfig = new TXLivePushConfig();
        // An empty config is applied at once so the pusher has a config before any setter edits
        // it.
        mLivePusher.setConfig(mLivePushConfig);
        seekBarControler = root.findViewById(R.id.seebar_controler);
        seekBarControler.setSeekBarControlListener(new WxSeekBarControler.SeekBarControlListener() {
            @Override
            public void start() {
                WxVideoPusher.this.start();
            }

            @Override
            public void pause() {
                WxVideoPusher.this.pause();
            }

            @Override
            public void resume() {
                // Resume goes straight to the pusher and restores the playing state without
                // notifying the listener.
                mCaptureView.onResume();
                mLivePusher.resumePusher();
                state = WxVideoConstant.STATE_PLAYING;
                seekBarControler.setState(state);
            }

            @Override
            public void stop() {
            }

            @Override
            public void portrait() {
                WxVideoPusher.this.portrait();
            }

            @Override
            public void landscape() {
                WxVideoPusher.this.landscape();
            }

            @Override
            public void seekTo(int seek) {
                WxVideoPusher.this.seekTo(seek, true);
            }

            @Override
            public void seekOver(int seek) {

            }
        });
        seekBarControler.setMode(WxVideoConstant.MODE_PUSH);
    }

    /**
     * Appends txSecret and txTime to the URL; txSecret is the MD5 of key + stream name + txTime,
     * and null is returned when url or key is null.
     */
    public String encrypt(String url, String key, Long time) {
        if (url == null || key == null) {
            return null;
        }
        String ret = url;
        String codeP = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
        // The stream name is cut from the part before the last "?bizid" or ".flv" marker, or
        // else from the part before any query.
        if (url.contains("?bizid")) {
            codeP = url.substring(0, url.lastIndexOf("?bizid"));
        } else if (url.endsWith(".flv")) {
            codeP = url.substring(0, url.lastIndexOf(".flv"));
        }
        // Example: a URL whose path ends in /live/abc?bizid=1 gives codeP ending in /live/abc, so
        // streamName is "abc".
        String streamName = codeP.substring(codeP.lastIndexOf("/") + 1);
        // 有效期：当前时间之后一天（秒）
        String txTime = Long.toHexString((time + 86400000L) / 1000L);
        String txSecret = MD5.md5(key + streamName + txTime);
        // Uses "&" if the URL already has a query and "?" otherwise, so the two parameters always
        // form a valid query string.
        if (url.contains("?")) {
            ret += "&";
        } else {
            ret += "?";
        }
        ret += "txSecret=" + txSecret + "&txTime=" + txTime;
        return ret;
    }

    /**
     * 获取encode的url
     */
    public String encrypt(String url,Long time) {
        // Signs with the stored lvbKey; null if no key has been set.
        return encrypt(url, lvbKey, time);
    }

    public void stopPush() {
        // Preview is stopped before pushing, and the listener is removed afterwards so no further
        // events reach this view.
        mLivePusher.stopCameraPreview(true);
        mLivePusher.stopPusher();
        mLivePusher.setPushListener(null);
    }

    /**
     * Set by landscape() and cleared by the delayed restart in onWindowVisibilityChanged.
     */
    boolean isLandscape = false;

    public void switchCamera(boolean isFrontCamera) {
        // Changes only the flag; unlike the other camera methods, it touches neither pusher nor
        // config.
        this.isFrontCamera = isFrontCamera;
    }

    public void setVideoQuality() {
    }

    public void configChanges() {
    }

    public void portrait() {
        // Leaving landscape is done by finishing the hosting activity when the device is not in
        // portrait and the context is an Activity.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                activity.finish();
            }
        }
    }

    public void landscape() {
        // Works only from portrait: it passes the source URL and current state to the full-screen
        // activity and marks this view so it restarts pushing when shown again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = true;
            Intent intent = new Intent(getContext(), WxVideoPusherActivity.class);
            intent.putExtra("url", getSrc());
            intent.putExtra("STATE", getState());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(intent);
        }

    }

    public boolean onActivityTouchEvent(MotionEvent event) {
        // Forwards activity-level touches to the controller, which decides whether they are
        // consumed.
        return seekBarControler.onActivityTouchEvent(event);
    }

    public void setHomeOrientation(int orientation) {
        mLivePushConfig.setHomeOrientation(orientation);
    }

    /**
     * Starts as true, which makes the first start switch the camera to the back.
     */
    private boolean isFrontCamera = true;
    private WxSeekBarControler seekBarControler;


    private static final String TAG = WxVideoPusher.class.getSimpleName();
}
