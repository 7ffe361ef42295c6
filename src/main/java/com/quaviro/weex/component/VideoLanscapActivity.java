/*
 * Full-screen activity that plays the same source in a BuiVideoPlayer from the position passed in
 * its intent. The player is forced to autoplay, and once prepared the activity seeks to that
 * position and enables the controls. Progress callbacks keep the latest position, which is
 * returned with RESULT_OK when the screen is left by back, the toolbar, the back image or the
 * player's fullscreen button. Taps on the video slide the toolbar in or out.
 */
package com.quaviro.weex.component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaviro.weex.R;

public class VideoLanscapActivity extends Activity implements View.OnClickListener,Animator.AnimatorListener,VideoViewListener{
    LinearLayout layoutToolbar;
    ImageView imgBack;
    BuiVideoPlayer videoView;
    private String url;
    /**
     * Position in ms: first the one passed in, then the latest non-zero progress, and finally the
     * value sent back.
     */
    private int seek;
    private boolean videoToolbarShow = true;
    private boolean animation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_lanscap);
        layoutToolbar = findViewById(R.id.layoutToolbar);
        layoutToolbar.setOnClickListener(this);
        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        videoView = findViewById(R.id.videoView);
        videoView.initEvents(this);
        Bundle extras = getIntent().getExtras();
        url = extras.getString("url");
        seek = extras.getInt("seek");
        videoView.autoPlay = true;
        videoView.start(url,true); //强制自动播放
    }

    @Override
    public void onPrepare() {
        videoView.seekTo(seek);
        videoView.videoPauseBtn.setEnabled(true);
        videoView.videoSeekBar.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume(true);
    }

    @Override
    protected void onDestroy() {
        videoView.release();
        super.onDestroy();
    }

    @Override
    public void onStatusChange(String status) {

    }

    @Override
    public void onProgress(int progress, int totalProgress) {
        // Zero is skipped, so the resets to 0 on load and on completion do not overwrite the saved
        // position.
        if(progress!=0){
            seek = progress;
        }
    }

    @Override
    public void onFullScreen(String videoPath,int seek) {
        //退出横屏页面，然后就是播放当前页面，更新进度，走的是onActivityResult;
        setResultFinish();
    }

    @Override
    public void onVideoViewClick() {
        // Hides the toolbar by sliding it up by its height and shows it by sliding down, the
        // opposite direction to the player's controller bar; onAnimationEnd clears the flag and
        // flips videoToolbarShow.
        float curY = layoutToolbar.getY();
        if(!animation && videoToolbarShow){
            animation = true;
            ObjectAnimator animator = ObjectAnimator.ofFloat(layoutToolbar,"y",curY,curY-layoutToolbar.getHeight());
            animator.setDuration(200);
            animator.start();
            animator.addListener(this);
        }else if(!animation){
            layoutToolbar.setVisibility(View.VISIBLE);
            animation = true;
            ObjectAnimator animator = ObjectAnimator.ofFloat(layoutToolbar,"y",curY,curY+layoutToolbar.getHeight());
            animator.setDuration(200);
            animator.start();
            animator.addListener(this);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.animation = false;
        videoToolbarShow = !videoToolbarShow;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
    private void setResultFinish(){
        // The latest position goes back under "seek", the key the calling component reads in
        // onActivityResult.
        Intent intent = new Intent();
        intent.putExtra("seek",seek);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.layoutToolbar || v.getId() == R.id.imgBack){
            setResultFinish();
        }
    }

    @Override
    public void onBackPressed() {
        setResultFinish();
    }
}
