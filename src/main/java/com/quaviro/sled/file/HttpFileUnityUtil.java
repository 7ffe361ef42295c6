/*
 * Handles files at http or https URLs, with the url field holding the raw uri passed in. Opening
 * starts a remote-file screen. Downloading runs FileDownloader with the app's OkHttp builder, a
 * temporary file and an ETag kept in a side file. Progress reaches the caller through a subscriber
 * made from the given ProgressListener.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.RemoteFileOpenFragment;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpFileUnityUtil extends FileUnityUtil {
    
    protected String url;

    //"http"、"https"
    public HttpFileUnityUtil(Context context, String uri) {
        super(context, uri);
        
        this.url = uri;
    }

    @Override
    public void openDetail() {
        // url, name and size are always passed. groupId and sizeString are passed only when
        // present in the extras, so the receiving screen must cope with their absence.
        Intent intent = NormalFragmentActivity.makeIntent(context,
                RemoteFileOpenFragment.class);

        intent.putExtra("url", url);
        intent.putExtra("fileName", name);
        intent.putExtra("size", size);
        
        String groupId = extraMap.get("groupId");
        if(!TextUtils.isEmpty(groupId))
            intent.putExtra("groupId", groupId);
        
        String sizeString = extraMap.get("sizeString");
        if(!TextUtils.isEmpty(sizeString))
            intent.putExtra("sizeString", sizeString);
                
        context.startActivity(intent);
    }

    @Override
    public void cancel() {
        
    }

    @Override
    public void downloadFile(String saveFilePath,
            ProgressListener listener) throws Exception {
        
        // For a save path p the download goes through p.tmp and the ETag lives in p.etag. For
        // example, /x/a.pdf uses /x/a.pdf.tmp and /x/a.pdf.etag.
        final File saveFile = new File(saveFilePath);
        final File tmpFile = new File(saveFilePath + ".tmp");
        final File etagFile = new File(saveFilePath + ".etag");

        new FileDownloader(url, saveFile, tmpFile) {
            
            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception{
                return CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder();
            }

            @Override
            protected Request.Builder createRequestBuilder()
                    throws Exception {
                return new Request.Builder().url(HttpFileUnityUtil.this.url);
            }

            @Override
            protected String getEtag() throws Exception {
                // Without a side file there is no stored ETag, and null is returned.
                if (!etagFile.exists())
                    return null;

                InputStream is = new FileInputStream(etagFile);
                return InputStreamUtil.readToEnd(is);
            }

            @Override
            protected void saveEtag(String etag) throws Exception {
                // The ETag text, encoded in the platform charset, is written as the side file's
                // content for getEtag to read back later.
                InputStream is = new ByteArrayInputStream(etag.getBytes());
                InputStreamUtil.saveToFile(is, etagFile.getAbsolutePath());
            }
            
            @Override
            protected void downloadSuccess() {
                // Runs the parent's success handling first, then removes the side file so a
                // finished download leaves no .etag behind.
                super.downloadSuccess();
                
                etagFile.delete();
            }
    
        }.download().subscribe(listener.createSubscriber());
        
    }

}
