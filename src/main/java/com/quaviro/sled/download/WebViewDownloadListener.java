/*
 * Handles downloads started from a WebView. onDownloadStart works out a file name and shows an
 * action sheet with the options the build flags allow: download and open through RemoteFile, or
 * save to cloud storage. Saving asks the disk module for a target folder. A worker thread then
 * downloads with RemoteFile.saveFile and uploads with DiskSdkClient, and the outcome is shown in a
 * progress dialog on the UI thread.
 */
package com.quaviro.sled.download;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.MimeMap;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ProgressDialog;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewDownloadListener implements android.webkit.DownloadListener {
    protected Activity activity;
    public WebViewDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String tmpUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if(activity.isFinishing()) return;
        final String url = ATCompileUtil.tryCompatUrlForSZGA(tmpUrl);
        String tmpFileName = null;
        try {
            // A decoding error is printed and ignored, and the raw header is kept.
            contentDisposition = URLDecoder.decode(contentDisposition);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 文件名依次取自 url 参数、Content-Disposition、MIME 类型
        Map<String, String> queryMap = CRequest.URLRequest(url);
        if(queryMap.containsKey("filename")){
            tmpFileName = queryMap.get("filename");
        }

        if(TextUtils.isEmpty(tmpFileName)) {
            // Example: attachment; filename="a b.pdf" captures "a b.pdf" up to the next semicolon,
            // and stripping the quotes gives a b.pdf.
            Pattern fileNamePattern = Pattern.compile("filename=([^;]+)");
            Matcher matcher = fileNamePattern.matcher(contentDisposition);
            if (matcher.find()) {
                MatchResult matchResult = matcher.toMatchResult();
                tmpFileName = matchResult.group(1).replace("\"", "");
            }
        }

        if(TextUtils.isEmpty(tmpFileName)){
            // As a last resort, the suffix for the MIME type alone becomes the name. If that is
            // empty too, fileName stays null and RemoteFile names the file from the URL.
            String suffix = MimeMap.getSuffixName(mimetype);
            if(!TextUtils.isEmpty(suffix)) tmpFileName = suffix;
        }

        final String fileName = tmpFileName;
        // Overriding hide makes each call to hide, including the one after a choice, run
        // onActionSheetHide.
        ActionSheet actionSheet = new ActionSheet(activity) {
            @Override
            public void hide() {
                super.hide();
                onActionSheetHide();
            }
        };

        List<String> textList = new ArrayList<>();
        if(ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE) textList.add(UITools.getLocaleTextResource(R.string.download_and_open));
        if(ATCompileUtil.DISK_ENABLED) textList.add(UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage));

        // When the build flags disable both options, only a toast is shown and no sheet appears.
        if(textList.isEmpty()){
            BaseApplication.Instance.postToast(R.string.the_file_download_function_has_been_disabled, Toast.LENGTH_SHORT);
            return;
        }

        final String[] texts = textList.toArray(new String[]{});
        actionSheet.show(texts, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer idx) {
                // The choice is matched by label text rather than by index, because the first
                // option may be missing, which puts the disk option at index 0.
                if (texts[idx].equals(UITools.getLocaleTextResource(R.string.download_and_open))) {
                    new RemoteFile(url, fileName).openFile(activity);
                } else if (texts[idx].equals( UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage))) {
                    saveNewDisk(url, fileName);
                }

                actionSheet.hide();
            }
        });
    }

    protected void saveNewDisk(final String url, final String fileName){
        // The folder picker is launched from BaseActivity.currentActivity, which also owns the
        // progress dialog, rather than from the activity given to the constructor.
        BaseActivity activity = BaseActivity.currentActivity;
        Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(BaseActivity.currentActivity);
        activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction(){

            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == Activity.RESULT_OK){
                    // The picker's fullPath extra becomes the upload's target directory; if the
                    // picker is cancelled, nothing happens.
                    String dir = data.getStringExtra("fullPath");
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(UITools.getLocaleTextResource(R.string.uploading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new Thread(){
                        // Set on the worker thread and read in the runnable posted to the UI
                        // thread. Null there means the download and the upload both finished
                        // without error.
                        Throwable ex;

                        @Override
                        public void run() {
                            super.run();
                            try {
                                final RemoteFile remoteFile = new RemoteFile(url, fileName);
                                // A failed download becomes a CustomException with the localized
                                // message, so the error path reports it like any thrown error.
                                if(remoteFile.saveFile() == false) {
                                    ex = new com.quaviro.sled.exception.CustomException(UITools.getLocaleTextResource(R.string.file_download_fail) + "！");
                                } else {
                                    File localFile = remoteFile.getFile();
                                    uploadNewDisk(fileName, localFile, dir);
                                }
                            } catch (Throwable e) {
                                ex = e;
                                e.printStackTrace();
                            }

                            BaseApplication.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(ex == null){
                                        progressDialog.success(UITools.getLocaleTextResource(R.string.upload_success), null);
                                    } else {
                                        progressDialog.error(com.quaviro.sled.exception.CustomException.formatMessage(ex,
                                                UITools.getLocaleTextResource(R.string.upload_fail)), null);
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Reuses the saved record for the same local path and target folder if there is one; otherwise
     * it creates a new record with the file's last-modified time. On both paths, the name and size
     * are refreshed and the record is saved before uploading. The upload runs synchronously on the
     * calling thread, and any Throwable reaches the caller's catch.
     */
    protected void uploadNewDisk(String name, File localFile, String targetDir) throws Throwable {
        if(TextUtils.isEmpty(name)) name = localFile.getName();

        UploadDiskModel uploadDiskModel = UploadDiskModel.getSingle(localFile.getAbsolutePath(), targetDir);
        if(uploadDiskModel == null){
            uploadDiskModel = new UploadDiskModel();
            uploadDiskModel.setLocalPath(localFile.getAbsolutePath());
            uploadDiskModel.setLastModified(localFile.lastModified());
            uploadDiskModel.setTargetDir(targetDir);
        }

        uploadDiskModel.setName(name);
        uploadDiskModel.setSize(localFile.length());
        uploadDiskModel.save();

        DiskSdkClient.getInstance().upload(uploadDiskModel, null);
    }

    /**
     * Empty hook that runs after each hide of the action sheet; subclasses can override it.
     */
    protected void onActionSheetHide(){}
}
