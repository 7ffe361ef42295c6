/*
 * Builds a video control overlay with play, pause, stop and rotate buttons, a seek bar, time
 * labels, a background image, a loading view and a gesture controller, and turns user input into
 * calls on a SeekBarControlListener. A state value (before play, playing or finished) is applied
 * through setState and decides which views are visible and which icon the start button shows,
 * while the mode value hides the transport buttons outside video mode. Progress and duration are
 * kept in fields and copied to both the seek bar and the gesture controller, so the two stay in
 * step whichever one the user drags. The host pushes player position in through setProgress and
 * setDuration.
 */
package com.quaviro.videocomponent.widght;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaviro.videocomponent.R;
import com.quaviro.videocomponent.WxVideoConstant;
import com.quaviro.videocomponent.utils.TimeFormatUtils;
import com.squareup.picasso.Picasso;

public class WxSeekBarControler extends LinearLayout implements View.OnClickListener{
    private static final String TAG = WxSeekBarControler.class.getSimpleName();

    private View root;
    private ImageButton start,rotato;
    private Button pause,stop;
    private TextView progress_time,duration_time;
    private SeekBar seekbar;
    private AudioVisualControler audioVisualControler;
    private View seek_layout,bottom_control;
    private View loading,btn_bigPlay;
    private ImageView bg;

    // 758 = before play, 759 = playing, 760 = finished
    private int state = WxVideoConstant.STATE_BEFORE_PLAY;
    // 315 = user-controlled mode with seek controls
    private int mode = WxVideoConstant.MODE_VIDEO;
    /**
     * Starts true but only counts while the state is playing; see isPause().
     */
    private boolean isPause = true;
    private boolean isPortrait = true;//当前屏幕是否是竖屏，默认是竖屏

    /**
     * Same unit as the seek bar's max and as the values handed to timeFromSecond; zeroed by the
     * stop button.
     */
    private int progress = 0;
    private int duration = 0;

    private TimeFormatUtils timeFormatUtils;

    private String type = "WXLivePlayback";

    public WxSeekBarControler(Context context) {
        super(context);
        initView();
    }

    public WxSeekBarControler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WxSeekBarControler(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private void initView(){
        // Inflated with attachToRoot false so the layout params can be replaced with MATCH_PARENT
        // before the view is added.
        root = LayoutInflater.from(getContext()).inflate(R.layout.widght_wx_seek_controler,this,false);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        addView(root);

        start = root.findViewById(R.id.seekbar_start);
        pause = root.findViewById(R.id.seekbar_pause);
        stop = root.findViewById(R.id.seekbar_stop);
        rotato = root.findViewById(R.id.seekbar_rotato);
        loading = root.findViewById(R.id.seekbar_loading);
        btn_bigPlay = root.findViewById(R.id.seekbar_bigPlay);
        bg = root.findViewById(R.id.seekbar_bg);

        progress_time = (TextView) root.findViewById(R.id.seekbar_progress_time);
        // Looked up through this view instead of root, which finds it because root has already
        // been added as a child.
        duration_time = (TextView)findViewById(R.id.seekbar_duration_time);

        seekbar = (SeekBar)root.findViewById(R.id.seekbar_progress_bar);

        bottom_control = root.findViewById(R.id.bottom_control);

        audioVisualControler = root.findViewById(R.id.audio_visual_controler);
        seek_layout = root.findViewById(R.id.seekbar_seek);

        timeFormatUtils = new TimeFormatUtils();

        start.setOnClickListener(this);
        pause.setOnClickListener(this);
        stop.setOnClickListener(this);
        rotato.setOnClickListener(this);
        btn_bigPlay.setOnClickListener(this);

        // isByUser is true only between start and stop of a touch drag, so setProgress calls made
        // by code, which also fire onProgressChanged, are not sent back to the listener as seeks.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean isByUser = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(isByUser){
                    // Passing seekbar as the source keeps setProgress from writing the value back
                    // into the bar that reported it.
                    setProgress(seekbar,progress);
                    if(listener != null){
                        listener.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isByUser = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isByUser = false;
                if(listener != null){
                    // This progress is the outer field, not a parameter; setProgress updated it
                    // during the drag, so dragging to 42 leaves the field at 42 and sends
                    // seekOver(42).
                    listener.seekOver(progress);
                }
            }
        });

        // The gesture controller reports seeks in the same two steps, passing itself as the source
        // so its own value is not overwritten.
        audioVisualControler.setAudioVisualControlListener(new AudioVisualControler.AudioVisualControlListener() {
            @Override
            public void seekTo(int progress) {
                setProgress(audioVisualControler,progress);
                if(listener != null){
                    listener.seekTo(progress);
                }
            }

            @Override
            public void seekOver(int progress) {
                if(listener != null){
                    listener.seekOver(progress);
                }
            }

            @Override
            public void click() {
                // Taps before the first play do not toggle the bottom bar, so it stays gone until
                // playback starts.
                if(state != WxVideoConstant.STATE_BEFORE_PLAY){
                    if(isShow()){
                        hide();
                    }else{
                        show();
                    }
                }
            }
        });

        // Picks the first rotate icon from the current screen orientation.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setPortrait(true);
        else
            setPortrait(false);

        // Applies the before-play views and resets both labels and bars to zero.
        setState(state);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The small and big play buttons act alike: they start playback when idle or finished and
        // toggle pause while playing.
        if(id == R.id.seekbar_start || id == R.id.seekbar_bigPlay){
            if(state == WxVideoConstant.STATE_BEFORE_PLAY || state == WxVideoConstant.STATE_FINISH_PLAY){
                play();
                if(listener != null){
                    listener.start();
                }
            }else if(state == WxVideoConstant.STATE_PLAYING){
                // Toggles first and then reports the new value, so a paused player gets resume and
                // a running one gets pause.
                setPause(!isPause);
                if(listener != null){
                    if(isPause)
                        listener.pause();
                    else
                        listener.resume();
                }
            }
        }else if(id == R.id.seekbar_pause){
            setPause(!isPause);
            if(listener != null){
                if(isPause)
                    listener.pause();
                else
                    listener.resume();
            }
        }else if(id == R.id.seekbar_stop){
            // stop() switches to the finished state, which moves the bar to the current duration;
            // the fields are zeroed only afterwards, so getProgress and getDuration return 0 while
            // the widgets keep their last display.
            stop();
            progress = 0;
            duration = 0;
            if(listener != null){
                listener.stop();
            }
        }else if(id == R.id.seekbar_rotato){
            // The direction comes from isPortrait, which only setPortrait changes; this click
            // sends a callback and does not change the icon itself.
            if(listener != null){
                if(isPortrait)
                    listener.landscape();
                else
                    listener.portrait();
            }
        }
    }

    public int getProgress(){return progress;}
    public int getDuration(){return duration;}

    /**
     * Non-video mode hides the transport buttons and the seek row and leaves the gesture
     * controller with volume and brightness only; in video mode the start button is shown again by
     * each state change.
     */
    public void setMode(int mode){
        this.mode = mode;
        if(mode == WxVideoConstant.MODE_VIDEO){
            seek_layout.setVisibility(View.VISIBLE);
            audioVisualControler.setMode(AudioVisualControler.MODE_PROGRESS_WITH_VOLUME_WITH_BRIGHT);
        }else{
            start.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.INVISIBLE);
            stop.setVisibility(View.INVISIBLE);
            seek_layout.setVisibility(View.INVISIBLE);
            audioVisualControler.setMode(AudioVisualControler.MODE_VOLUME_WITH_BRIGHT);
        }
    }

    public void setState(int state){
        this.state = state;
        // A value matching no case is still stored but changes no views.
        switch (state){
            case WxVideoConstant.STATE_BEFORE_PLAY:
                before_play();
                break;
            case WxVideoConstant.STATE_PLAYING:
                playing();
                break;
            case WxVideoConstant.STATE_FINISH_PLAY:
                finish_play();
                break;
        }
    }

    private void before_play(){
        btn_bigPlay.setVisibility(VISIBLE);
        if(mode == WxVideoConstant.MODE_VIDEO)
            start.setVisibility(VISIBLE);
        bg.setVisibility(VISIBLE);
        bottom_control.setVisibility(GONE);
        loading.setVisibility(GONE);
        start.setImageResource(android.R.drawable.ic_media_play);
        start.setContentDescription("播放");
        // Duration is set first so the seek bar max is 0 before progress is set to 0.
        setDuration(0);
        setProgress(0);
    }

    private void playing(){
        Log.d(TAG,"#playing");
        bg.setVisibility(GONE);
        bottom_control.setVisibility(VISIBLE);
        start.setImageResource(android.R.drawable.ic_media_pause);
        start.setContentDescription("暂停");
        if(mode == WxVideoConstant.MODE_VIDEO)
            start.setVisibility(VISIBLE);
        btn_bigPlay.setVisibility(GONE);
        // Clearing the pause flag means a replay after a pause starts with the pause icon and
        // isPause false.
        setPause(false);
    }

    private void finish_play(){
        Log.i(TAG,"#finish_play");
        btn_bigPlay.setVisibility(GONE);
        if(mode == WxVideoConstant.MODE_VIDEO)
            start.setVisibility(VISIBLE);
        bg.setVisibility(GONE);
        bottom_control.setVisibility(VISIBLE);
        start.setImageResource(android.R.drawable.ic_media_play);
        start.setContentDescription("播放");
        // Fills the bar and progress label up to the stored duration.
        setProgress(getDuration());
    }

    public void setBackground(String bg_url){
        Log.d(TAG,"place_hold="+ bg_url);
        // Picasso loads the image into the background view and shows black if loading fails.
        Picasso.with(getContext()).load(bg_url).error(android.R.color.black).into(bg);
    }

    public void setProgress(int progress){
        setProgress(null,progress);
    }

    /**
     * The view argument names who reported the change, and that widget is skipped; the public
     * overload passes null, which matches neither, so both are updated.
     */
    private void setProgress(View view,int progress){
        this.progress = progress;
        progress_time.setText(timeFormatUtils.timeFromSecond(progress));
        if(view != seekbar)
            seekbar.setProgress(progress);
        if(view != audioVisualControler)
            audioVisualControler.setProgress(progress);
    }

    public void setDuration(int duration){
        this.duration = duration;
        duration_time.setText(timeFormatUtils.timeFromSecond(duration));
        // The seek bar max equals the duration, so bar positions use the same unit as progress.
        seekbar.setMax(duration);
        audioVisualControler.setDuration(duration);
    }

    public void play(){
        // The pause flag is cleared before the state change; playing() clears it again and sets
        // the pause icon.
        setPause(false);
        setState(WxVideoConstant.STATE_PLAYING);
    }

    public void setPause(boolean isPause){
        this.isPause = isPause;
        if(isPause){
            start.setImageResource(android.R.drawable.ic_media_play);
            start.setContentDescription("播放");
        }else{
            start.setImageResource(android.R.drawable.ic_media_pause);
            start.setContentDescription("暂停");
        }
    }

    public boolean isPause(){
        // Returns false outside the playing state even if the flag is still true, for example
        // after a pause followed by finish.
        return state == WxVideoConstant.STATE_PLAYING && isPause;
    }

    public void stop(){
        // Only switches the views to finished; the listener hears of a stop only from the stop
        // button in onClick.
        setState(WxVideoConstant.STATE_FINISH_PLAY);
    }

    public void setPortrait(boolean isPortrait){
        this.isPortrait = isPortrait;
        if(isPortrait)
            rotato.setImageResource(R.drawable.exoplayer_full_screen_icon);
        else
            rotato.setImageResource(R.drawable.exoplayer_screen_part_ic);
    }

    public void loading(boolean isload){
        Log.i(TAG,"#isLoad = "+isload);
        // The loading view is shown only when the gesture flag reads 0, while a request to hide it
        // always succeeds.
        if(audioVisualControler.getGESTURE_FLAG() == 0 && isload){
            loading.setVisibility(VISIBLE);
        }
        if(!isload){
            loading.setVisibility(GONE);
        }
    }

    public boolean isShow(){
        // hide() uses INVISIBLE and the before-play state uses GONE; isShow returns false in both
        // cases.
        return bottom_control.getVisibility() == VISIBLE;
    }

    public void show(){
        bottom_control.setVisibility(VISIBLE);
    }

    public void hide(){
        bottom_control.setVisibility(INVISIBLE);
    }

    /**
     * Lets the hosting activity pass its touches to the gesture controller.
     */
    public boolean onActivityTouchEvent(MotionEvent event){
        return audioVisualControler.onActivityTouchEvent(event);
    }

    private SeekBarControlListener listener;
    public void setSeekBarControlListener(SeekBarControlListener listener){this.listener = listener;}
    /**
     * Implemented by the host to turn button, drag and gesture input into player actions.
     */
    public interface SeekBarControlListener{
        void start();
        void pause();
        void resume();
        void seekTo(int progress);
        void seekOver(int progress);
        void stop();
        void landscape();
        void portrait();
    }

}
