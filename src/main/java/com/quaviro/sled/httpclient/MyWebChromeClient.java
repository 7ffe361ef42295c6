package com.quaviro.sled.httpclient;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quaviro.sled.webview.VideoEnabledWebChromeClient;

/**
 * The app's base WebChromeClient: full-screen video goes through the given VideoEnabledWebChromeClient,
 * and a page's file input asks openFileChooser (which subclasses implement) for one file.
 */
public class MyWebChromeClient extends WebChromeClient {
    protected VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public MyWebChromeClient() {
    }

    public MyWebChromeClient(VideoEnabledWebChromeClient videoEnabledWebChromeClient) {
        this.videoEnabledWebChromeClient = videoEnabledWebChromeClient;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoEnabledWebChromeClient != null)
            videoEnabledWebChromeClient.onShowCustomView(view, callback);
        else
            super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (videoEnabledWebChromeClient != null)
            videoEnabledWebChromeClient.onHideCustomView();
        else
            super.onHideCustomView();
    }

    /** Picks one file for a page's file input; the default answers nothing. */
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        uploadFile.onReceiveValue(null);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
            }
        });
        return true;
    }
}
