/*
 * Supplies the concrete HTTP client for file storage transfers and adds two UI flows that copy a
 * file into the network disk. Both flows open the disk module's directory picker. On a confirmed
 * choice that permits uploads, they show a non-cancelable progress dialog, do the blocking work on
 * a new thread, then post success or failure through BaseApplication.uiHandler. The file-id flow
 * asks the storage server to share the stored file into the chosen path. The local-file flow names
 * the file, records an UploadDiskModel and hands it to DiskSdkClient.
 */
package com.quaviro.sled.file.storage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ProgressDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.activation.MimeType;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FileStorageClient extends BaseFileStorageClient {
    /**
     * Created lazily on the first getInstance call and reused afterwards; the private constructor
     * keeps code outside this class from making more.
     */
    protected static FileStorageClient instance;

    private FileStorageClient() {

    }

    public static FileStorageClient getInstance() {
        if (instance == null)
            instance = new FileStorageClient();
        return instance;
    }

    @Override
    protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
        OkHttpClient.Builder httpClientBuilderImpl = CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder();
        // Allows 20 s to connect, up to 180 s per write and up to 3600 s (one hour) per read, on
        // top of the shared factory builder's settings.
        return httpClientBuilderImpl
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .readTimeout(3600, TimeUnit.SECONDS);
    }

    @Override
    protected void requestInitDefault(Request.Builder requestContext) {

    }

    public void shareToNewDiskWithUI(final BaseActivity activity, final String fileId, final String fileName) throws Exception {
        Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(activity);
        // The picker result arrives through an ActivityResultAction bound to the activity; any
        // result other than RESULT_OK is ignored.
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {

            @Override
            public void run(Integer requestCode, Integer resultCode, final Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    final String dir = data.getStringExtra("fullPath");
                    // A missing uploadAble extra defaults to false, which counts as no permission:
                    // a toast is shown and nothing is shared.
                    boolean uploadAble = data.getBooleanExtra("uploadAble", false);
                    if (!uploadAble) {
                        Toast.makeText(activity, R.string.no_upload_permission, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(UITools.getLocaleTextResource(R.string.uploading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // shareToNewDisk makes a blocking network call, so it runs on a separate
                    // thread; ex carries any failure to the UI runnable.
                    new Thread() {

                        Exception ex;

                        @Override
                        public void run() {
                            super.run();
                            try {
                                // The target is the chosen directory plus the name: /docs and
                                // a.pdf give /docs/a.pdf.
                                String target = dir + "/" + fileName;
                                FileStorageClient.getInstance().shareToNewDisk(fileId, target);
                            } catch (Exception e) {
                                ex = e;
                                ThrowableExtension.printStackTrace(e);
                            }

                            // Dialog updates are posted through uiHandler rather than made on this
                            // worker thread; a null ex means success.
                            BaseApplication.uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (ex == null) {
                                        progressDialog.success(UITools.getLocaleTextResource(R.string.upload_success), null);
                                    } else {
                                        progressDialog.error(CustomException.formatMessage(ex, UITools.getLocaleTextResource(R.string.upload_fail)), null);
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        });
    }

    public void shareToNewDiskWithUI(final BaseActivity activity, final File file, final String fileName) throws Exception {
        Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(activity);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {

            @Override
            public void run(Integer requestCode, Integer resultCode, final Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    final String dir = data.getStringExtra("fullPath");
                    boolean uploadAble = data.getBooleanExtra("uploadAble", false);
                    if (!uploadAble) {
                        Toast.makeText(activity, R.string.no_upload_permission, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(UITools.getLocaleTextResource(R.string.uploading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // This thread catches Throwable rather than Exception, so any failure, Errors
                    // included, ends in the failure dialog.
                    new Thread() {

                        Throwable ex;

                        @Override
                        public void run() {
                            super.run();
                            try {
                                String name = fileName;
                                // An empty or null fileName falls back to the file's own name.
                                if(TextUtils.isEmpty(name)){
                                    name = file.getName();
                                }
                                String extention = FileUtil.getFileExtentions(name);
                                if(TextUtils.isEmpty(extention)) {
                                    // Derive an extension from the image mime type when the name has none
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    // inJustDecodeBounds reads only the header, which fills
                                    // outMimeType without allocating pixels; a non-image file
                                    // leaves outMimeType null.
                                    opts.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                                    if(!TextUtils.isEmpty(opts.outMimeType)){
                                        MimeType mimeType = new MimeType(opts.outMimeType);
                                        // Only image types give an extension, so image/jpeg turns
                                        // "photo" into "photo.jpeg"; other types leave the name
                                        // unchanged.
                                        if("image".equals(mimeType.getPrimaryType())){
                                            extention = mimeType.getSubType();
                                        }
                                    }
                                    if(!TextUtils.isEmpty(extention)){
                                        name += "." + extention;
                                    }
                                }
                                // Reuses an existing UploadDiskModel for this local path and
                                // directory when getSingle returns one; otherwise a new one starts
                                // with the path, modification time and target directory.
                                UploadDiskModel uploadDiskModel = UploadDiskModel.getSingle(file.getAbsolutePath(), dir);
                                if(uploadDiskModel == null) {
                                    uploadDiskModel = new UploadDiskModel();
                                    uploadDiskModel.setLocalPath(file.getAbsolutePath());
                                    uploadDiskModel.setLastModified(file.lastModified());
                                    uploadDiskModel.setTargetDir(dir);
                                }
                                // Name and size are refreshed on both new and reused models and
                                // saved before the model is handed to DiskSdkClient.
                                uploadDiskModel.setName(name);
                                uploadDiskModel.setSize(file.length());
                                uploadDiskModel.save();
                                DiskSdkClient.getInstance().upload(uploadDiskModel, null);
                            } catch (Throwable e) {
                                ex = e;
                                ThrowableExtension.printStackTrace(e);
                            }

                            BaseApplication.uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Success is shown as soon as upload returns without throwing.
                                    if (ex == null) {
                                        progressDialog.success(UITools.getLocaleTextResource(R.string.upload_success), null);
                                    } else {
                                        progressDialog.error(CustomException.formatMessage(ex, UITools.getLocaleTextResource(R.string.upload_fail)), null);
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        });
    }
}
