/*
 * A gesture overlay for the video player. Horizontal drags seek, vertical drags on the right
 * change volume and vertical drags on the left change screen brightness, with a percentage or
 * target time shown in a tip text. The host must pass touch events to onActivityTouchEvent, which
 * feeds the GestureDetector and, on release, reports a finished seek or a plain tap to the
 * AudioVisualControlListener. The first scroll after each touch-down picks the gesture kind, which
 * holds until the finger lifts, and the mode decides which kinds are acted on. The host keeps
 * progress and duration, in seconds, current through the setters.
 */
package com.quaviro.videocomponent.widght;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.videocomponent.R;
import com.quaviro.videocomponent.utils.DensityUtil;
import com.quaviro.videocomponent.utils.TimeFormatUtils;

public class AudioVisualControler extends LinearLayout implements GestureDetector.OnGestureListener {
    public AudioVisualControler(Context context) {
        super(context);
        initView();
    }

    public AudioVisualControler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AudioVisualControler(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AudioVisualControler(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }


    public static final int MODE_PROGRESS_WITH_VOLUME_WITH_BRIGHT = 0x139;
    public static final int MODE_PROGRESS = 0x136;
    public static final int MODE_VOLUME_WITH_BRIGHT = 0x144;
    public static final int MODE_NEVER = 0x122;

    public static final int GESTURE_MODIFY_NEVER = 0x0;
    public static final int GESTURE_MODIFY_PROGRESS = 0x1;
    public static final int GESTURE_MODIFY_VOLUME = 0x2;
    public static final int GESTURE_MODIFY_BRIGHT = 0x3;
    /**
     * Decides which gesture kinds are acted on; the default allows all three.
     */
    private int mode = MODE_PROGRESS_WITH_VOLUME_WITH_BRIGHT;

    private static final float STEP_VOLUME = 2f;// 协调音量滑动时的步长，避免每次滑动都改变，导致改变过快
    private static final float STEP_PROGRESS = 2f;// 协调进度滑动时的步长，避免每次滑动都改变，导致改变过快
    /**
     * The gesture kind picked by the first scroll of the current touch; it is reset to
     * GESTURE_MODIFY_NEVER on every release.
     */
    private int GESTURE_FLAG = 0;

    private View root;

    private AudioManager audiomanager;// 音频管理器
    private int maxVolume, currentVolume;
    private boolean firstScroll = false;// 每次触摸屏幕后，第一次scroll的标志
    /**
     * Brightness base read from the window on the first brightness drag; -1 means it has not been
     * read yet.
     */
    private float mBrightness = -1f; // 亮度

    private void initView() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setVisibility(GONE);
        }
        root = LayoutInflater.from(getContext()).inflate(R.layout.widght_audio_visual_contorl, this, false);
        root.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        addView(root);
        tipView = (TextView) root.findViewById(R.id.tip);


        gestureDetector = new GestureDetector(getContext(), this);
        gestureDetector.setIsLongpressEnabled(true);

        timeFormatUtils = new TimeFormatUtils();

        // The music stream volume is read here and again at each volume scroll, so changes made
        // elsewhere are picked up.
        audiomanager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Release is handled before the detector sees the event. A progress gesture allowed by the
     * mode reports seekOver with the last progress, and a touch with no gesture kind reports
     * click. In both cases the flag is cleared and the tip hidden. A volume, brightness or
     * disallowed progress gesture reports nothing.
     */
    public boolean onActivityTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS && ((mode == MODE_PROGRESS) | (mode == MODE_PROGRESS_WITH_VOLUME_WITH_BRIGHT))) {
                if (listener != null) listener.seekOver(progress);
            } else if (GESTURE_FLAG == GESTURE_MODIFY_NEVER) {
                if(listener!=null)listener.click();
            }
            GESTURE_FLAG = GESTURE_MODIFY_NEVER;
            hide();
        }
        Log.d(TAG, "#onTouchEvent event=" + event);
        return gestureDetector.onTouchEvent(event);
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "#onDown");
        // Marks the next onScroll as the first of this touch, so it can pick the gesture kind.
        firstScroll = true;
        return false;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(TAG, "#onScroll");
        // e1 is the touch-down event, so mOldX and mOldY are where the finger first landed.
        // distanceX and distanceY are the movement since the previous scroll call, positive when
        // the finger moves left or up.
        float mOldX = e1.getX(), mOldY = e1.getY();
        int y = (int) e2.getY();
        if (firstScroll) {// 以触摸屏幕后第一次滑动为标准，避免在屏幕上操作切换混乱
            // 横向的距离变化大则调整进度，纵向的变化大则调整音量或亮度
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                GESTURE_FLAG = GESTURE_MODIFY_PROGRESS;
            } else {
                // The side is judged by the down position. On a 1000 px wide view a start at x 700
                // adjusts volume and at x 300 brightness. A start between 400 and 600 sets no
                // kind, so the touch is treated as a tap on release.
                if (mOldX > getWidth() * 3.0 / 5.0) {// 右边滑动
                    GESTURE_FLAG = GESTURE_MODIFY_VOLUME;
                } else if (mOldX < getWidth() * 2.0 / 5.0) {// 左边滑动
                    GESTURE_FLAG = GESTURE_MODIFY_BRIGHT;
                }
            }
        }
        // 每次触摸屏幕后第一次scroll决定的操作类型，会一直保持到离开屏幕
        switch (GESTURE_FLAG) {
            case GESTURE_MODIFY_PROGRESS:
                if (mode == MODE_PROGRESS || mode == MODE_PROGRESS_WITH_VOLUME_WITH_BRIGHT) {
                    showSeek();
                    scroll_progress(distanceX, distanceY);
                }
                break;
            case GESTURE_MODIFY_VOLUME:
                if (mode == MODE_VOLUME_WITH_BRIGHT || mode == MODE_PROGRESS_WITH_VOLUME_WITH_BRIGHT) {
                    showVolume();
                    scroll_volume(distanceX, distanceY);
                }
                break;
            case GESTURE_MODIFY_BRIGHT:
                if (mode == MODE_VOLUME_WITH_BRIGHT || mode == MODE_PROGRESS_WITH_VOLUME_WITH_BRIGHT) {
                    showLight();
                    scroll_bright(mOldY, y);
                }
                break;
        }
        firstScroll = false;// 第一次scroll执行完成，修改标志
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }


    private void scroll_progress(float distanceX, float distanceY) {
        float step = STEP_PROGRESS;
        // Only mostly horizontal moves of at least STEP_PROGRESS dp change the position, by 3 s
        // per scroll event. Smaller horizontal moves still pass the unchanged position to the
        // listener.
        if (Math.abs(distanceX) > Math.abs(distanceY)) {// 横向移动大于纵向移动
            if (distanceX >= DensityUtil.dip2px(getContext(), step)) {// 快退，用步长控制改变速度，可微调
                if (progress > 3)
                    progress -= 3;
                else
                    progress = 0;
                if (progress < 0) {
                    progress = 0;
                }
                moveSeek(true, progress);
            } else if (distanceX <= -DensityUtil.dip2px(getContext(), step)) {// 快进
                // Forward steps add 3 until the position is within 16 of the duration, then it is
                // set to duration - 10. For a short clip, e.g. duration 5, this gives -5, which is
                // clamped to 0.
                if (progress < duration - 16)
                    progress += 3;
                else
                    progress = duration - 10;

                if (progress < 0) {
                    progress = 0;
                }
                moveSeek(false, progress);
            }

            if (listener != null) {
                listener.seekTo(progress);
            }
        }
    }

    private void scroll_volume(float distanceX, float distanceY) {
        currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float step = STEP_VOLUME;
        // Each qualifying scroll event moves the volume one step within 0 to maxVolume. The tip
        // shows the result as a percentage: maxVolume 15 and volume 6 read 40%. Flag 0 means no
        // system volume UI and no sound.
        if (Math.abs(distanceY) > Math.abs(distanceX)) {
            if (distanceY >= DensityUtil.dip2px(getContext(), step)) {// 音量调大,注意横屏时的坐标体系,尽管左上角是原点，但横向向上滑动时distanceY为正
                if (currentVolume < maxVolume) {// 为避免调节过快，distanceY应大于一个设定值
                    currentVolume++;
                }
            } else if (distanceY <= -DensityUtil.dip2px(getContext(), step)) {// 音量调小
                if (currentVolume > 0) {
                    currentVolume--;
                }
            }
            int percentage = (currentVolume * 100) / maxVolume;
            moveVolume(percentage);
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
    }

    /**
     * The context must be an Activity, since its window attributes are read and written. A
     * negative window brightness follows the system setting, so an unset value starts from 0.5.
     * The base is kept after that first read, so every later drag starts from the same value. The
     * new value is the base plus the fraction of the view height dragged upward from touch-down,
     * clamped to 0.01 to 1: base 0.5 and 200 px up on an 800 px view give 0.75, shown as 75%.
     */
    private void scroll_bright(float mOldY, float y) {
        if (mBrightness < 0) {
            mBrightness = ((Activity)getContext()).getWindow().getAttributes().screenBrightness;
            if (mBrightness <= 0.00f)
                mBrightness = 0.50f;
            if (mBrightness < 0.01f)
                mBrightness = 0.01f;
        }
        WindowManager.LayoutParams lpa = ((Activity)getContext()).getWindow().getAttributes();
        lpa.screenBrightness = mBrightness + (mOldY - y) / getHeight();
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        ((Activity)getContext()).getWindow().setAttributes(lpa);
        moveLight((int) (lpa.screenBrightness * 100));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Seek position and clip length in seconds, set by the host; scroll_progress moves progress
     * during a drag.
     */
    private int progress;
    private int duration;

    private static final String TAG = AudioVisualControler.class.getSimpleName();
    private TimeFormatUtils timeFormatUtils;
    private AudioVisualControlListener listener;


    /**
     * click fires on a tap release, seekTo on each horizontal scroll event, and seekOver once on
     * release after a seek drag.
     */
    public interface AudioVisualControlListener {
        void click();

        void seekTo(int progress);

        void seekOver(int progress);
    }

    public void setAudioVisualControlListener(AudioVisualControlListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private TextView tipView;


    private void hide() {
        Log.i(TAG, "#hide");
        tipView.setVisibility(GONE);
    }

    private void showVolume() {
        Log.i(TAG, "#showVolume");
        tipView.setVisibility(VISIBLE);
    }

    private void moveVolume(int progress) {
        Log.i(TAG, "#moveVolume");
        tipView.setText("音量：" + progress + "%");
        int showCurrentVolume = currentVolume;
    }


    private void showLight() {
        Log.i(TAG, "#showLight");
        tipView.setVisibility(VISIBLE);
    }

    private void moveLight(int progress) {
        Log.i(TAG, "#moveLight");
        tipView.setText("亮度：" + progress + "%");
    }


    private void showSeek() {
        Log.i(TAG, "#showSeek");
        tipView.setVisibility(VISIBLE);
    }

    /**
     * isLeft picks the rewind label over the fast-forward one; the position is formatted from
     * seconds.
     */
    private void moveSeek(boolean isLeft, int progress) {
        Log.i(TAG, "#moveSeek");
        if (isLeft) {
            tipView.setText("后退到：" + timeFormatUtils.timeFromSecond(progress));
        } else {
            tipView.setText("快进到：" + timeFormatUtils.timeFromSecond(progress));
        }
    }

    /**
     * GESTURE_MODIFY_NEVER means no gesture kind has been picked in the current touch.
     */
    public int getGESTURE_FLAG() {
        return GESTURE_FLAG;
    }
}
