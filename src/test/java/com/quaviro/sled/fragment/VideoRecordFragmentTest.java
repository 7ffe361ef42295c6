package com.quaviro.sled.fragment;

import static com.quaviro.contact.selector.ContactSelectorFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.VideoRecordStartActivity;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * A short video recorded with the built-in "VideoCapture" action: held on the record button (the camera and recorder
 * are the device's), too short a press dropped, the clip handed on uncompressed (no native ffmpeg) and sent to a chat.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordFragmentTest {

    static void touch(VideoRecordFragment f, int action) {
        long now = SystemClock.uptimeMillis();
        f.startView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, 1000, 0));
        TestApp.idle();
    }

    /** Presses, holds past the 200 ms that start a recording, and moves a little, as a finger does. */
    static void hold(VideoRecordFragment f) throws Exception {
        touch(f, MotionEvent.ACTION_DOWN);
        Thread.sleep(250);
        touch(f, MotionEvent.ACTION_MOVE);
    }

    @Test
    public void heldRecordingIsSentToAPickedChat() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=VideoCapture", (Map<String, String>) null, null, null);
            FragmentActivity screen = (FragmentActivity) TestApp.start(TestApp.waitFor(VideoRecordStartActivity.class, 5));
            VideoRecordFragment f = (VideoRecordFragment) screen.getSupportFragmentManager().getFragments().get(0);
            // the preview surface appears: the camera opens on it
            for (SurfaceHolder.Callback callback : shadowOf(f.surfaceView).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(f.surfaceHolder);
            assertNotNull(f.camera);

            // a tap records nothing; a press released before the minimum is dropped
            touch(f, MotionEvent.ACTION_DOWN);
            touch(f, MotionEvent.ACTION_UP);
            assertFalse(f.isStarted);
            hold(f);
            assertTrue(f.isStarted);
            touch(f, MotionEvent.ACTION_UP);
            assertFalse(f.isStarted);
            assertEquals(screen.getString(R.string.recording_time_too_short), ShadowToast.getTextOfLatestToast());

            // held long enough: the device's recorder writes the clip, which is kept and offered to a chat
            hold(f);
            assertEquals(VideoRecordFragment.TMP_FILE.getAbsolutePath(), shadowOf(f.mediaRecorder).getOutputPath());
            FileOutputStream out = new FileOutputStream(VideoRecordFragment.TMP_FILE);
            out.write(new byte[4096]);
            out.close();
            Thread.sleep(VideoRecordFragment.MIN_DURATION + 100);
            touch(f, MotionEvent.ACTION_UP);
            Activity selector = TestApp.start(TestApp.nextStartedActivity(10));
            assertTrue(screen.isFinishing());
            assertFalse(VideoRecordFragment.TMP_FILE.exists());
            File[] kept = screen.getExternalFilesDir("video").listFiles();
            assertEquals(1, kept.length);
            assertEquals(4096, kept[0].length());
            // the device can read a frame of it for the cover
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(kept[0].getAbsolutePath()), 0,
                    Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));

            tap(selector, "Select from contacts");
            tap(selector, "组织架构");
            tap(selector, "Quaviro Test Works");
            tap(selector, "Development");
            tap(selector, "Bob Li");
            android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            LinkSupport.find(confirm.getWindow().getDecorView(), android.widget.Button.class, screen.getString(R.string.ok)).performClick();
            JSONObject video = bob.nextMessage();
            assertEquals(5, video.getInt("msg_type"));
            JSONObject content = new JSONObject(video.getString("content"));
            assertEquals("mp4", content.getString("extension"));
            // the clip and its cover went up to the file storage
            assertFalse(content.optString("download_url").isEmpty());
            assertFalse(content.optString("thumbnail").isEmpty());
            assertEquals(4096, content.getLong("size"));
        } finally {
            LinkSupport.stop();
        }
    }
}
