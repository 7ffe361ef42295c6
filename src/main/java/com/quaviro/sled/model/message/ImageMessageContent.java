/*
 * Image message content built on the file-storage content. Images are saved in the user image
 * directory, a separate thumbnail path is derived from downloadUrl, and the status reports whether
 * the original or only a thumbnail is on disk. Before upload, the chosen definition decides
 * whether the image is compressed. For original quality it is only re-encoded when it carries a
 * rotation, and uploads may be encrypted.
 */
package com.quaviro.sled.model.message;

import android.graphics.Bitmap;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.storage.FileStorageSetup;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.annotations.Expose;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageMessageContent extends FileStorageMessageContent
{
    public static final int IMAGE_THUMBNAIL_MAX_WIDTH = 0;
    public static final int IMAGE_THUMBNAIL_MAX_HEIGHT = 300;

    public enum ImageStatus {
        INIT,
        THUMBNAIL,
        ORIGINAL,
        FAIL
    }

    /**
     * Starts as INIT and is resolved lazily by getImageStatus.
     */
    protected ImageStatus imageStatus = ImageStatus.INIT;
    protected File thumbnailFile;
    /**
     * Not exposed, so it is lost when the content is re-parsed; only isOrigin, which is derived
     * from it, travels in the JSON.
     */
    protected int imageDefinition;

    @Expose
    protected boolean isOrigin;

    public boolean isOrigin()
    {
        return isOrigin;
    }

    public void setOrigin(boolean origin)
    {
        isOrigin = origin;
    }

    public ImageMessageContent()
    {
    }

    public ImageMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public String getBrief()
    {
        return "[" + UITools.getLocaleTextResource(R.string.image) + "]";
    }

    @Override
    protected String saveDir() {
        return DirectoryUtil.getUserImageDirectory();
    }

    public File getThumbnailFile()
    {
        // On the sending side the original local file also serves as the thumbnail. Otherwise the
        // thumbnail path built from downloadUrl and the two size constants is cached on first use.
        if (checkSendFile())
            thumbnailFile = getSendFile();
        if (thumbnailFile == null) {
            String filePath = FileStorageSetup.makeThumbnailFilePath(DirectoryUtil.getUserImageDirectory(), downloadUrl, IMAGE_THUMBNAIL_MAX_HEIGHT, IMAGE_THUMBNAIL_MAX_WIDTH);
            thumbnailFile = new File(filePath);
        }
        return thumbnailFile;
    }

    public File getImageFile()
    {
        return super.getFile();
    }

    public ImageStatus getImageStatus()
    {
        if (imageStatus == ImageStatus.INIT) {
            // The original is checked before the thumbnail, so ORIGINAL wins when both exist. If
            // neither exists the status stays INIT and is checked again on the next call.
            if (getImageFile().exists())
                imageStatus = ImageStatus.ORIGINAL;
            else if (getThumbnailFile().exists())
                imageStatus = ImageStatus.THUMBNAIL;
        }
        return imageStatus;
    }

    public void setImageStatus(ImageStatus imageStatus)
    {
        this.imageStatus = imageStatus;
    }

    public int getImageDefinition()
    {
        return imageDefinition;
    }

    public void setImageDefinition(int imageDefinition)
    {
        this.imageDefinition = imageDefinition;
        // Keeps the exposed isOrigin flag in step; any definition other than original clears it.
        isOrigin = imageDefinition == CommonStatic.IMAGE_DEFINITION_ORIGINAL;
    }

    protected String uploadFile() throws Exception
    {
        File originFile = getSendFile();
        File sendFile = originFile;
        // Standard and high definitions go through BitmapUtils compression. Any other value takes
        // the original-quality branch.
        if (getImageDefinition() == CommonStatic.IMAGE_DEFINITION_STANDARD) {
            sendFile = BitmapUtils.compressStandardDefinition(sendFile);
        } else if (getImageDefinition() == CommonStatic.IMAGE_DEFINITION_HIGH) {
            sendFile = BitmapUtils.compressHighDefinition(sendFile);
        } else {
            try {
                int rotation = BitmapUtils.getRotation(sendFile.getAbsolutePath());
                // An unrotated original is uploaded as is. A rotated one is decoded upright and
                // rewritten as a quality-100 JPEG beside the source, replacing any earlier copy at
                // that path.
                if(rotation != 0) {
                    String compressPath = FileUtil.insertFileNameEnd(sendFile.getAbsolutePath(), ".compress");
                    File compressedFile = new File(compressPath);
                    if(compressedFile.exists())
                        compressedFile.delete();
                    Bitmap bm = BitmapUtils.decodeFileWithRotation(sendFile.getAbsolutePath(), null);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(compressPath));
                    try {
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                    bm.recycle();
                    sendFile = new File(compressPath);
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The upload uses the original file's name even when a compressed or rotated copy is sent.
        return uploadFile(sendFile, originFile.getName());
    }

    @Override
    protected boolean isSupportEncrypt()
    {
        return true;
    }
}
