package com.quaviro.sled.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Plays a video full screen (extra "path": a local file, or "url": a stream) and provides the
 * video thumbnails used by chat, microblog and light apps: a JPEG of the first frame kept next to
 * the video ("<video>.thumb.jpg").
 */
public class VideoPlayActivity extends Activity {
    protected static final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected VideoView videoView;

    /** Where the thumbnail of that video is (or will be) kept. */
    public static File getThumbFile2(String videoPath) {
        return new File(videoPath + ".thumb.jpg");
    }

    /**
     * Makes the thumbnail of the video and returns its path; an existing one is reused unless
     * overwrite is set.
     */
    public static String generateThumb(String videoPath, boolean overwrite) throws Exception {
        File thumb = getThumbFile2(videoPath);
        if (!overwrite && thumb.exists() && thumb.length() > 0) return thumb.getAbsolutePath();
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            frame = retriever.getFrameAtTime(0);
        } finally {
            try {
                retriever.release();
            } catch (Throwable e) {
                // already released
            }
        }
        if (frame == null) throw new Exception("no frame in video " + videoPath);
        FileOutputStream out = new FileOutputStream(thumb);
        try {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
        return thumb.getAbsolutePath();
    }

    /**
     * Shows the video's thumbnail in the view, making it in the background when needed. A view
     * recycled for another video in the meantime is left alone.
     */
    public static void setVideoThumb2(final String videoPath, final ImageView thumbView) {
        if (thumbView == null || TextUtils.isEmpty(videoPath)) return;
        thumbView.setTag(videoPath);
        final File thumb = getThumbFile2(videoPath);
        if (thumb.exists() && thumb.length() > 0) {
            thumbView.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
            return;
        }
        new Thread("VideoThumb") {
            @Override
            public void run() {
                try {
                    final String path = generateThumb(videoPath, false);
                    final Bitmap bitmap = BitmapFactory.decodeFile(path);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoPath.equals(thumbView.getTag())) thumbView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.addView(videoView, lp);
        setContentView(root);

        String path = getIntent().getStringExtra("path");
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(path)) {
            videoView.setVideoPath(path);
        } else if (!TextUtils.isEmpty(url)) {
            videoView.setVideoURI(Uri.parse(url));
        } else {
            finish();
            return;
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) videoView.pause();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) videoView.stopPlayback();
        super.onDestroy();
    }
}
