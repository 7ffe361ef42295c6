/*
 * Downloads the file described by a FileBrowseModel through FileDownloader, supplying the app's
 * OkHttp client builder, a request for the model's URI and the model's ETag. saveEtag stores the
 * given ETag on the model and saves it, and getEtag reads it back, so the value persists across
 * downloads.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.model.FileBrowseModel;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FileBrowseDownloader extends FileDownloader{
    protected FileBrowseModel fileBrowseModel;

    public FileBrowseDownloader(FileBrowseModel fileBrowseModel) {
        // The model's download key, target file and temporary file go to the base constructor; the
        // model must be non-null because it is read before it is stored.
        super(fileBrowseModel.getDownloadKey(), fileBrowseModel.getFile(), fileBrowseModel.getTmpFile());
        this.fileBrowseModel = fileBrowseModel;
    }


    @Override
    protected OkHttpClient.Builder createHttpClientBuilder() throws Exception{
        return CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder();
    }

    @Override
    protected Request.Builder createRequestBuilder() throws Exception{
        Request.Builder reqBuilder = new Request.Builder();
        // The request carries only the model's URI; no headers are set here.
        reqBuilder.url(fileBrowseModel.getUri());
        return reqBuilder;
    }

    @Override
    protected String getEtag() throws Exception{
        return fileBrowseModel.getEtag();
    }

    @Override
    protected void saveEtag(String etag) throws Exception{
        fileBrowseModel.setEtag(etag);
        fileBrowseModel.save();
    }
}
