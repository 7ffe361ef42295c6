/*
 * Holds a voice message whose audio file lives in the user voice directory and is marked as
 * supporting encryption. Besides the exposed duration it keeps state not marked @Expose: download
 * status, a playback flag and an optional speech-to-text run. convertToText requires the local
 * file and builds a fresh record for the message id. It then runs the converter on the computation
 * scheduler, and the converter's callbacks clear the flag and forward results to the caller's
 * listener.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMsgVoiceConvertTextModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.IVoiceToTextConverter;
import com.quaviro.sled.util.UITools;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.jetbrains.annotations.NotNull;

public class VoiceMessageContent extends FileStorageMessageContent
{
    /**
     * Starts at INIT. getVoiceStatus moves it to OK once the file exists, and FAIL comes only
     * through setVoiceStatus.
     */
    protected VoiceStatus voiceStatus = VoiceStatus.INIT;
    protected boolean isPlaying;

    @Expose
    @SerializedName("time_long")
    protected int timeLong;

    public VoiceMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    public int getTimeLong()
    {
        return timeLong;
    }

    public void setTimeLong(int timeLong)
    {
        this.timeLong = timeLong;
    }

    @Override
    protected String saveDir()
    {
        return DirectoryUtil.getUserVoiceDirectory();
    }

    @Override
    protected boolean isSupportEncrypt() {
        return true;
    }

    @Override
    public String getBrief()
    {
        return "[" + UITools.getLocaleTextResource(R.string.voice) + "]";
    }

    /**
     * Moves INIT to OK on the first call that finds the file, so a later download is picked up. OK
     * and FAIL are never changed here.
     */
    public VoiceStatus getVoiceStatus()
    {
        if (voiceStatus == VoiceStatus.INIT && getFile().exists())
            voiceStatus = VoiceStatus.OK;
        return voiceStatus;
    }

    public void setVoiceStatus(VoiceStatus voiceStatus)
    {
        this.voiceStatus = voiceStatus;
    }

    public boolean isPlaying()
    {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying)
    {
        this.isPlaying = isPlaying;
    }

    protected DMsgVoiceConvertTextModel msgVoiceConvertTextModel;
    protected boolean isConvertingText;
    public boolean isConvertingText() {
        return isConvertingText;
    }
    public void setConvertingText(boolean convertingText) {
        isConvertingText = convertingText;
    }
    /**
     * Loads the stored record for this message id on first use. A null result is looked up again
     * on each later call.
     */
    public DMsgVoiceConvertTextModel getMsgVoiceConvertTextModel() {
        if (msgVoiceConvertTextModel == null) {
            msgVoiceConvertTextModel = DMsgVoiceConvertTextModel.getById(msgEntity.getMsgId());
        }
        return msgVoiceConvertTextModel;
    }

    protected IVoiceToTextConverter converter;
    /**
     * Creates the converter once and reuses it, so cancelConvert reaches the instance that
     * convertToText started.
     */
    protected IVoiceToTextConverter getConverter() throws Exception {
        if (converter == null) {
            converter = IVoiceToTextConverter.Companion.getCreator().invoke();
        }
        return converter;
    }
    public void convertToText(final IVoiceToTextConverter.ConvertToTextListener listener) throws Exception {
        if (this.getVoiceStatus() != VoiceStatus.OK) {
            throw new CustomException(R.string.please_download_file);
        }
        // A new record replaces any cached one before the run, so earlier converted text is
        // dropped from memory.
        isConvertingText = true;
        msgVoiceConvertTextModel = new DMsgVoiceConvertTextModel();
        msgVoiceConvertTextModel.setMsgId(msgEntity.getMsgId());

        try {
            final IVoiceToTextConverter converter = getConverter();
            converter.setListener(new IVoiceToTextConverter.ConvertToTextListener() {
                @Override
                public void onResult(@NotNull String result, boolean isEnd) {
                    if (listener != null) {
                        listener.onResult(result, isEnd);
                    }
                }
                @Override
                public void onFinish(@NotNull String convertedText) {
                    isConvertingText = false;
                    msgVoiceConvertTextModel.setConvertedText(convertedText);
                    // State 1 is saved together with the text when conversion ends, while onError
                    // sets 2.
                    msgVoiceConvertTextModel.setState(1);
                    msgVoiceConvertTextModel.save();
                    if (listener != null) {
                        listener.onFinish(convertedText);
                    }
                }
                @Override
                public void onError(@NotNull String err) {
                    isConvertingText = false;
                    msgVoiceConvertTextModel.setState(2);
                    if (listener != null) {
                        listener.onError(err);
                    }
                }
            });
            // run the conversion off the calling thread
            Observable.just(1).
                    subscribeOn(Schedulers.computation())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // Runs on a computation thread. Results come back through the listener
                            // set above, not through this subscription.
                            converter.convertAmrToText(VoiceMessageContent.this.getFile().getAbsolutePath());
                        }
                    });
        } catch (Exception e) {
            // Only failures before scheduling land here, such as getConverter throwing. The flag
            // is cleared and the exception rethrown.
            e.printStackTrace();
            isConvertingText = false;
            throw e;
        }
    }
    /**
     * Does nothing unless a run is marked active. The flag is cleared before the converter is
     * asked to stop, and a failure there is only logged.
     */
    public void cancelConvert() {
        if (isConvertingText) {
            isConvertingText = false;
            try {
                getConverter().cancelConvert();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public enum VoiceStatus
    {
        INIT,OK,FAIL;
    }

}
