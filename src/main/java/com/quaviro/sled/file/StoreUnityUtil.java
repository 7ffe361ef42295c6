/*
 * Wraps a file held by the file storage service, identified by the id left after the inherited
 * scheme crops the URI. openDetail passes the id, name, size and this object itself to a storage
 * detail screen. downloadFile delegates to FileStorageClient, which blocks until the transfer
 * ends.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.StorageFileDetailFragment;
import com.quaviro.sled.util.ProgressListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StoreUnityUtil extends FileUnityUtil {
    protected String fileId;
    protected String receiveMsgId;

    /**
     * The no-argument constructor leaves fileId null; readExternal fills it in.
     */
    public StoreUnityUtil() {

    }

    public StoreUnityUtil(Context context, String uri) {
        super(context, uri);
        this.fileId = scheme.crop(uri);
    }

    public String getFileId() {
        return fileId;
    }

    @Override
    public void openDetail() {
        try {
            Intent intent = NormalFragmentActivity.makeIntent(context, StorageFileDetailFragment.class);
            intent.putExtra("fileId", fileId);
            intent.putExtra("name", name);
            intent.putExtra("size", size);
            intent.putExtra("fileUnityUtil", this);
            intent.putExtra("receiveMsgId", receiveMsgId);
            String sizeString = extraMap.get("sizeString");
            // sizeString is attached only when it is non-empty, so this path never sends an empty
            // value.
            if(!TextUtils.isEmpty(sizeString))
                intent.putExtra("sizeString", sizeString);
            context.startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void downloadFile(String saveFilePath, ProgressListener progressListener) throws Exception {
        // Blocks the calling thread until the download terminates and throws if it failed, because
        // BaseFileStorageClient.getFile waits on the transfer.
        FileStorageClient.getInstance().getFile(fileId, saveFilePath, progressListener);
    }

    @Override
    public void cancel() {

    }

    public void setReceiveMsgId(String receiveMsgId){
        this.receiveMsgId = receiveMsgId;
    }

    /**
     * Writes only fileId after the superclass state; receiveMsgId is not written, so it is null
     * after a round trip.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(fileId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read in the same order writeExternal wrote: superclass state first, then fileId.
        super.readExternal(in);
        fileId = (String)in.readObject();
    }
}
