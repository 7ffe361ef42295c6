/*
 * Plays one local voice file at a time through a single shared MediaPlayer, switching between
 * loudspeaker and earpiece as the proximity sensor reports the phone moving near or away.
 * playVoice notifies the previous listener, stores the new path and listener, registers for
 * proximity events and calls startPlayer. startPlayer bumps playToken and runs a reset, prepare
 * and start sequence, either at once for the speaker or after 2000 ms on a new thread for the
 * earpiece. onSensorChanged restarts the same path in the other mode and broadcasts the switch.
 * onCompletion and stopVoice unregister the sensor, notify and clear the listener, and return
 * audio to MODE_NORMAL.
 */
package com.quaviro.sled.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.MediaDurationMeasurer;
import com.quaviro.sled.util.Method;

import java.io.File;

public class ChatVoicePlayer implements SensorEventListener, MediaPlayer.OnCompletionListener {
    /**
     * Sent as a local broadcast by onSensorChanged when output moves to the speaker or the
     * earpiece.
     */
    public final static String ACTION_VOICE_SPEAKERPHONE = AppGlobal.packageName + ".ACTION_VOICE_SPEAKERPHONE";
    public final static String ACTION_VOICE_EAR = AppGlobal.packageName + ".ACTION_VOICE_EAR";

    public final static int STYLE_EAR = 0, STYLE_SPEAKERPHONE = 1;

    private MediaPlayer mVoicePlayer;
    private Context mContext;
    private SensorManager sensorMgr;
    private AudioManager audioMgr;
    private Sensor sensor;
    private String lastPath;
    private boolean isRegistSensor = false;
    /**
     * Current output route, so that a sensor event restarts playback only when the route actually
     * changes.
     */
    protected int mode = ChatVoicePlayer.STYLE_SPEAKERPHONE;
    /**
     * Set by playVoice so that the first proximity reading after registering is skipped and only
     * later changes can switch the route.
     */
    private boolean isFirstRegist = true;
    /**
     * Raised by each startPlayer and stopVoice call; a pending start compares the value it
     * captured with this one and drops out if a newer call has happened.
     */
    private volatile int playToken = 0;

    private static ChatVoicePlayer instance;
    /**
     * Static, so only one listener is pending at a time; stopVoice and onCompletion notify and
     * clear it, and playVoice notifies it before replacing it.
     */
    private static ChatVoicePlayer.OnVoicePlayCompleteListener lastCompleteListener;

    public interface OnVoicePlayCompleteListener{
        public void voicePlayComplete(String path);
    }

    private ChatVoicePlayer(Context context){
        mContext = context;
        sensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * Created lazily on first call, using the application context.
     */
    public static ChatVoicePlayer getInstance(){
        if(instance == null){
            instance = new ChatVoicePlayer(BaseApplication.Instance);
        }
        return instance;
    }

    /**
     * Creates a player without a stream type; playVoice sets STREAM_MUSIC only on a player it
     * creates itself.
     */
    public MediaPlayer getVoicePlayer(){
        if(mVoicePlayer == null)
            mVoicePlayer = new MediaPlayer();

        return mVoicePlayer;
    }


    public void playVoice(String fileLocalPath, OnVoicePlayCompleteListener listener) throws Exception{
        if(mVoicePlayer == null) {
            mVoicePlayer = new MediaPlayer();
            mVoicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        if (fileLocalPath == null) {
            LogPrint.error("error param");
            throw new Exception("fileLocalPath is null");
        }

        // The previous item's listener is told it is complete, with its old path, before both
        // fields are overwritten.
        if(lastCompleteListener != null)
            lastCompleteListener.voicePlayComplete(lastPath);

        ChatVoicePlayer.lastCompleteListener = listener;
        lastPath = fileLocalPath;

        // Any earlier registration is dropped first, so the listener is registered only once.
        if(isRegistSensor) {
            sensorMgr.unregisterListener(this);
            isRegistSensor = false;
        }

        isFirstRegist = true;
        mode = STYLE_SPEAKERPHONE;
        isRegistSensor = sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        // When communication mode is enabled, playback starts on the earpiece, and onSensorChanged
        // then ignores proximity events.
        startPlayer(!ModuleApiManager.getSettingApi().isCommunicationModeEnable(mContext));
    }

    public void stopVoice(){
        // The token is raised under the lock, so a start that is still waiting in its 2000 ms
        // sleep returns instead of playing.
        synchronized (this) {
            playToken++;
            if(mVoicePlayer != null){
                mVoicePlayer.reset();
            }
        }

        if(lastCompleteListener != null) {
            lastCompleteListener.voicePlayComplete(lastPath);
            lastCompleteListener = null;
        }

        if(isRegistSensor) {
            sensorMgr.unregisterListener(this);
            isRegistSensor = false;
        }
        audioMgr.setMode(AudioManager.MODE_NORMAL);
    }

    private void startPlayer(boolean isSpeakerphoneOn) throws Exception{
        int streamMusic = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogPrint.debug("streamMusic:" + streamMusic + " , isSpeakerphoneOn:" + isSpeakerphoneOn);
        // A muted music stream is raised to its maximum, so a voice clip is never played silently.
        if(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_PLAY_SOUND);

        final int token = ++playToken;
        final Method.Action1<Long> action = new Method.Action1<Long>() {
            @Override
            public void invoke(Long delayMs) {
                try {
                    synchronized (ChatVoicePlayer.this) {
                        // Checked before the reset, so a start that has been superseded does not
                        // reset a newer playback.
                        if(token != playToken)
                            return;
                        mVoicePlayer.reset();
                    }
                    // The sleep runs outside the lock, so stopVoice is not blocked during the
                    // wait; the second check catches a stop or a route switch made meanwhile.
                    if(delayMs > 0)
                        Thread.sleep(delayMs);
                    synchronized (ChatVoicePlayer.this) {
                        if(token != playToken)
                            return;
                        // Reads lastPath when it runs, so the current file is replayed from its
                        // start in the new route.
                        mVoicePlayer.setDataSource(lastPath);
                        mVoicePlayer.prepare();
                        mVoicePlayer.start();
                        mVoicePlayer.setOnCompletionListener(ChatVoicePlayer.this);
                    }
                } catch (Exception e) {
                    // Failures are only printed; the listener is not notified in this case.
                    e.printStackTrace();
                }
            }
        };
        if(isSpeakerphoneOn) {
            audioMgr.setSpeakerphoneOn(true);
            audioMgr.setMode(AudioManager.MODE_NORMAL);
            // The speaker route runs synchronously on the caller's thread with no delay.
            action.invoke(0L);
        }else{
            audioMgr.setSpeakerphoneOn(false);//关闭扬声器
            // 把声音设定成Earpiece（听筒）出来，设定为正在通话中
            audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The earpiece route waits 2000 ms on a new thread; for example, a switch to the ear
            // at time t restarts the clip at t+2 s.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    action.invoke(2000L);
                }
            }.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogPrint.mark();
        // Cleanup mirrors stopVoice except the player is not reset, and lastPath is cleared
        // afterwards.
        if(isRegistSensor) {
            sensorMgr.unregisterListener(this);
            isRegistSensor = false;
        }

        if(lastCompleteListener != null) {
            lastCompleteListener.voicePlayComplete(lastPath);
            lastCompleteListener = null;
        }
        audioMgr.setMode(AudioManager.MODE_NORMAL);
        lastPath = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() != Sensor.TYPE_PROXIMITY)
            return;

        if(isFirstRegist) {
            isFirstRegist = false;
            return;
        }
        if(ModuleApiManager.getSettingApi().isCommunicationModeEnable(mContext))
            return;


        float distance = event.values[0];
        try {
            // A reading below the maximum range means something is near; for example, 0 on a
            // sensor with range 5 selects the earpiece.
            if (distance < sensor.getMaximumRange()) {
                //靠近耳朵播放声音
                if(mode == STYLE_SPEAKERPHONE) {
                    mode = STYLE_EAR;
                    startPlayer(false);
                    Intent intent = new Intent(ACTION_VOICE_EAR);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }
            } else {
                //扬声器播放声音
                if(mode == STYLE_EAR) {
                    mode = STYLE_SPEAKERPHONE;
                    startPlayer(true);
                    Intent intent = new Intent(ACTION_VOICE_SPEAKERPHONE);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Returns the audio duration in whole seconds (clamped to 1..60),
     * or -1 if the file does not exist or cannot be measured.
     */
    public static int getAudioDuration(String filePath) {
        try{
            File file = new File(filePath);
            if(file.exists()){
                // The measured duration is in milliseconds and is converted to seconds.
                double duraF = MediaDurationMeasurer.getDuration(filePath) / 1000d;
                // Rounded up, clamped to the range 1 to 60; for example, 1200 ms gives 2, 0 ms
                // gives 1, and 75000 ms gives 60.
                int duration =  (int) Math.ceil(duraF);
                if(duration < 1)
                    duration = 1;

                if(duration > 60)
                    duration = 60;

                return duration;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return -1;
    }

}
