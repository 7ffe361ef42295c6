/*
 * Shows a splash image and then opens MainActivity. The image is read synchronously from the file
 * at LauncherSync.launcherImagePath with memory and disk caching off. Any earlier cached copy is
 * removed first, so a replaced file is shown fresh. If loading returns null or throws, the bundled
 * launcher drawable is used. One second after setup, MainActivity is started, and this activity
 * finishes 5 seconds after that.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.util.LauncherSync;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.extension.BGImageLoader;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void startNewActivity(Class<?> newActivity) {
        Intent intent = new Intent(this, newActivity);
        startActivity(intent);

        // The splash is finished 5 seconds after the new activity starts, not at once, so it is
        // gone about 6 seconds after onCreate.
        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 5000);
    }

    private void init() {
        setContentView(R.layout.activity_launcher_layout);

        ImageView welcome = (ImageView)findViewById(R.id.welcome);
        try {
            // Removing the cached entry for the file URI makes a changed image at the same path
            // load anew instead of being served from the cache.
            BGImageLoader.getInstance().remove(ImageDownloader.Scheme.FILE.wrap(LauncherSync.launcherImagePath));
            DisplayImageOptions.Builder noCacheDisplayImageOptionsBuilder = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).cacheOnDisk(false);
            Bitmap bm = BGImageLoader.getInstance()
                    .loadImageSync(ImageDownloader.Scheme.FILE.wrap(LauncherSync.launcherImagePath),
                            noCacheDisplayImageOptionsBuilder.build());
            if (bm != null) {
                welcome.setImageBitmap(bm);
            } else {
                // A missing or unreadable file gives a null bitmap, so the bundled background is
                // shown instead.
                welcome.setImageResource(R.drawable._launcher_bg);
            }
        }catch (Throwable e){
            e.printStackTrace();
            welcome.setImageResource(R.drawable._launcher_bg);
        }

        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a 1-second delay on the UI handler, the main screen is opened.
                startNewActivity(MainActivity.class);
            }
        }, 1000);
    }
}
