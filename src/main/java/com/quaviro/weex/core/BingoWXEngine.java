/*
 * Sets up the Weex SDK for an Android application. init adds custom options, starts the SDK with
 * this package's image, HTTP and WebSocket adapters, registers the built-in modules and
 * components, and then installs a global Picasso singleton backed by an OkHttp client. The
 * Application passed at construction is used by both the SDK and Picasso. Registration failures
 * are printed and swallowed, so callers never see a WXException.
 */
package com.quaviro.weex.core;

import android.app.Application;

import com.quaviro.weex.adapter.BingoDefaultWebSocketAdapterFactory;
import com.quaviro.weex.adapter.BingoWXHttpAdapter;
import com.quaviro.weex.adapter.BingoWXImageAdapter;
import com.quaviro.weex.component.VideoComponent;
import com.quaviro.weex.component.coverflow.ImageCoverSlider;
import com.quaviro.weex.module.AppModule;
import com.quaviro.weex.module.CameraModule;
import com.quaviro.weex.module.FileModule;
import com.quaviro.weex.module.FileTransferModule;
import com.quaviro.weex.module.NavigatorExModule;
import com.quaviro.weex.module.SQLiteModule;
import com.quaviro.weex.module.ScannerModule;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.Arrays;

public class BingoWXEngine {
    private Application app;

    public BingoWXEngine(Application app) {
        this.app = app;
    }

    public void init(){
        WXSDKEngine.addCustomOptions("appName", "WXSample");
        WXSDKEngine.addCustomOptions("appGroup", "WXApp");
        WXSDKEngine.initialize(app,
                new InitConfig.Builder()
                        .setImgAdapter(new BingoWXImageAdapter())
                        .setHttpAdapter(new BingoWXHttpAdapter())
                        .setWebSocketAdapterFactory(new BingoDefaultWebSocketAdapterFactory())
                        .build()
        );
        // Extensions are registered right after SDK initialization. registerModule and
        // registerComponent let callers add more later in the same way.
        registerCoreExtension();
        OkHttpClient okHttpClient = OKHttpUtils.getHttpsOkHttpClient();
        // Limits the shared client to HTTP/1.1 only, so image downloads never negotiate HTTP/2.
        okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        Picasso picasso = new Picasso.Builder(app).downloader(new OkHttpDownloader(okHttpClient)).build();
        // Picasso.setSingletonInstance throws if a singleton already exists, including one created
        // by Picasso.with. So init must run once, before any Picasso.with call.
        Picasso.setSingletonInstance(picasso);
    }

    public void registerCoreExtension(){
        // One try block covers every registration, so a failure on one skips all the registrations
        // after it.
        try {
            WXSDKEngine.registerModule("CameraModule", CameraModule.class);
            WXSDKEngine.registerModule("ScannerModule", ScannerModule.class);
            WXSDKEngine.registerModule("SQLiteModule",SQLiteModule.class);
            WXSDKEngine.registerModule("FileModule",FileModule.class);
            WXSDKEngine.registerModule("FileTransferModule",FileTransferModule.class);
            WXSDKEngine.registerModule("NavigatorExModule", NavigatorExModule.class);
            WXSDKEngine.registerModule("AppModule",AppModule.class);
            // Components are registered under the tag names that Weex templates use, such as
            // video-ex.
            WXSDKEngine.registerComponent("video-ex", VideoComponent.class);
            WXSDKEngine.registerComponent("image-slider", ImageCoverSlider.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one extra module and prints the error instead of throwing it.
     */
    public void registerModule(String name, Class<? extends WXModule> moduleClass){
        try {
            WXSDKEngine.registerModule(name, moduleClass);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one extra component and prints the error instead of throwing it.
     */
    public void registerComponent(String name, Class<? extends WXComponent> clazz) {
        try {
            WXSDKEngine.registerComponent(name, clazz);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
