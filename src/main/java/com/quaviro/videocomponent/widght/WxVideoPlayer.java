/*
 * Wraps a Tencent TXLivePlayer and TXLivePusher in a view. The type string picks the mode:
 * "wxliveplay" plays a live FLV stream, "wxlivepush" pushes the camera to the URL, and any other
 * value plays an on-demand MP4. An embedded WxSeekBarControler passes start, pause, seek and
 * orientation requests into this class. Play events flow back out to update the bar's progress,
 * duration, loading indicator and state, and to notify the inherited listener. Rotating to
 * landscape hands url, state, pause flag and position to WxVideoActivity. When the window becomes
 * visible again, the result read from that activity restores the stream, and the next ready event
 * reapplies the saved position.
 */
package com.quaviro.videocomponent.widght;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.quaviro.videocomponent.R;
import com.quaviro.videocomponent.WxVideoActivity;
import com.quaviro.videocomponent.WxVideoConstant;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * One instance receives both play events from mLivePlayer and push events from mLivePusher,
 * because it is registered as the listener on each.
 */
public class WxVideoPlayer extends AWxVideoView implements ITXLivePlayListener, ITXLivePushListener {

    private static final String TAG = WxVideoPlayer.class.getSimpleName();
    private View root;
    private TXCloudVideoView mPlayerView;
    private TXLivePlayer mLivePlayer;
    private WxSeekBarControler seekBarControler;
    private String url;
    /**
     * Moves from STATE_BEFORE_PLAY to STATE_PLAYING through play() or the ready event, and to
     * STATE_FINISH_PLAY on stop, end of playback or load failure; start() reads it to choose
     * between resume and a fresh play.
     */
    private int state = WxVideoConstant.STATE_BEFORE_PLAY;
    /**
     * Compared only after lowercasing, so "WxLivePush" also selects push mode; this default
     * matches neither known value and therefore means MP4 playback.
     */
    private String type = "wxliveplayback";
    //seek 之后准备就绪时是否需要暂停
    private boolean pause_event = false;
    private FullViewControl fullViewControl;
    /**
     * Set only when hiding the window paused a running player, so that becoming visible again
     * resumes just what this view paused itself.
     */
    private boolean isBackPause = false;
    /**
     * Cleared by play() and by the end event and set by event 2003; the deferred pause requested
     * by a seek is applied only while it is true.
     */
    private boolean isRCV = false;
    //推流
    private TXLivePusher mLivePusher;
    private TXLivePushConfig mLivePushConfig;

    public WxVideoPlayer(@NonNull Context context) {
        super(context);
        initView();
    }

    public WxVideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WxVideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WxVideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflated without attaching so explicit MATCH_PARENT params can be set before addView.
        root = LayoutInflater.from(getContext()).inflate(R.layout.widght_wx_video_player, this, false);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps toggle the bar only while the player is playing, and only between VISIBLE
                // and INVISIBLE; a GONE bar stays gone.
                if (mLivePlayer.isPlaying()) {
                    int visibility = seekBarControler.getVisibility();
                    if (visibility == View.VISIBLE) {
                        seekBarControler.setVisibility(View.INVISIBLE);
                    } else if (visibility == View.INVISIBLE) {
                        seekBarControler.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mPlayerView = root.findViewById(R.id.video_view);
        seekBarControler = root.findViewById(R.id.seebar_controler);
        seekBarControler.setSeekBarControlListener(new WxSeekBarControler.SeekBarControlListener() {
            @Override
            public void start() {
                WxVideoPlayer.this.start();
            }

            @Override
            public void pause() {
                WxVideoPlayer.this.pause();
            }

            @Override
            public void resume() {
                // The bar's resume and stop requests are routed to the pusher in push mode and to
                // the player otherwise.
                if(!isWXLivePush()){
                    mLivePlayer.resume();
                }else{
                    mLivePusher.resumePusher();
                }
            }

            @Override
            public void stop() {
                if(!isWXLivePush()){
                    mLivePlayer.stopPlay(false);
                }else{
                    mLivePusher.stopPusher();
                }
                // Unlike the public stop(), this path leaves the bar's own state alone, since the
                // bar issued the request.
                state = WxVideoConstant.STATE_FINISH_PLAY;
            }

            @Override
            public void portrait() {
                WxVideoPlayer.this.portrait();
            }

            @Override
            public void landscape() {
                WxVideoPlayer.this.landscape();
            }

            @Override
            public void seekTo(int progress) {
                Log.i(TAG, "#seekTo");
                // Playback is paused while the user drags; seekOver then seeks and resumes whether
                // or not playback was paused before the drag.
                mLivePlayer.pause();
            }

            @Override
            public void seekOver(int progress) {
                Log.i(TAG, "#seekOver");
                mLivePlayer.seek(progress);
                mLivePlayer.resume();
            }
        });
        // Field initializers run before this body, so type still holds its default here and the
        // player branch always runs from the constructors; setType repeats this setup once the
        // real type is known.
        if(!isWXLivePush()){
            if (mLivePlayer == null) {
                mLivePlayer = new TXLivePlayer(getContext());
                mLivePlayer.setPlayListener(this);
            }
            mLivePlayer.setPlayerView(mPlayerView);
            if (type.toLowerCase().equals("wxliveplay")) {
                this.seekBarControler.setMode(WxVideoConstant.MODE_PLAYER);
            } else {
                this.seekBarControler.setMode(WxVideoConstant.MODE_VIDEO);
            }
        }else{
            mLivePusher = new TXLivePusher(getContext());
            mLivePushConfig = new TXLivePushConfig();
            mLivePusher.setConfig(mLivePushConfig);
            this.seekBarControler.setMode(WxVideoConstant.MODE_PUSH);
        }
    }

    private boolean isWXLivePush(){
        return type.toLowerCase().equals("wxlivepush");
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public String getSrc() {
        return url;
    }

    private void play() {
        Log.i(TAG, "#play");
        // A null or empty URL reports onFail and returns with state unchanged, so a later start()
        // tries play() again.
        if (url == null || url.equals("")) {
            if (listener != null) listener.onFail();
            return;
        }
        if (!isWXLivePush()) {
            isRCV = false;
            // For example, type "wxliveplay" starts PLAY_TYPE_LIVE_FLV, while "wxliveplayback"
            // falls to PLAY_TYPE_VOD_MP4.
            mLivePlayer.startPlay(url, type.toLowerCase().equals("wxliveplay") ? TXLivePlayer.PLAY_TYPE_LIVE_FLV : TXLivePlayer.PLAY_TYPE_VOD_MP4);
            state = WxVideoConstant.STATE_PLAYING;
            this.seekBarControler.play();
            this.seekBarControler.setState(state);
        } else {
            // In push mode, the seek bar is not updated.
            mLivePusher.startPusher(url);
            //把相机捕获的图像显示到画面上,也就是说把采集到的图片画面显示给用户.
            mLivePusher.startCameraPreview(mPlayerView);
            // Push mode sets STATE_PLAYING right after starting, without waiting for any push
            // event.
            mLivePusher.setPushListener(this);
            state = WxVideoConstant.STATE_PLAYING;
        }
    }

    private void resume() {
        if(!isWXLivePush()){
            mLivePlayer.resume();
        }else{
            mLivePusher.resumePusher();
        }
        this.seekBarControler.setPause(false);
    }

    public void stop() {
        // The player is stopped in every mode; initView always creates it, so it exists even after
        // setType switches to push mode.
        mLivePlayer.stopPlay(false);
        if (isWXLivePush()) {
            mLivePusher.stopCameraPreview(true);
            mLivePusher.stopPusher();
        }
        state = WxVideoConstant.STATE_FINISH_PLAY;
        this.seekBarControler.stop();
    }

    private void seek(int progress, boolean isPlay) {
        // Seeks are dropped unless the player is playing. With isPlay false, pause_event makes the
        // next ready event pause: seekTo(30, false) moves the bar and player to 30, then event
        // 2004 with isRCV true consumes the flag and pauses.
        if (mLivePlayer.isPlaying()) {
            if (!isPlay) pause_event = true;
            seek(progress);
        }
    }

    private boolean getPause_event() {
        // Read-and-clear, so each deferred pause request fires at most once.
        if (pause_event) {
            pause_event = false;
            return true;
        }
        return false;
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        super.dispatchWindowVisibilityChanged(visibility);
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        super.onWindowSystemUiVisibilityChanged(visible);
    }

    private void seek(int progress) {
        // The bar is moved first so the shown position changes before the player reports new
        // progress.
        this.seekBarControler.setProgress(progress);
        mLivePlayer.seek(progress);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isPause() {
        // Pause state is taken from the bar controller rather than the player, so it reflects what
        // setPause last recorded.
        return this.seekBarControler.isPause();
    }

    private void portrait() {
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Leaving landscape finishes the hosting activity, which returns to the screen that
            // launched full screen.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
    }

    private void landscape() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The current url, state, pause flag, position and type travel to the full-screen
            // activity; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task instead of
            // stacking another.
            Intent intent = WxVideoActivity.getIntent(getContext(), url, getState(), isPause(), getCurrentTime(), this.type);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.pause();
            // Cleared before leaving so restore data from an earlier full-screen trip cannot be
            // reapplied when this view returns.
            fullViewControl = null;
            getContext().startActivity(intent);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "#onDetachedFromWindow");
        // Player mode stops the player; push mode stops the pusher and the camera preview.
        if(!isWXLivePush()){
            mLivePlayer.stopPlay(false);
            // The video view is destroyed along with the player, so this instance cannot show
            // video after detaching.
            mPlayerView.onDestroy();
        }else{
            mLivePusher.stopCameraPreview(true);
            mLivePusher.stopPusher();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.i(TAG, "#onWindowVisibilityChanged visibility=" + visibility);
        // Restoring and auto-pausing apply only to player mode, and only once a player exists.
        if (!isWXLivePush() && (mLivePlayer != null)) {
            if (visibility == VISIBLE) {
                // A non-null result means full screen just closed: its URL replaces ours and
                // playback restarts when its state was playing or finished. The saved position is
                // applied later, in the ready event.
                Intent result = WxVideoActivity.getReasult();
                Log.i(TAG, "#onWindowVisibilityChanged visibility=" + result + ",backPause=" + isBackPause + ",mLivePlayer.isPlaying()=" + mLivePlayer.isPlaying());
                if (result != null) {
                    fullViewControl = new FullViewControl(result);
                    setUrl(fullViewControl.getUrl());
                    {
                        if (fullViewControl.getState() == WxVideoConstant.STATE_PLAYING || fullViewControl.getState() == WxVideoConstant.STATE_FINISH_PLAY) {
                            play();
                        }
                    }
                } else {
                    if (isBackPause) {
                        resume();
                        isBackPause = false;
                    }
                }
            } else {
                Log.i(TAG, "#onWindowVisibilityChanged mLivePlayer.isPlaying()=" + mLivePlayer.isPlaying() + ",isPause=" + isPause());
                // On hide nothing happens unless the player is playing and not already paused;
                // otherwise it is paused and isBackPause records that this view did it.
                if (!mLivePlayer.isPlaying()) return;
                if (!isPause()) {
                    isBackPause = true;
                    pause();
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Log.i(TAG, "#onVisibilityChanged visibility=" + visibility);
    }

    //推流事件
    @Override
    public void onPushEvent(int event, Bundle bundle) {
        // The description is read from the event bundle only for logging.
        String msg = bundle.getString("EVT_DESCRIPTION");
        Log.i(TAG, "#onPushEvent msg = " + msg + " and event = " + event);
        //错误还是要明确的
        switch (event) {
            case -1301:
                Log.e(TAG, "-1301：打开摄像头失败");
                break;
            case -1303:
                Log.e(TAG, "-1303：视频编码失败");
                break;
            case -1304:
                Log.e(TAG, "-1304：音频编码失败");
                break;
            case -1305:
                Log.e(TAG, "-1305：不支持的视频分辨率");
                break;
            case -1306:
                Log.e(TAG, "-1306：不支持的音频采样率");
                break;

            case -1307:
                Log.e(TAG, "-1307：网络断连,且经三次抢救无效,可以放弃治疗,更多重试请自行重启推流");
                break;

            case 1101:
                Log.w(TAG, "1101：网络状况不佳：上行带宽太小，上传数据受阻");
                break;
            case 1102:
                Log.w(TAG, "1102：网络断连, 已启动自动重连");
                break;
            case 1103:
                Log.w(TAG, "1103：硬编码启动失败，采用软编码");
                break;
            case 3001:
                Log.w(TAG, "3001：RTMP -DNS解析失败");
                break;
            case 3002:
                Log.w(TAG, "3002：RTMP服务器连接失败");
                break;
            case 3003:
                Log.w(TAG, "3003：RTMP服务器握手失败");
                break;
            case 3004:
                Log.w(TAG, "3004：RTMP服务器主动断开连接");
                break;

            case 1002:
                Log.d(TAG, "1002：与服务器握手完毕,一切正常，准备开始推流");
                break;
            case 1003:
                Log.d(TAG, "1003：推流器已成功打开摄像头");
                break;
            case 1001:
                Log.d(TAG, "1001：已经成功连接到腾讯云推流服务器");
                break;
            case -1311:
                Log.e(TAG, "-1311：打开麦克风失败");
                // fall through: -1311 also logs the -1302 message
            case -1302:
                Log.e(TAG, "-1302：打开麦克风失败");
                break;
        }
    }

    @Override
    public void onNetStatus(Bundle bundle) {

    }

    //播放监听
    @Override
    public void onPlayEvent(int event, Bundle param) {
        Log.d(TAG, "#onPlayEvent set event =" + event);
        switch (event) {
            case 2005://播放进度
                if (listener != null) listener.onStart();
                // Progress and duration are stored in the bar only, and getCurrentTime and
                // getDuration read them back from there.
                int progress = param.getInt("EVT_PLAY_PROGRESS");
                int duration = param.getInt("EVT_PLAY_DURATION");
                this.seekBarControler.setProgress(progress);
                this.seekBarControler.setDuration(duration);
                break;
            case 2003:
                isRCV = true;
                break;
            case 2007://数据加载
                this.seekBarControler.loading(true);
                if (listener != null) listener.onPreparing();
                break;
            case 2004://准备就绪
                // The loading indicator is cleared only when state was already PLAYING; state is
                // then set to PLAYING either way.
                if (state == WxVideoConstant.STATE_PLAYING) {
                    this.seekBarControler.loading(false);
                }
                state = WxVideoConstant.STATE_PLAYING;
                this.seekBarControler.setState(state);
                if (listener != null) {
                    listener.onPrepared();
                }
                // A seek that asked to stay paused is honored here, once the player is ready at
                // the new position.
                if (isRCV && getPause_event()) {
                    pause();
                }
                // After returning from full screen: a saved progress event seeks there, pausing on
                // the following ready event if full screen was not playing; otherwise a finished
                // full-screen session pauses here too and the restore data is dropped.
                if (fullViewControl != null) {
                    if (fullViewControl.getProgressEvent()) {
                        seek(fullViewControl.getProgress(), fullViewControl.isPlaying());
                    } else {
                        if (fullViewControl.getState() == WxVideoConstant.STATE_FINISH_PLAY) {
                            pause();
                            fullViewControl = null;
                        }
                    }
                }
                break;
            case 2006://播放结束
                // End of playback pauses the player and bar, marks the state finished and clears
                // isRCV, so the next play must report event 2003 again.
                pause();
                state = WxVideoConstant.STATE_FINISH_PLAY;
                this.seekBarControler.setState(state);
                this.seekBarControler.loading(false);
                if (listener != null) listener.onFinish();
                isRCV = false;
                break;
            case 2104://网络加载
                this.seekBarControler.loading(true);
                if (listener != null) listener.onNetworkChange();
                break;
            case -2301://加载失败
                // A load failure marks the state finished, so start() will call play() again
                // rather than resume.
                state = WxVideoConstant.STATE_FINISH_PLAY;
                if (listener != null) listener.onFail();
                this.seekBarControler.setState(state);
                this.seekBarControler.loading(false);
                break;
            default:
        }
    }

    public boolean onActivityTouchEvent(MotionEvent event) {
        // Lets the hosting activity route its touch events to the bar controller.
        return this.seekBarControler.onActivityTouchEvent(event);
    }

    @Override
    public void setSrc(String url) {
        setUrl(url);
    }

    @Override
    public void setPlaceholder(String placeholder) {
        // In push mode the placeholder is ignored, since the bar shows no background there.
        if(!isWXLivePush()){
            this.seekBarControler.setBackground(placeholder);
        }
    }

    @Override
    public void start() {
        // STATE_PLAYING resumes the current stream; STATE_BEFORE_PLAY or STATE_FINISH_PLAY starts
        // the URL from the beginning.
        if (state == WxVideoConstant.STATE_PLAYING) {
            resume();
        } else {
            play();
        }
    }

    @Override
    public void reStart() {
        // Always starts over from the URL, whatever the current state.
        play();
    }

    @Override
    public void pause() {
        if(!isWXLivePush()){
            mLivePlayer.pause();
            this.seekBarControler.setPause(true);
            // The listener hears onPause only when playback was in STATE_PLAYING; the player and
            // bar are paused regardless.
            if (state == WxVideoConstant.STATE_PLAYING) {
                if (listener != null) listener.onPause();
            }
        }else{
            mLivePusher.pausePusher();
        }
    }

    @Override
    public void seekTo(int seek, boolean isPlay) {
        seek(seek, isPlay);
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int getDuration() {
        return this.seekBarControler.getDuration();
    }

    @Override
    public int getCurrentTime() {
        return this.seekBarControler.getProgress();
    }

    @Override
    public void setType(String type) {
        // The player is created at most once and reused, but each switch to push mode builds a new
        // pusher and config. The bar receives the type exactly as given, not lowercased.
        this.type = type;
        if(!isWXLivePush()) {
            if (mLivePlayer == null) {
                mLivePlayer = new TXLivePlayer(getContext());
                mLivePlayer.setPlayListener(this);
            }
            mLivePlayer.setPlayerView(mPlayerView);
            if (type.toLowerCase().equals("wxliveplay")) {
                this.seekBarControler.setMode(WxVideoConstant.MODE_PLAYER);
            } else {
                this.seekBarControler.setMode(WxVideoConstant.MODE_VIDEO);
            }
        }else{
            mLivePusher = new TXLivePusher(getContext());
            mLivePushConfig = new TXLivePushConfig();
            mLivePusher.setConfig(mLivePushConfig);
            this.seekBarControler.setMode(WxVideoConstant.MODE_PUSH);
        }
        this.seekBarControler.setType(type);
    }


    @Override
    public void openLight(boolean isOpenLight) {
    }

    @Override
    public void switchCamera(String camera) {

    }

    @Override
    public void openHardwareAcceleration(boolean isHardwareAcceleration) {

    }

    @Override
    public void setExposureCompensation(float exposureSize) {

    }

    @Override
    public void setLvbKey(String key) {

    }
}
