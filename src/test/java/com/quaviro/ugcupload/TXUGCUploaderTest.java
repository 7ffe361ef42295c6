/*
 * Runs TXUGCUploader.uploadSync end to end against the test server as a logged-in user, then reads
 * the server's stored video record to check its owner and bytes. The same test covers a missing
 * file and a replaced signature supplier. The static supplier is restored in finally because every
 * uploader reads it. The second test cancels from the progress stream while uploadSync blocks on
 * another thread, and checks only that the caller comes back with a non-OK code.
 */
package com.quaviro.ugcupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quaviro.sled.TestApp;
import com.quaviro.ugcupload.videoupload.TXUGCPublishTypeDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import standin.server.StandInServer;

/** A short video uploaded to the video cloud stand-in, under the signature the app fetches after login. */
@RunWith(RobolectricTestRunner.class)
public class TXUGCUploaderTest {

    @Test
    public void videoIsUploadedUnderTheTenantSignature() throws Throwable {
        TestApp.login();
        StandInServer server = TestApp.server();
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // 300 KiB, each byte set to i*31 truncated to a byte, so a reordered or partial upload
        // fails the array comparison; for example, i=9 gives 279, which is stored as 23.
        byte[] bytes = new byte[300 * 1024];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 31);
        FileOutputStream out = new FileOutputStream(video);
        out.write(bytes);
        out.close();

        TXUGCPublishTypeDef.TXPublishResult result = new TXUGCUploader(video.getAbsolutePath()).uploadSync(null);
        assertEquals(TXUGCPublishTypeDef.PUBLISH_RESULT_OK, result.retCode);
        // Records are keyed by video id; slot 0 holds the uploader's user id and slot 3 the bytes
        // received, as the asserts below read them.
        Map<String, Object[]> videos = server.state("vod.videos", null);
        Object[] stored = videos.get(result.videoId);
        assertEquals(TestApp.USER_ID, stored[0]);
        assertArrayEquals(bytes, (byte[]) stored[3]);
        // Ties the returned id to the file name in the published URL.
        assertTrue(result.videoURL.endsWith(result.videoId + ".mp4"));
        // dropped right after the completion that woke the caller
        for (int i = 0; i < 100 && !TXUGCUploader.uploadManager.isEmpty(); i++)
            Thread.sleep(20);
        // Polls up to 100 times at 20 ms, about two seconds, because removal from the static
        // uploadManager can lag behind the result uploadSync has already returned.
        assertTrue(TXUGCUploader.uploadManager.isEmpty());

        // a file that is not there fails with the uploader's own code
        TXUGCPublishTypeDef.TXPublishResult missing = new TXUGCUploader(video.getAbsolutePath() + ".gone").uploadSync(null);
        assertEquals(999, missing.retCode);

        // a signature the cloud did not issue is refused
        TXUGCUploader.IUploaderSignature app = TXUGCUploader.uploaderSignature;
        // The lambda replaces the supplier for every uploader created until the finally block puts
        // the saved one back.
        TXUGCUploader.uploaderSignature = () -> "forged";
        try {
            TXUGCPublishTypeDef.TXPublishResult forged = new TXUGCUploader(video.getAbsolutePath()).uploadSync(null);
            // Expected to fail with 1001 rather than the missing file's 999, so the two failures
            // stay distinct.
            assertEquals(1001, forged.retCode);
        } finally {
            TXUGCUploader.uploaderSignature = app;
        }
    }

    @Test
    public void aCancelledUploadWakesTheWaitingCaller() throws Throwable {
        TestApp.login();
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.mp4");
        FileOutputStream out = new FileOutputStream(video);
        // 1 MiB, so bytes remain to be sent after the first progress event that triggers the
        // cancel.
        out.write(new byte[1024 * 1024]);
        out.close();

        // cancelled (as a sent video's cancel does) once the first bytes are on their way
        final TXUGCUploader uploader = new TXUGCUploader(video.getAbsolutePath());
        // take(1) reacts only to the first progress emission. The empty error handler keeps a
        // failing subject from throwing on the emitting thread, which RxJava does when no onError
        // is given.
        uploader.getUploadSubject().take(1).subscribe(p -> uploader.cancel(), e -> { });
        // A one-element array lets the lambda on the sender thread hand back its result, since a
        // captured local must be effectively final.
        final TXUGCPublishTypeDef.TXPublishResult[] result = new TXUGCPublishTypeDef.TXPublishResult[1];
        Thread sender = new Thread(() -> {
            try {
                // uploadSync blocks, so it runs on its own thread and the test can bound the wait.
                result[0] = uploader.uploadSync(null);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        });
        sender.start();
        // Waits at most 20 s. If uploadSync never wakes, the thread stays alive and the next
        // assert fails instead of hanging the run.
        sender.join(20000);
        assertFalse("uploadSync still waits after the cancel", sender.isAlive());
        // Any non-OK code passes; the exact code for a cancel is not pinned.
        assertNotEquals(TXUGCPublishTypeDef.PUBLISH_RESULT_OK, result[0].retCode);
    }
}
