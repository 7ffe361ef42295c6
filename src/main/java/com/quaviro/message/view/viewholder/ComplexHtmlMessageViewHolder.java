/*
 * Shows a complex message whose content is an HTML string, rendered in a WebView that handles
 * every touch itself. A touch is reported as a click or a long press, both routed to the holder's
 * listeners. The WebView sits inside a SizeCacheLayout, which receives an id built from the
 * message's talk and message ids on each bind. When a page finishes loading, the list is asked to
 * scroll to the bottom after 500ms, but only if this holder's position is 0 and an adapter is
 * present. Tapping anywhere runs the action of the message's single content item.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.model.ComplexMessageContentItemModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.utils.ChatActionInvoker;

public class ComplexHtmlMessageViewHolder extends MessageSwitchOrientationBubbleViewHolder implements View.OnClickListener {
    protected AppWebView webView;
    protected ComplexMessageContentItemModel contentItemModel;
    protected SizeCacheLayout sizeCacheLayout;

    public ComplexHtmlMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The WebView is wrapped in the SizeCacheLayout, and the wrapper, not the WebView, becomes
        // the holder's content view.
        sizeCacheLayout = new SizeCacheLayout(context);
        webView = new AppWebView(context){
            @Override
            public void destroy() {
                super.destroy();
            }
        };
        webView.setBackgroundColor(0xfff8f8f8);
        webView.setHapticFeedbackEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is allowed for the message HTML, while zoom and scroll bars are turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setSupportZoom(false);
        sizeCacheLayout.addView(webView);
        setContentView(sizeCacheLayout);
        // These listeners are stored on AppWebView and fired from its own touch handling, not
        // through the standard View click mechanism.
        webView.setClickListener(this);
        webView.setLongClickListener(defaultLongClickListener);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                BaseApplication.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed check reads positionOnRecyclerView when it runs, 500ms after
                        // load, so it reflects the position the holder has at that moment.
                        if (positionOnRecyclerView == 0 && adapter != null) {
                            adapter.scrollToBottom();
                        }
                    }
                }, 500);
            }
        });
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        // The id joins the two ids with a colon; talk id 42 and message id 7 give "42:7".
        sizeCacheLayout.setCacheId(msgEntity.getTalkWithId() + ":" + msgEntity.getMsgId());
        contentItemModel = ComplexMessageContentItemModel.getFromMsg(msgEntity);
        // A null base URL with an explicit text/html type and UTF-8 encoding renders the item
        // content string directly, without fetching anything.
        webView.loadDataWithBaseURL(null, contentItemModel.getContent(), "text/html", "UTF-8", null);
    }
    @Override
    public void onClick(View v) {
        ChatActionInvoker.invoke(context, msgEntity.toAAModel(), contentItemModel.convertToMessageContentItemModel());
    }

    /**
     * A WebView that replaces normal touch dispatch with its own tap and long-press detection;
     * dispatchTouchEvent never calls super, so the page itself receives no touch events.
     */
    public static class AppWebView extends WebView {
        View.OnClickListener appHtmlClickListener;
        OnLongClickListener longClickListener;
        boolean hasShowLongDialog = false;
        float downX;
        float downY;

        public AppWebView(Context context) {
            super(context);
        }

        public void setClickListener(View.OnClickListener appHtmlClickListener) {
            this.appHtmlClickListener = appHtmlClickListener;
        }

        public void setLongClickListener(OnLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        /**
         * Last positive measured height seen during invalidate; it stays 0 until the view has been
         * measured at least once.
         */
        int contentHeightHistory;

        @Override
        public void invalidate() {
            super.invalidate();
            int measuredHeight = getMeasuredHeight();
            if (measuredHeight > 0) {
                this.contentHeightHistory = measuredHeight;
            }
        }

        public int getContentHeightHistory() {
            return contentHeightHistory;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // getAction is compared whole, not masked, so multi-touch pointer actions fall into
            // the default branch and cancel a pending long press.
            int action = ev.getAction();
            float x = ev.getX();
            float y = ev.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;

                    hasShowLongDialog = false;
                    // Message 0 fires the long press if it is not removed within 600ms.
                    handler.sendEmptyMessageDelayed(0, 600);
                    break;
                case MotionEvent.ACTION_UP:
                    // A long press that already fired sets hasShowLongDialog, which suppresses the
                    // click on release.
                    if (!hasShowLongDialog && appHtmlClickListener != null) {
                        appHtmlClickListener.onClick(AppWebView.this);
                    }
                // ACTION_UP falls through into this branch, so releasing always cancels a pending
                // long press; cancel and other actions cancel it too.
                default:
                    handler.removeMessages(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - downX);
                    float dy = Math.abs(y - downY);

                    double dxy = Math.sqrt(dx * dx + dy * dy);
                    // Movement is measured as straight-line distance from the down point; moving 6
                    // and 8 pixels gives exactly 10, which does not cancel, while anything farther
                    // does.
                    if (dxy > 10) {
                        handler.removeMessages(0);
                    }
                    break;
            }
            // Returning true for every event claims the whole gesture, so later events keep
            // arriving here.
            return true;
        }

        /**
         * Created without an explicit Looper, so it posts to the thread that constructs the view;
         * the flag check makes the long-click fire at most once per press.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!hasShowLongDialog) {
                    hasShowLongDialog = true;
                    if (longClickListener != null) {
                        longClickListener.onLongClick(AppWebView.this);
                    }
                }
            }
        };
    }
}
