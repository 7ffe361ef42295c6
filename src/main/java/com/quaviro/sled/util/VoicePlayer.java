/*
 * Plays one audio file at a time through a single shared MediaPlayer and publishes playback
 * progress once per second through a BehaviorSubject. Each play or stop, and each natural
 * completion, goes through reset, which completes the current subject and replaces it. Observers
 * must therefore call getProgressSubject again after a new clip starts. pause and the no-argument
 * play act on the loaded clip without touching the subject.
 */
package com.quaviro.sled.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

/**
 * 语音播放器
 */
public class VoicePlayer implements MediaPlayer.OnCompletionListener {
    /**
     * Lazily created single instance returned by getInstance.
     */
    static protected VoicePlayer instance;

    public static VoicePlayer getInstance() {
        if (instance == null) {
            instance = new VoicePlayer();
        }
        return instance;
    }

    /**
     * The one shared player, reset and reloaded on each play call.
     */
    protected MediaPlayer voicePlayer;
    /**
     * Path of the clip last started; reset sets it to null, which isLoadedVoice relies on.
     */
    protected String loadedPath;

    private VoicePlayer() {
        voicePlayer = new MediaPlayer();
        voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        voicePlayer.setOnCompletionListener(this);
        progressSubject = BehaviorSubject.create();
    }

    public void play(String voicePath, Integer playPos) {
        try {
            // Clears the previous clip's state first, so its progress stream completes before the
            // new one begins.
            reset();
            voicePlayer.reset();
            voicePlayer.setDataSource(voicePath);
            // prepare is synchronous and returns only once the source is ready, so seekTo and
            // start can follow directly.
            voicePlayer.prepare();
            if(playPos != null){
                // playPos is in milliseconds; null starts from the beginning.
                voicePlayer.seekTo(playPos);
            }
            voicePlayer.start();
            loadedPath = voicePath;
            if(subscription != null && !subscription.isDisposed()){
                subscription.dispose();
            }
            // Emits position and duration in milliseconds every second until the stored
            // subscription is disposed; ticks continue while paused and repeat the same position.
            Observable.interval(1, TimeUnit.SECONDS)
                    .map(new Function<Long, ProgressInfo>() {
                        @Override
                        public ProgressInfo apply(Long aLong) throws Exception {
                            ProgressInfo progressInfo = new ProgressInfo();
                            progressInfo.position = voicePlayer.getCurrentPosition();
                            progressInfo.duration = voicePlayer.getDuration();
                            return progressInfo;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            // Kept so reset and the next play can stop this timer.
                            subscription = disposable;
                        }
                    })
                    .subscribe(progressSubject);
        } catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
            // The error goes to the fresh subject created by reset and terminates it for current
            // observers.
            progressSubject.onError(ex);
        }
    }

    public void stop() {
        voicePlayer.stop();
        reset();
    }

    /**
     * 获取当前播放的时长
     */
    public int getPlayCurrentPosition() {
        // Whole seconds, truncated: 65400 ms gives 65.
        return voicePlayer.getCurrentPosition() / 1000;
    }

    public int getCurrentPosition() {
        return voicePlayer.getCurrentPosition();
    }

    public int getDuration() {
        return voicePlayer.getDuration();
    }

    protected MediaPlayer.OnCompletionListener onCompletionListener;

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        this.onCompletionListener = l;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mp);
        }
        // The external listener runs first; an all-zero ProgressInfo then marks the end before
        // reset completes the subject.
        progressSubject.onNext(new ProgressInfo());
        reset();
    }

    protected void reset() {
        loadedPath = null;
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
        // Completing the old subject releases its subscribers; the new BehaviorSubject will replay
        // its latest value to late subscribers.
        progressSubject.onComplete();
        progressSubject = BehaviorSubject.create();
    }

    public boolean isLoadedVoice(String voicePath) {
        return loadedPath != null && loadedPath.equals(voicePath);
    }

    public boolean isPlaying() {
        return voicePlayer.isPlaying();
    }

    public void pause() {
        voicePlayer.pause();
    }

    public void play() {
        // Resumes the loaded clip; unlike play(String, Integer), it neither resets nor restarts
        // the progress timer.
        voicePlayer.start();
    }


    public static class ProgressInfo {
        public int position;
        public int duration;
    }


    protected BehaviorSubject<ProgressInfo> progressSubject;
    protected Disposable subscription;

    public BehaviorSubject<ProgressInfo> getProgressSubject() {
        return progressSubject;
    }
}
