/*
 * A status panel with two text views, a separate tip view for a title and a message view. setTips
 * puts title and message together in the message view and hides the tip view. setClickableTips
 * shows each in its own view and hides whichever is empty. Both keep the last title and message,
 * so onFinishInflate can reapply them once the child views are looked up. The status int is only
 * stored for callers and does not change what is shown.
 */
package com.quaviro.videocomponent.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.videocomponent.R;

public class StatusTipsView extends RelativeLayout {
    public StatusTipsView(Context context) {
        super(context);
    }

    public StatusTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTipsView = (TextView) findViewById(R.id.status_tips_view_tips);
        mMsgView  = (TextView) findViewById(R.id.lvb_player_status_msg);

        // Stored text is reapplied through setTips, so the combined single-view layout is used
        // even if the text came from setClickableTips.
        if (!TextUtils.isEmpty(mTitle) || !TextUtils.isEmpty(mMsg)) {
            setTips(mTitle, mMsg);
        }
    }

    public void setTips(String title, String msg) {
        Log.i(TAG, "#setTips title = " + title + " and msg = " + msg);
        mTitle = title;
        mMsg = msg;
        mTipsView.setVisibility(View.GONE);
        mMsgView.setVisibility(View.VISIBLE);
        // A null message still gets the trailing newline, e.g. title "Loading" becomes
        // "Loading\n".
        if (msg==null){
            mMsgView.setText(title+"\n");
        }else {
            mMsgView.setText(title+"\n"+msg);
        }
        Log.i(TAG, "#setTips title.visibility = " + mTipsView.getVisibility()
                + " and title.text = " + mTipsView.getText()
                + " and msg.visibility = " + mMsgView.getVisibility()
                + " and msg = " + mMsgView.getText());
    }
    public void setClickableTips(String title, String msg){
        mTipsView.setVisibility(View.VISIBLE);
        Log.i(TAG, "#setTips title = " + title + " and msg = " + msg);

        mTitle = title;
        mMsg = msg;
        mTipsView.setText(title);
        // An empty or null title hides the tip view, overriding the VISIBLE set at the top of the
        // method.
        mTipsView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mTipsView.setBackgroundDrawable(null);
        mMsgView.setText(msg);
        mMsgView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        Log.i(TAG, "#setTips title.visibility = " + mTipsView.getVisibility()
                + " and title.text = " + mTipsView.getText()
                + " and msg.visibility = " + mMsgView.getVisibility()
                + " and msg = " + mMsgView.getText());

        mTipsView.setBackgroundResource(R.drawable.status_tips_view_title_bg_shape);
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    private static final String TAG = "StatusTipsView";

    TextView mTipsView;
    TextView mMsgView;

    private int mStatus;
    private String mTitle;
    private String mMsg;
}
