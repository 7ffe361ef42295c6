/*
 * Hosts the video recorder fragment in a full-screen container and turns its finished recording
 * into the activity result. onCreate installs the fragment with a listener whose onCompressed
 * hands the recorded file to onVideoRecorded. That method copies the file with keepRecording, sets
 * RESULT_OK with "path" or RESULT_CANCELED, and finishes. Subclasses such as
 * VideoRecordStartActivity override onVideoRecorded to use the kept copy another way.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.fragment.VideoRecordFragment;
import com.quaviro.sled.view.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Records a short video for a chat (VideoRecordFragment) and returns it: RESULT_OK with the
 * "path" extra of a file of its own (the recorder reuses one temporary file).
 */
public class VideoSelectorActivity extends CMBaseActivity {
    /**
     * The fragment is placed by this id, so the container view must carry it before the
     * transaction below runs.
     */
    protected static final int CONTAINER_ID = 0x7f7f0002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        VideoRecordFragment fragment = new VideoRecordFragment();
        // onCompressBefore answers false and onCompressed answers true once the file has been
        // passed on; the dialog is dismissed first so it is gone before onVideoRecorded finishes
        // the activity.
        fragment.setListener(new VideoRecordFragment.VideoRecordListener() {
            @Override
            public boolean onCompressBefore() {
                return false;
            }

            @Override
            public boolean onCompressed(File tmpThumbFile, ProgressDialog dialog) {
                dialog.dismiss();
                onVideoRecorded(tmpThumbFile);
                return true;
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(CONTAINER_ID, fragment);
        // Allowing state loss lets the commit go through even if the activity's state was already
        // saved, instead of throwing.
        ft.commitAllowingStateLoss();
    }

    /** Copies the recording out of the recorder's temporary file; null when that fails. */
    protected static File keepRecording(Activity activity, File recorded) {
        // A null or vanished recording yields null, which onVideoRecorded turns into
        // RESULT_CANCELED.
        if (recorded == null || !recorded.exists()) return null;
        // App-specific external storage is preferred; when it is unavailable, a "video" folder in
        // internal storage is used instead.
        File dir = activity.getExternalFilesDir("video");
        if (dir == null) dir = new File(activity.getFilesDir(), "video");
        if (!dir.exists()) dir.mkdirs();
        // A random UUID name gives each recording its own file, so a later recording into the same
        // temporary file cannot overwrite an earlier result.
        File target = new File(dir, UUID.randomUUID().toString() + ".mp4");
        try {
            InputStream in = new FileInputStream(recorded);
            OutputStream out = null;
            try {
                out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            } finally {
                in.close();
                if (out != null) out.close();
            }
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O failure is logged and reported as null rather than thrown to the caller.
            return null;
        }
    }

    protected void onVideoRecorded(File recorded) {
        File kept = keepRecording(this, recorded);
        if (kept == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("path", kept.getAbsolutePath());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
