/*
 * Wraps a TXLivePlayer that draws into a TXCloudVideoView and links it to a WxSeekBarControler
 * overlay from the same layout. Control-bar callbacks become player calls (start, pause, resume,
 * stop, seek), and the player's progress events are sent back into the control bar, so commands go
 * from the overlay to the player and position comes back. setUrl must be called before play(). The
 * player is stopped and its listener cleared when the view is detached from its window.
 */
package com.quaviro.videocomponent.widght;

import android.app.Activity;
import android.content.Context;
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
import android.widget.FrameLayout;

import com.quaviro.videocomponent.R;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class WxVideo extends FrameLayout implements ITXLivePlayListener{
    private static final String TAG = WxVideoPlayer.class.getSimpleName();

    private View root;
    private TXLivePlayer mLivePlayer;            //直播的播放器对象
    private TXCloudVideoView mPlayerView; //直播的view视图对象

    private WxSeekBarControler seekBarControler;
    private AudioVisualControler audioVisualControler;

    private String url;//播放路径

    public WxVideo(@NonNull Context context) {
        super(context);
        initView();
    }

    public WxVideo(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WxVideo(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WxVideo(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG,"#onTouchEvent event="+event);
        return super.onTouchEvent(event);
    }

    private void initView(){
        root = LayoutInflater.from(getContext()).inflate(R.layout.widght_wx_video,this,false);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        addView(root);
        mPlayerView = root.findViewById(R.id.video_view);
        seekBarControler = root.findViewById(R.id.seebar_controler);
        audioVisualControler = root.findViewById(R.id.audio_visual_controler);
        // The callbacks use mLivePlayer, which is created a few lines below, before any click can
        // reach them.
        seekBarControler.setSeekBarControlListener(new WxSeekBarControler.SeekBarControlListener() {
            @Override
            public void start() {
                play();
            }

            @Override
            public void pause() {
                WxVideo.this.pause();
            }

            @Override
            public void resume() {
                WxVideo.this.resume();
            }

            @Override
            public void stop() {
                WxVideo.this.stop();
            }

            @Override
            public void portrait() {
                WxVideo.this.portrait();
            }

            @Override
            public void landscape() {
                WxVideo.this.landscape();
            }

            @Override
            public void seekTo(int progress) {
                // Playback is paused during the drag; seekOver then seeks to the final position
                // and resumes.
                mLivePlayer.pause();
            }

            @Override
            public void seekOver(int progress) {
                seek(progress);
                mLivePlayer.resume();
            }
        });
        mLivePlayer = new TXLivePlayer(getContext());
        mLivePlayer.setPlayListener(this);
        mLivePlayer.setPlayerView(mPlayerView);

        boolean isActivity = getContext() instanceof Activity;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Runs both when called directly and from the control bar's start callback; in that case the
     * bar has already switched to playing, and seekBarControler.play() sets the same state again.
     */
    public void play(){
        // play type 4: VOD MP4
        play(url, 4);
        seekBarControler.play();
    }

    private void play(String url,int playType){
        mLivePlayer.startPlay(url,playType);
    }

    /**
     * Keeps the player and the start button icon in step; called from the bar, it sets the pause
     * value the bar just toggled.
     */
    public void pause(){
        mLivePlayer.pause();
        seekBarControler.setPause(true);
    }

    public void resume(){
        mLivePlayer.resume();
        seekBarControler.setPause(false);
    }

    public void stop(){
        // Leaves the control bar's state unchanged; the stop button has already moved the bar to
        // finished before this runs.
        mLivePlayer.stopPlay(true);
    }

    public void seek(int progress){
        // Takes progress in the unit the control bar holds, which comes from the player's own
        // progress events.
        mLivePlayer.seek(progress);
    }

    //外界调用
    public void portrait(){
        // When the screen is not in portrait and the host is an Activity, that Activity is
        // finished.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && getContext() instanceof Activity){
            Activity activity = (Activity) getContext();
            activity.finish();
        }
    }

    public void landscape(){
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){

        }
    }

    @Override
    public void onPlayEvent(int event, Bundle param) {
        Log.i(TAG,"#onPlayEvent caonima event = "+event);
        switch (event){
            case 2004:
                if(listener != null){
                    listener.onPrepared();
                }
                break;
            case 2005:
                // Values read from the event bundle and passed to the control bar as they arrive.
                int progress = param.getInt("EVT_PLAY_PROGRESS");
                int duration = param.getInt("EVT_PLAY_DURATION");
                Log.i(TAG,"#onPlayEvent progress="+progress+",duration="+duration);
                seekBarControler.setProgress(progress);
                seekBarControler.setDuration(duration);
                break;
        }
    }

    @Override
    public void onNetStatus(Bundle bundle) {

    }

    private PlayEventListener listener;

    public void setPlayEventListener(PlayEventListener listener) {
        this.listener = listener;
    }
    /**
     * Of these callbacks, only onPrepared is called in this class, from play event 2004.
     */
    public interface PlayEventListener{
        void onPreparing();
        void onPrepared();
        //开始播放
        void onStart();
        //暂停播放
        void onPause();
        //播放结束
        void onFinish();
        void onFail();
        void onNetworkChange();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //播放器退出时停止播放
        mLivePlayer.stopPlay(true);
        //清除播放器事件处理
        mLivePlayer.setPlayListener(null);
        //停止gl view view的渲染
        mPlayerView.onDestroy();
    }

    /**
     * Passes activity touches to this layout's gesture controller.
     */
    public boolean onActivityTouchEvent(MotionEvent event){
        return audioVisualControler.onActivityTouchEvent(event);
    }
}
