/*
 * Weex component that hosts a BuiVideoPlayer, maps its props and activity lifecycle onto the
 * player, and turns the player's callbacks into Weex events. Status strings are fired as events of
 * the same name, and progress as a "progress" event carrying total and progress. A fullscreen
 * request opens VideoLanscapActivity for a result, and the position it returns is applied back to
 * the inline player.
 */
package com.quaviro.weex.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.Map;

public class VideoComponent extends WXComponent<BuiVideoPlayer> implements VideoViewListener{
    BuiVideoPlayer videoView;
    String url;
    boolean autoPlay;
    int seek;
    String playstatus;

    String TAG = VideoComponent.class.getName();

    public VideoComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId,
                          boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    @Override
    protected BuiVideoPlayer initComponentHostView(@NonNull Context context) {
        // The player is registered with this component as its listener; the prop setters use this
        // field, so they depend on the host view being created first.
        videoView = new BuiVideoPlayer(context);
        videoView.initEvents(this);
        return videoView;
    }

    /**
     * Starts loading with whatever autoPlay value has been set so far.
     */
    @WXComponentProp(name = "src")
    public void setSrc(String value) {
        url = value;
        videoView.start(value,autoPlay);
    }

    @WXComponentProp(name = "autoplay")
    public void setAutoPlay(boolean value) {
        autoPlay = value;
        videoView.start(url,autoPlay);
    }

    @WXComponentProp(name = "playstatus")
    public void setStatus(String value){
        playstatus = value;
        if(playstatus.equals("pause")){
            videoView.pause();
        }else if(playstatus.equals("play")){
            videoView.play();
        }
    }
    @WXComponentProp(name = "seek")
    public void setSeek(int position){
        videoView.seekTo(position);
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        videoView.pause();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Passing true makes the next onPrepared keep the position and play state.
        videoView.resume(true);
    }

    @Override
    public void destroy() {
        if (videoView != null)
            videoView.release();
        super.destroy();
    }

    @Override
    public void onStatusChange(String status) {
        WXLogUtils.d(TAG,status);
        fireEvent(status);
    }

    @Override
    public void onProgress(int progress, int totalProgress) {
        WXLogUtils.d(TAG,progress+" "+totalProgress);
        Map<String,Object> params = new HashMap<>();
        params.put("total", totalProgress);
        params.put("progress", progress);
        fireEvent("progress", params);
    }

    @Override
    public void onFullScreen(String path,int seek) {
        WXLogUtils.d(TAG,seek+" "+path);
        videoView.pause();
        Intent intent = new Intent(getContext(),VideoLanscapActivity.class);
        intent.putExtra("url",path);
        intent.putExtra("seek",seek);
        intent.putExtra("autoplay",videoView.autoPlay);
        ((Activity) getInstance().getContext()).startActivityForResult(intent,0x1111);
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onVideoViewClick() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the landscape screen changes the position. The seek runs one second
        // after the result arrives, through the view's message queue.
        if(requestCode==0x1111 && resultCode==Activity.RESULT_OK){
            final int seek = data.getIntExtra("seek",0);
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.seekTo(seek);
                }
            },1000);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
