/*
 * Holds a collected voice message and derives from its download address where the audio is stored
 * on the device. Unlike the file, picture and video contents, its fields carry no alternate JSON
 * names.
 */
package com.quaviro.sled.model.collection;

import com.quaviro.sled.util.DirectoryUtil;
import java.io.File;

/**
 * A collected voice message (timeLong in seconds).
 */
public class VoiceCollectionContent extends CollectionContent {
    protected String downloadUrl;

    protected String fileName;

    protected long size;

    protected int timeLong;

    @Override
    public String getKeyword() {
        return fileName;
    }

    /** Where the voice file is kept once downloaded (in the user's file directory, by its url). */
    public File getFile() {
        // The hex form of the url's String.hashCode names the file, so one url always maps to one
        // file. A negative hash such as -1 becomes ffffffff, so the name never holds a minus sign.
        // Without a url, every such content shares the name collect_voice_voice.amr.
        String name = downloadUrl == null ? "voice" : Integer.toHexString(downloadUrl.hashCode());
        return new File(DirectoryUtil.getUserFileDirectory(), "collect_voice_" + name + ".amr");
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getTimeLong() {
        return timeLong;
    }

    public void setTimeLong(int timeLong) {
        this.timeLong = timeLong;
    }

}
