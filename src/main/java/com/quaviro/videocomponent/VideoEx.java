/*
 * Bridges a Weex component to a native video view: `initComponentHostView` creates a
 * `WxVideoViewContainer` and registers this object as its playback listener. Weex properties and
 * JS methods then forward their values and commands to that container. The container's playback
 * callbacks come back here, and each is turned into a Weex event of the same name, while an
 * `isPlaying` flag is kept. Every setter and command dereferences `container`, so they rely on the
 * host view having been created first.
 */
package com.quaviro.videocomponent;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.quaviro.videocomponent.view.WxVideoViewContainer;
import com.quaviro.videocomponent.widght.AWxVideoView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class VideoEx extends WXComponent<WxVideoViewContainer> implements AWxVideoView.PlayEventListener {
    private static final String TAG = VideoEx.class.getSimpleName();
    /*当前是否播放*/
    private boolean isPlaying;
    /*当前class holder*/
    private WxVideoViewContainer container;
    /*拉去播放的url*/
    private String src;
    /*播放页面背景*/
    private String placeholder;
    /*播放的类型*/
    private String type;
    /*视频直播的key*/
    private String LvbKey;


    public VideoEx(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected WxVideoViewContainer initComponentHostView(@NonNull Context context) {
        Log.d(TAG, "#initComponentHostView");
        // Held in a field because every property setter and JS method goes through it; it stays
        // null until this method runs.
        container = new WxVideoViewContainer(context);
        // Without this registration none of the `on*` callbacks below would be called, so no
        // playback events would reach JavaScript.
        container.setPlayEventListener(this);
        return container;
    }


    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        this.src = src;
        // Only hands the URL to the container; unlike `changeSrc`, it does not restart playback.
        container.setSrc(this.src);
        Log.d(TAG, "#setSrc src=" + this.src);
    }


    @WXComponentProp(name = "placeholder")
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        container.setPlaceholder(this.placeholder);
        Log.d(TAG, "#setPlaceholder placeholder=" + this.placeholder);
    }

    @WXComponentProp(name = "type")
    public void setType(String type) {
        this.type = type;
        container.setType(type);
    }


    /**
     * @param lvbKey 视频直播的key
     */
    @WXComponentProp(name = "key")
    public void setLvbKey(String lvbKey) {
        this.LvbKey = lvbKey;
        container.setLvbKey(this.LvbKey);
    }

    /**
     * @param url 拉起直播的url
     */
    @JSMethod()
    public void changeSrc(String url) {
        // Updates both the field and the container, then calls `reStart`, so the new URL takes
        // effect at once rather than on the next start.
        src = url;
        container.setSrc(src);
        container.reStart();
    }

    /**
     * @param type 直播拉流 或推流
     */
    @JSMethod()
    public void changeType(String type) {
        // Goes through the property setter so the stored `type` and the container's type stay in
        // step.
        setType(type);
    }

    /**
     * @param type 切换前后置摄像头
     */
    @JSMethod()
    public void switchCamera(String type) {
        container.switchCamera(type);
    }

    /**
     * @param isUse 打开硬件加速
     */
    @JSMethod()
    public void openHardwareAcceleration(boolean isUse) {
        container.openHardwareAcceleration(isUse);
    }

    /**
     * @param value 曝光补偿
     */
    @JSMethod()
    public void setExposureCompensation(float value) {
        container.setExposureCompensation(value);
    }

    /**
     * @param isOpen 是否开启闪光灯
     */
    @JSMethod()
    public void openLight(boolean isOpen) {
        container.openLight(isOpen);
    }

    @JSMethod()
    public void play() {
        container.start();
    }

    @JSMethod()
    public void pause() {
        Log.i(TAG, "#pause");
        container.pause();
    }

    @JSMethod()
    public void recycle() {

    }

    @JSMethod()
    public void seekTo(int seek, boolean isPlay) {
        Log.i(TAG, "#seekTo");
        container.seekTo(seek, isPlay);
    }


    @JSMethod()
    public void getStatus() {
        Log.i(TAG, "#getStatus");
    }

    @JSMethod()
    public void getDuration() {
        Log.i(TAG, "#getDuration");
    }

    @JSMethod()
    public void getCurrentTime() {
        Log.i(TAG, "#getCurrentTime");
    }


    @Override
    public void onPreparing() {
        fireEvent("onPreparing");
        isPlaying = false;
    }

    @Override
    public void onPrepared() {
        fireEvent("onPrepared");
        isPlaying = false;
    }

    @Override
    public void onStart() {
        // Suppresses duplicate start events: `onStart`, `onStart` fires "onStart" once, while
        // `onStart`, `onPause`, `onStart` fires it twice. This works because every callback except
        // `onNetworkChange` resets the flag to false.
        if (!isPlaying) {
            Log.e("XXX", "onStart");
            fireEvent("onStart");
            isPlaying = true;
        }

    }

    @Override
    public void onPause() {
        fireEvent("onPause");
        isPlaying = false;
    }

    @Override
    public void onFinish() {
        fireEvent("onFinish");
        isPlaying = false;
    }

    @Override
    public void onFail() {
        fireEvent("onFail");
        isPlaying = false;
    }

    @Override
    public void onNetworkChange() {
        // Leaves `isPlaying` unchanged, so a network change alone does not let a later `onStart`
        // fire another start event.
        fireEvent("onNetworkChange");
    }
}
