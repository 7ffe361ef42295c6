/*
 * A debug screen that downloads a file by the id typed into the edit box and logs each step with a
 * timestamp. The download runs on a worker thread through FileStorageClient and always writes to
 * one fixed path under the user root directory. Before each start, any downloader already
 * registered under that path's key is cancelled, and the target file and its ".tmp" sibling are
 * deleted. They are deleted again when the listener reports completion, so nothing is kept. Every
 * log line goes through appendText, which hands the text view update to the UI thread.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestStorageFileFragment extends CMBaseFragment {

    protected EditText editText;
    protected TextView textView;
    protected View downloadView;
    /**
     * Prefixes each log line with hours, minutes, seconds and milliseconds, for example "14:05:09
     * 087".
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss SSS");

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.test_storage_file_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        editText = (EditText) findViewById(R.id.edit_view);
        textView = (TextView) findViewById(R.id.text_view);
        downloadView = findViewById(R.id.download_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id is ignored, and the old log is cleared only when a download really
                // starts.
                if(TextUtils.isEmpty(editText.getText())) return;
                textView.setText("");
                download(editText.getText().toString());
            }
        });
    }

    /**
     * Every download from this screen shares this one destination, so the key lookup in download
     * finds any earlier run.
     */
    protected String getSavePath(){
        return DirectoryUtil.getUserRootDir() +"/test";
    }

    /**
     * Partial-data path, for example root + "/test.tmp"; clearTestFile removes it along with the
     * save file.
     */
    protected String getTmpPath(){
        return getSavePath()+".tmp";
    }

    protected void download(final String fileId){
        // The key comes from the fixed save path, so a second tap cancels the running download
        // before a new one writes to the same file.
        String downloadKey = FileStorageClient.getInstance().getDownloadKey(getSavePath());
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadKey);
        if(fileDownloader != null){
            fileDownloader.cancel();
        }
        clearTestFile();
        // getFile is called off the UI thread; the listener callbacks reach the text view only
        // through appendText.
        new Thread(){
            @Override
            public void run() {
                super.run();

                appendText("建立连接...");
                try {
                    // A Throwable thrown by the call itself only goes to the stack trace and is
                    // never shown in the on-screen log.
                    FileStorageClient.getInstance().getFile(fileId, getSavePath(), 0, 0, new ProgressListener() {
                        // Per-download flag, so the "receiving started" line is logged once, on
                        // the first progress callback.
                        boolean downloading = false;

                        @Override
                        public void onProgress(long transferred, long max) {
                            if(!downloading){
                                downloading = true;
                                appendText("开始接收数据...");
                            }
                            // Logs the raw transferred count on each callback; max is not used.
                            appendText("已接收 " + transferred + "bit");
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            appendText("下载成功");
                        }

                        @Override
                        public void onFail(Throwable e) {
                            super.onFail(e);
                            appendText("下载失败:" + e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                            // Removes the downloaded file after completion, so the screen only
                            // shows the transfer.
                            clearTestFile();
                        }
                    });
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    protected void appendText(final String text){
        // The timestamp is taken when the callback runs, not when the UI thread later applies the
        // line.
        final String line = sdf.format(new Date()) + " " + text;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the whole text each time; after a clear, the first line follows an
                // empty line.
                textView.setText(textView.getText() + "\n" + line);
            }
        });
    }

    protected void clearTestFile(){
        File saveFile = new File(getSavePath());
        File tmpFile = new File(getTmpPath());
        if(saveFile.exists()){
            saveFile.delete();
        }
        if(tmpFile.exists()) tmpFile.delete();
    }
}
