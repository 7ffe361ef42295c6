/*
 * Turns a press-and-hold gesture into a voice recording, with onTouchEvent driving each step. A
 * press calls startRecord, which opens a MediaRecorder on a new cache file and schedules
 * levelRunnable. Moves toggle isCancelArmed, and a release or cancelled gesture calls
 * finishRecord, which stops and releases the recorder and reports the outcome. levelRunnable
 * re-posts itself on the main thread, feeding the mic level and ending the recording at the time
 * limit. isRecording is the shared flag that gates every step.
 */
package com.quaviro.message.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;

/**
 * The "hold to talk" button of the chat input bar. Pressing starts recording an AMR voice file,
 * sliding the finger up out of the button arms cancel, and releasing ends the recording: the
 * listener gets the file and its length in whole seconds (-1 when cancelled, 0 when too short to
 * send). Recording stops by itself after MAX_DURATION seconds. While recording, the microphone
 * level (0..1) is reported ten times a second.
 */
public class ChatVoiceRecorderView extends TextView {
    /**
     * Checked only on each level tick, so a recording can run up to about LEVEL_INTERVAL ms past
     * it before finishRecord runs.
     */
    public static final int MAX_DURATION = 60;
    protected static final long LEVEL_INTERVAL = 100;

    /**
     * Callbacks fire on the main thread. Every recordeFinish call here passes true as isSuccess,
     * so the outcome is carried by path and duration.
     */
    public interface RecordListener {
        void recordeFinish(boolean isSuccess, String path, int duration);

        void recordeError(String error);

        void recordeCancel();

        void recordeBegin();

        void recording();

        /**
         * Asked on each press; false swallows the whole gesture without recording.
         */
        boolean isAllowRecord();
    }

    public interface MicRealTimeListener {
        void getMicRealTimeSize(float size);
    }

    protected RecordListener recordListener;
    protected MicRealTimeListener micRealTimeListener;
    protected MediaRecorder mediaRecorder;
    protected File recordFile;
    protected long startTime;
    protected boolean isRecording;
    protected boolean isCancelArmed;
    /**
     * Main-looper handler, so the level callbacks and the automatic finish run on the same thread
     * as touch events.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected final Runnable levelRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRecording) return;
            float level = 0;
            try {
                // getMaxAmplitude is the peak since the previous call, at most 32767 for 16-bit
                // audio, so dividing maps it to 0..1; a peak of 16384 reports about 0.5.
                if (mediaRecorder != null) level = mediaRecorder.getMaxAmplitude() / 32767f;
            } catch (Throwable e) {
                // not started yet
            }
            if (micRealTimeListener != null) micRealTimeListener.getMicRealTimeSize(level);
            // Hitting the limit is a normal finish, so the file is kept and sent.
            if (getElapsedSeconds() >= MAX_DURATION) {
                finishRecord(false);
                return;
            }
            handler.postDelayed(this, LEVEL_INTERVAL);
        }
    };

    public ChatVoiceRecorderView(Context context) {
        super(context);
        init();
    }

    public ChatVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setGravity(Gravity.CENTER);
        setText("Hold to talk");
        setTextColor(0xff333333);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        setBackgroundDrawable(createBackground(false));
    }

    protected GradientDrawable createBackground(boolean pressed) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(pressed ? 0xffdddddd : Color.WHITE);
        bg.setStroke(1, 0xffcccccc);
        bg.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        return bg;
    }

    public void setOnRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setOnMicRealTimeListener(MicRealTimeListener micRealTimeListener) {
        this.micRealTimeListener = micRealTimeListener;
    }

    public boolean isRecording() {
        return isRecording;
    }

    protected int getElapsedSeconds() {
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true even when recording is refused keeps the gesture here; the later
                // move and up events arrive but do nothing because isRecording stays false.
                if (recordListener != null && !recordListener.isAllowRecord()) return true;
                startRecord();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!isRecording) return true;
                // y is relative to the view's top, so the cancel line is one view height above the
                // button; with a 48px button, y = -50 arms cancel and y = -40 does not.
                boolean outside = event.getY() < -getHeight();
                // The listener is told only when the state flips, not on every move.
                if (outside != isCancelArmed) {
                    isCancelArmed = outside;
                    if (recordListener != null) {
                        if (outside) recordListener.recordeCancel();
                        else recordListener.recording();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (isRecording) finishRecord(isCancelArmed);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (isRecording) finishRecord(true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    protected File createRecordFile() {
        // getExternalCacheDir returns null when shared storage is unavailable, hence the fallback;
        // the UUID name gives each recording its own file.
        File dir = getContext().getExternalCacheDir();
        if (dir == null) dir = getContext().getCacheDir();
        dir = new File(dir, "voice");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, UUID.randomUUID().toString() + ".amr");
    }

    protected void startRecord() {
        // Reset first so an armed state left over from an earlier gesture cannot cancel this one.
        isCancelArmed = false;
        recordFile = createRecordFile();
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, file, prepare, start. Any
            // failing step, commonly a denied microphone permission, lands in the catch.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Throwable e) {
            e.printStackTrace();
            releaseRecorder();
            if (recordFile != null) recordFile.delete();
            if (recordListener != null) recordListener.recordeError("Recording failed: check the microphone permission");
            return;
        }
        isRecording = true;
        // Taken only after start succeeds, so setup time is not counted.
        startTime = SystemClock.elapsedRealtime();
        setText("Release to send");
        setBackgroundDrawable(createBackground(true));
        if (recordListener != null) recordListener.recordeBegin();
        handler.postDelayed(levelRunnable, LEVEL_INTERVAL);
    }

    /** Ends the recording; a cancelled one is deleted and reported with duration -1. */
    protected void finishRecord(boolean cancel) {
        // Cleared first so a level tick already running and any later touch events stop acting on
        // this recording.
        isRecording = false;
        handler.removeCallbacks(levelRunnable);
        // Read before stop so stopping time is not counted; whole seconds truncate, so 1.9 s gives
        // 1 and 0.8 s gives 0.
        int duration = getElapsedSeconds();
        boolean stopped = true;
        try {
            // stop throws when nothing was captured, as with a tap released right after start, and
            // that case is handled as too short.
            if (mediaRecorder != null) mediaRecorder.stop();
        } catch (Throwable e) {
            // stop right after start has no data
            stopped = false;
        }
        releaseRecorder();
        setText("Hold to talk");
        setBackgroundDrawable(createBackground(false));
        if (recordListener == null) return;
        if (cancel) {
            if (recordFile != null) recordFile.delete();
            recordListener.recordeFinish(true, null, -1);
        } else if (!stopped || duration < 1) {
            if (recordFile != null) recordFile.delete();
            recordListener.recordeFinish(true, null, 0);
        } else {
            // 60.05 s truncates to 60, and min keeps any later finish at 60.
            recordListener.recordeFinish(true, recordFile.getAbsolutePath(), Math.min(duration, MAX_DURATION));
        }
    }

    protected void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mediaRecorder = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window mid-recording discards it, so a detached view does not keep the
        // microphone.
        if (isRecording) finishRecord(true);
        super.onDetachedFromWindow();
    }
}
