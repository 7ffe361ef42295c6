/*
 * Swaps a page's full-screen view in and out of the activity's layout and tracks whether one is
 * showing. onShowCustomView stores the page's view and callback, hides the normal content and
 * fills the video container. onHideCustomView undoes those steps and releases both. The listener,
 * if set, hears true after entering and false after leaving. onBackPressed lets the activity send
 * the back key into leaving full screen first.
 */
package com.quaviro.sled.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video: the video view is put into videoLayout and the normal content
 * (nonVideoLayout) hidden, and back again when the page leaves full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    /**
     * Told true after a video goes full screen and false after it leaves.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    protected View activityNonVideoView;
    protected ViewGroup activityVideoView;
    /**
     * The page's full-screen view while it is shown, null otherwise; kept so exactly this view can
     * be removed later.
     */
    protected View videoView;
    /**
     * Called on hide so the page learns that full screen has ended.
     */
    protected CustomViewCallback videoViewCallback;
    protected boolean isVideoFullscreen;
    protected ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (activityVideoView == null) {
            // Without a container the request is declined at once, so the page does not stay full
            // screen with nothing shown; isVideoFullscreen stays false.
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        isVideoFullscreen = true;
        if (activityNonVideoView != null)
            activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // Guards against hiding when nothing is shown, for example a call from onBackPressed
        // followed by one from the page.
        if (!isVideoFullscreen)
            return;
        isVideoFullscreen = false;
        if (activityVideoView != null) {
            activityVideoView.setVisibility(View.INVISIBLE);
            // The container is hidden before the view is taken out of it.
            activityVideoView.removeView(videoView);
        }
        if (activityNonVideoView != null)
            activityNonVideoView.setVisibility(View.VISIBLE);
        if (videoViewCallback != null)
            videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(false);
    }

    /** Leaves full screen if a video is shown; true when it did. */
    public boolean onBackPressed() {
        // true tells the caller that the back press was used up here.
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
