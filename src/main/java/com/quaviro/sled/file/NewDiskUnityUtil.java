/*
 * Adapts a shared network-disk file to the FileUnityUtil operations, using a URI whose payload,
 * after the inherited scheme crops it, is an id optionally followed by a comma and a share link.
 * The constructor parses that payload into a DownloadDiskModel. The setters keep that model in
 * step with the inherited name and size. The detail, download and cancel calls all hand the same
 * model to the disk module API or DiskSdkClient.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ProgressListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;

public class NewDiskUnityUtil extends FileUnityUtil {

    protected DownloadDiskModel downloadDiskModel;

    /**
     * Joins the id and, when present, the share link into one comma-separated payload before
     * NEW_DISK wraps it: id "a1" with link "L" gives "a1,L", and a null link gives just "a1".
     */
    public static String wrap(String id, String shareLink){
        return ImageDownloader.Scheme.NEW_DISK.wrap(shareLink == null ? id : id + "," + shareLink);
    }

    public NewDiskUnityUtil(Context context, String uri) {
        super(context, uri);
        String stringValue = scheme.crop(uri);
        String id = null;
        String shareLink = null;
        // Reverses wrap: the first comma field is the id, and a second one, if any, is the share
        // link; payload "a1" yields one item, so shareLink stays null.
        String[] items = stringValue.split(",");
        id = items[0];
        if(items.length > 1){
            shareLink = items[1];
        }
        downloadDiskModel = new DownloadDiskModel();
        downloadDiskModel.setId(id);
        downloadDiskModel.setShareLink(shareLink);
        downloadDiskModel.setPreviewAble(true);
        downloadDiskModel.setType("null");
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_disk_shared;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        downloadDiskModel.setName(name);
        // A new file under the disk directory is requested only while the model has no local path;
        // an IOException is printed and dropped, so setName still returns normally.
        if(TextUtils.isEmpty(downloadDiskModel.getLocalPath())) {
            try {
                downloadDiskModel.makeNewFile(DirectoryUtil.getDiskDir());
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public void setSize(long size) {
        super.setSize(size);
        downloadDiskModel.setSize(size);
    }

    @Override
    public void openDetail(boolean loadFromRemote) {
        // Any failure while building or starting the intent, including one from the disk API, is
        // printed and swallowed, so the caller gets no signal.
        try {
            Intent intent = ModuleApiManager.getDisk2Api().makeDetailIntent(context, downloadDiskModel, downloadDiskModel.getShareLink());
            String sizeString = extraMap.get("sizeString");
            // Only the exact string "1" turns the save button on; a missing or different value
            // gives false.
            boolean isShowSaveBtn = "1".equals(extraMap.get("showSaveButton"));
            intent.putExtra("sizeString", sizeString);
            intent.putExtra("isShowSaveBtn", isShowSaveBtn);
            intent.putExtra("loadFromRemote", loadFromRemote);
            context.startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void openDetail() {
        // Same as the overload above, but it sends no loadFromRemote extra, so the receiving
        // screen uses its own default.
        try {
            Intent intent = ModuleApiManager.getDisk2Api().makeDetailIntent(context, downloadDiskModel, downloadDiskModel.getShareLink());
            String sizeString = extraMap.get("sizeString");
            boolean isShowSaveBtn = "1".equals(extraMap.get("showSaveButton"));
            intent.putExtra("sizeString", sizeString);
            intent.putExtra("isShowSaveBtn", isShowSaveBtn);
            context.startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void downloadFile(String saveFilePath, ProgressListener progressListener) throws Exception {
        // The model carries the target path to DiskSdkClient, so it is set before the model is
        // passed; progressListener must be non-null because its subscriber is created here.
        downloadDiskModel.setLocalPath(saveFilePath);
        DiskSdkClient.getInstance().downloadFile(downloadDiskModel, progressListener.createSubscriber());
    }

    @Override
    public void cancel() {
        // Cancels through the same model instance the download was started with.
        DiskSdkClient.getInstance().cancelDownload(downloadDiskModel);
    }
}
