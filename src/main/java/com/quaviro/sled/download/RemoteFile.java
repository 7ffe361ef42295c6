/*
 * Maps a URL, with an optional display name, to a cache file under SAVE_DIRECTORY, downloads it
 * there once and opens it. openFile uses getFile to check for a cached copy. Without one, it runs
 * saveFile on a new thread behind a loading dialog, then goes back to the UI thread through
 * CMBaseApplication.uiHandler to open the file or show a failure toast. saveFile holds the global
 * LOCK_DOWNLOAD, so downloads through any RemoteFile run one after another.
 */
package com.quaviro.sled.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.UITools;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RemoteFile {
    public static Object LOCK_DOWNLOAD = new Object();
    public static String SAVE_DIRECTORY = AppGlobal.sdcardDir + "FILES/";
    protected String url;
    protected String name;

    public RemoteFile(String url) {
        this(url, null);
    }

    public RemoteFile(String url, String name){
        this.url = url;
        this.name = name;
    }

    public void openFile(final Context context){
        final File saveFile = getFile();
        if(saveFile.exists()){
            FileUtil.openFile(context, saveFile.getAbsolutePath());
        }else{
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(UITools.getLocaleTextResource(R.string.loading));
            dialog.show();

            new Thread(){
                boolean result = false;
                @Override
                public void run() {
                    result = saveFile();
                    CMBaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the dialog was dismissed before the download ended, the result is
                            // dropped: nothing is opened and no toast is shown.
                            if(dialog.isShowing()){
                                dialog.hide();
                                if(result) {
                                    FileUtil.openFile(context, saveFile.getAbsolutePath());
                                }else{
                                    Toast.makeText(context, UITools.getLocaleTextResource(R.string.file_download_fail), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * The file name is a hash of the URL. A prefix and suffix come from the display name when one
     * is given, otherwise from the URL. Example: the name report.pdf has its dot at index 6,
     * giving suffix .pdf and prefix report_, so the path is SAVE_DIRECTORY + report_<md5 of
     * url>.pdf. With no name, only the suffix is taken from the URL, giving <md5><suffix>. With no
     * dot, no prefix or suffix is added.
     */
    public File getFile(){
        String suffix = null;
        String fileName = this.name;

        if(TextUtils.isEmpty(fileName)) fileName = this.url;

        String lastSection = PathUtil.getFileName(fileName);
        int index = lastSection.lastIndexOf('.');
        fileName = "";

        if(index != -1) {
            suffix = lastSection.substring(index);

            if (!TextUtils.isEmpty(this.name)) {
                fileName = lastSection.substring(0, index) + "_";
            }
        }

        String md5FileName = fileName + new Md5FileNameGenerator().generate(this.url);
        if(suffix != null) md5FileName += suffix;

        File saveDir = new File(SAVE_DIRECTORY);
        if(!saveDir.exists()){
            // mkdir creates only the last directory level, so the parent of SAVE_DIRECTORY must
            // already exist.
            saveDir.mkdir();
        }

        String saveFilePath = SAVE_DIRECTORY + PathUtil.limitFileName(md5FileName);
        return new File(saveFilePath);
    }

    public boolean saveFile(){
        synchronized (LOCK_DOWNLOAD) {
            try {
                File saveFile = getFile();
                // An empty file is deleted so that it is downloaded again. A non-empty file counts
                // as complete, and true is returned without any request.
                if(saveFile.length() == 0) saveFile.delete();

                if (!saveFile.exists()) {
                    // 先写入临时文件，下载完成后再改名
                    String tmpFilePath = saveFile.getAbsolutePath() + ".tmp";
                    OkHttpClient httpClient = CMOkHttpClientFactory.getGlobalOkHttpClient();
                    Request.Builder reqBuilder = new Request.Builder().url(url);
                    Response response = httpClient.newCall(reqBuilder.build()).execute();
                    FileOutputStream fos = null;
                    try {
                        if(!response.isSuccessful()){
                            throw new Exception("download failed: " + response.code());
                        }
                        MediaType contentType = response.body().contentType();
                        // A response typed as HTML is rejected, so an HTML page is never saved
                        // under the file's name.
                        if(contentType != null && contentType.toString().contains("text/html")){
                            throw new Exception("can not download a webpage!");
                        }

                        InputStream is = response.body().byteStream();
                        fos = new FileOutputStream(tmpFilePath);
                        byte[] buffer = new byte[1024 * 1024];
                        int len = 0;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }

                        fos.flush();
                    } finally {
                        response.body().close();
                        if(fos != null) fos.close();
                    }

                    // Any file at the target is removed first so the rename can take its place.
                    // The method returns whether that rename succeeded.
                    if(saveFile.exists()) saveFile.delete();

                    return new File(tmpFilePath).renameTo(saveFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
