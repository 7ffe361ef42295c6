/*
 * A FrameLayout that inflates a video view with its own controller bar, seek bar, pause button and
 * swipe-to-seek overlay, and reports playback events to one VideoViewListener. start sets the URI
 * and disables the controls; onPrepared then reads the duration, sizes the seek bar in
 * milliseconds, enables the controls and keeps playing or pauses according to autoPlay and
 * isResume. A Timer posts a message every second to a Handler, which copies the current position
 * into the seek bar while playing, and onProgressChanged turns that into the time label and a
 * listener progress callback. Streams whose path ends in m3u8 skip duration, seeking and swipe
 * handling. release cancels the timer, and nothing else in this class stops it.
 */
package com.quaviro.weex.component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaviro.weex.R;

import java.util.Timer;
import java.util.TimerTask;

public class BuiVideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener
        ,MediaPlayer.OnErrorListener,SeekBar.OnSeekBarChangeListener,View.OnTouchListener,View.OnClickListener
        ,Animator.AnimatorListener{

    /**
     * What code of the timer message that asks the handler to refresh the seek bar.
     */
    private final int UPDATE_VIDEO_SEEKBAR = 1000;

    public LinearLayout videoPauseBtn;
    public LinearLayout screenSwitchBtn;
    private LinearLayout videoControllerLayout;
    private TextView videoCurTimeText;
    private TextView videoTotalTimeText;
    private ImageView videoPauseImg;
    private ImageView touchStatusImg;
    private ProgressBar progressBar;
    private LinearLayout touchStatusView;
    private TextView touchStatusTime;
    private FrameLayout viewBox;
    public SeekBar videoSeekBar;
    private BuiVideoView videoView;

    private TextView tvClarity;

    /**
     * Created with the view and scheduled in the constructor, so ticks run from construction until
     * release.
     */
    private Timer timer = new Timer();

    /**
     * Total length in milliseconds, set in onPrepared for non-HLS sources; it caps forward swipes.
     */
    private int duration;

    /**
     * Milliseconds moved for each horizontal move event of more than one pixel, whatever the
     * distance.
     */
    private int touchStep = 1000;

    private float touchLastX;
    /**
     * Working position of a swipe, seeded from the current playback position on ACTION_DOWN.
     */
    private int position;
    /**
     * Target of a pending swipe; -1 means no swipe happened, so ACTION_UP leaves playback alone.
     */
    private int touchPosition = -1;

    public String videoPath;

    private String formatTotalTime;

    public boolean autoPlay = false;

    /**
     * Whether the controller bar is shown; flipped only when an animation ends.
     */
    private boolean videoControllerShow = true;
    /**
     * True while a show or hide animation runs, so taps during it start no second animation.
     */
    private boolean animation = false;

    private Context context;
    /**
     * When true, onPrepared keeps the current position and play state instead of rewinding and
     * applying autoPlay.
     */
    boolean isResume = false;
    /**
     * Set by start from the path suffix; such sources skip duration, seeking and swipe handling.
     */
    boolean isHLS = false;

    String STATUS_START = "start";
    String STATUS_PAUSE  = "pause";
    String STATUS_FINISH = "finish";
    String STATUS_FAIL = "fail";
    VideoViewListener listener;

    public BuiVideoPlayer(Context context) {
        this(context,null);
    }

    public BuiVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }


    public BuiVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
        // The refresh task fires at once and then every 1000 ms; its messages only take effect
        // while the video is playing.
        timer.schedule(timerTask,0,1000);
    }

    private void initView() {
        // Inflated without a parent and attached with addView at the end of this method.
        View view = LayoutInflater.from(context).inflate(R.layout.video_view,null);
        viewBox = view.findViewById(R.id.viewBox);
        videoView = view.findViewById(R.id.videoView);
        videoPauseBtn = view.findViewById(R.id.videoPauseBtn);
        screenSwitchBtn = view.findViewById(R.id.screen_status_btn);
        videoControllerLayout = view.findViewById(R.id.videoControllerLayout);
        touchStatusView = view.findViewById(R.id.touch_view);
        touchStatusImg = view.findViewById(R.id.touchStatusImg);
        touchStatusTime = view.findViewById(R.id.touch_time);
        videoCurTimeText = view.findViewById(R.id.videoCurTime);
        videoTotalTimeText = view.findViewById(R.id.videoTotalTime);
        videoSeekBar = view.findViewById(R.id.videoSeekBar);
        videoPauseImg = view.findViewById(R.id.videoPauseImg);
        progressBar = view.findViewById(R.id.progressBar);
        tvClarity = view.findViewById(R.id.tvClarity);
        videoPauseBtn.setOnClickListener(this);
        videoSeekBar.setOnSeekBarChangeListener(this);
        videoPauseBtn.setOnClickListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        screenSwitchBtn.setOnClickListener(this);
        videoTotalTimeText.setOnClickListener(this);
        videoView.setOnErrorListener(this);
        viewBox.setOnTouchListener(this);
        viewBox.setOnClickListener(this);
        tvClarity.setOnClickListener(this);
        videoControllerLayout.setVisibility(INVISIBLE);
        addView(view);
    }

    public void initEvents(VideoViewListener listener){
        this.listener = listener;
    }

    public void release(){
        timer.cancel();
    }

    /**
     * Controls stay disabled until onPrepared enables them for non-HLS sources, and the listener
     * gets a start status right away, before preparation.
     */
    public synchronized void start(String value,boolean isAuto){
        autoPlay = isAuto;
        videoPath = value;
        videoPauseBtn.setEnabled(false);
        videoSeekBar.setEnabled(false);
        // Detection is by suffix only: "a/index.m3u8" counts as HLS, but "a/index.m3u8?x=1" does
        // not.
        isHLS = value.endsWith("m3u8");
        videoView.setVideoURI(Uri.parse(value));
        if(listener!=null){
            listener.onStatusChange(STATUS_START);
        }
    }

    public synchronized void pause(){
        videoView.pause();
        videoPauseImg.setImageResource(R.drawable.icon_video_play);
        changeStatus(STATUS_PAUSE);
    }

    public synchronized void play(){
        videoView.start();
        videoPauseImg.setImageResource(R.drawable.icon_video_pause);
        changeStatus(STATUS_START);
    }

    /**
     * Stores the flag for the next onPrepared and restarts playback if stopped; the listener gets
     * a start status even if the video was already playing.
     */
    public void resume(boolean value) {
        isResume = value;
        if(videoView.isPlaying()==false){
            videoView.start();
        }
        changeStatus(STATUS_START);
    }

    /**
     * Clamps to 0..seek bar max, e.g. 90000 on a 60000 ms video becomes 60000, then seeks, plays
     * and reports start. For HLS the position is ignored and playback continues from where it is,
     * with no status event.
     */
    public void seekTo(int position){
        if(isHLS){
            videoView.start();
            videoPauseImg.setImageResource(R.drawable.icon_video_pause);
            return;
        }
        if(position<=0){
            position = 0;
        }
        if(position>videoSeekBar.getMax()){
            position = videoSeekBar.getMax();
        }
        videoView.seekTo(position);
        videoView.start();
        videoPauseImg.setImageResource(R.drawable.icon_video_pause);
        changeStatus(STATUS_START);
    }

    /**
     * Runs on the Timer's background thread, so it only sends a message and leaves the view update
     * to videoHandler.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            videoHandler.sendEmptyMessage(UPDATE_VIDEO_SEEKBAR);
        }
    };

    /**
     * Bound to the looper of the thread that constructs the view; setting the seek bar progress
     * here in turn fires onProgressChanged.
     */
    private Handler videoHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == UPDATE_VIDEO_SEEKBAR&&videoView.isPlaying()){
                videoSeekBar.setProgress(videoView.getCurrentPosition());
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(GONE);
        // HLS: play at once with progress 0; the seek bar max, total time label and controls are
        // left as they were.
        if(isHLS){
            mp.start();
            videoSeekBar.setProgress(0);
            if(listener!=null){
                listener.onPrepare();
            }
            return;
        }
        // Duration in ms; e.g. 125000 gives {2,5} and the label "02:05", which is also kept for
        // the swipe overlay.
        duration = videoView.getDuration();
        int[] time = getMinuteAndSecond(duration);
        videoTotalTimeText.setText( String.format("%02d:%02d", time[0],time[1]));
        formatTotalTime = String.format("%02d:%02d",time[0],time[1]);
        videoSeekBar.setMax(duration);
        progressBar.setVisibility(GONE);
        mp.start();
        videoPauseBtn.setEnabled(true);
        videoSeekBar.setEnabled(true);
        // Fresh load: rewind to 0, then keep playing with the pause icon, or stop through pause(),
        // which also reports a pause status. On a resume the current position and playback are
        // kept.
        if(isResume==false){
            videoView.seekTo(0);
            videoSeekBar.setProgress(0);
            if(autoPlay){
                videoPauseImg.setImageResource(R.drawable.icon_video_pause);
            }else{
                videoPauseImg.setImageResource(R.drawable.icon_video_play);
                pause();
            }
        }

        if(listener!=null){
            listener.onPrepare();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds without starting, so the next play begins at 0; the seek bar reset also fires a
        // progress callback with 0.
        videoView.seekTo(0);
        videoSeekBar.setProgress(0);
        videoPauseImg.setImageResource(R.drawable.icon_video_play);
        changeStatus(STATUS_FINISH);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(listener!=null){
            changeStatus(STATUS_FAIL);
        }
        progressBar.setVisibility(GONE);
        return true;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(isHLS){
            return false;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                if(videoView.isPlaying() == false){
                    return false;
                }
                float currentX = event.getRawX();
                float deltaX = currentX - touchLastX;
                // E.g. three moves of +5 px starting at 10000 ms give 13000 ms, shown as "00:13/"
                // plus the total time; the result is clamped to 0..duration.
                if(Math.abs(deltaX) > 1.0f){
                    if(touchStatusView.getVisibility() != View.VISIBLE){
                        touchStatusView.setVisibility(View.VISIBLE);
                    }
                    touchLastX = currentX;
                    Log.d("FilmDetailActivity","deltaX" + deltaX);
                    if(deltaX > 1.0f){
                        position+=touchStep;
                        if(position>duration){
                            position = duration;
                        }
                        touchPosition = position;
                        touchStatusImg.setImageResource(R.drawable.ic_fast_forward_white_24dp);
                        int[] time = getMinuteAndSecond(position);
                        touchStatusTime.setText(String.format("%02d:%02d/%s", time[0],time[1],formatTotalTime));
                    }else if(deltaX < -1.0f){
                        position-=touchStep;
                        if(position<0){
                            position = 0;
                        }
                        touchPosition = position;
                        touchStatusImg.setImageResource(R.drawable.ic_fast_rewind_white_24dp);
                        int[] time = getMinuteAndSecond(position);
                        touchStatusTime.setText(String.format("%02d:%02d/%s", time[0],time[1],formatTotalTime));
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // After a swipe, true consumes the up event while the controller is shown, so the
                // gesture does not also count as a tap that hides it.
                if(touchPosition!=-1){
                    videoView.seekTo(touchPosition);
                    touchStatusView.setVisibility(View.GONE);
                    touchPosition = -1;
                    if(videoControllerShow){
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Paused video: nothing is recorded, and later moves in the gesture return early
                // as well.
                if(videoView.isPlaying() == false){
                    return false;
                }
                float downX = event.getRawX();
                touchLastX =  downX;
                Log.d("FilmDetailActivity","downX" + downX);
                position = videoView.getCurrentPosition();
                break;
            default:break;
        }
        return  false;
    }

    /**
     * Splits milliseconds into whole minutes and seconds without wrapping into hours, e.g. 3725000
     * gives {62,5}.
     */
    private int[] getMinuteAndSecond(int mils){
        int second = mils / 1000;
        return new int[]{second/60,second%60};
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.screen_status_btn){
            if(listener!=null){
                // The seek bar progress is the position in ms handed to the full-screen screen.
                listener.onFullScreen(videoPath,videoSeekBar.getProgress());
            }
        }else if(id == R.id.videoPauseBtn){
            if(videoView.isPlaying()){
                videoView.pause();
                videoPauseImg.setImageResource(R.drawable.icon_video_play);
                changeStatus(STATUS_PAUSE);
            }else{
                videoView.start();
                videoPauseImg.setImageResource(R.drawable.icon_video_pause);
                changeStatus(STATUS_START);
            }
        }else if(id == R.id.viewBox){
            // Hides the controller by sliding it down by its own height, or shows it by sliding
            // up; the flag blocks further animations until onAnimationEnd flips
            // videoControllerShow.
            float curY = videoControllerLayout.getY();
            if(!animation && videoControllerShow){
                animation = true;
                ObjectAnimator animator = ObjectAnimator.ofFloat(videoControllerLayout,"y",curY,videoControllerLayout.getHeight() + curY);
                animator.setDuration(200);
                animator.start();
                animator.addListener(this);
            }else if(!animation){
                videoControllerLayout.setVisibility(VISIBLE);
                animation = true;
                ObjectAnimator animator = ObjectAnimator.ofFloat(videoControllerLayout,"y",curY,curY - videoControllerLayout.getHeight());
                animator.setDuration(200);
                animator.start();
                animator.addListener(this);
            }
            // The listener hears of every tap, including ones made while an animation runs.
            if(listener!=null){
                listener.onVideoViewClick();
            }
        }
    }
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The shown flag flips only here, so it matches the bar's final position.
        this.animation = false;
        videoControllerShow = !videoControllerShow;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int[] time = getMinuteAndSecond(progress);
        videoCurTimeText.setText(String.format("%02d:%02d",time[0],time[1]));
        if(listener!=null){
            listener.onProgress(seekBar.getProgress(),seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekTo(videoSeekBar.getProgress());
    }
    /**
     * Single route for status events; without a listener it does nothing.
     */
    private void changeStatus(String status){
        if(listener!=null){
            listener.onStatusChange(status);
        }
    }
}
