package com.quaviro.sled.file.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.quaviro.sled.R;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.exception.FileDeletedException;
import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.file.HttpFileUnityUtil;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The file store of attachments: put a file, get it back by its store:// id and its preview URL. */
@RunWith(RobolectricTestRunner.class)
public class FileStorageClientTest {

    @Test
    public void putFileThenGetItBackByStoreUri() throws Exception {
        DiskSupport.login();
        Context context = RuntimeEnvironment.getApplication();
        // The 64 KiB payload comes from a Random seeded with 3, so every run uploads the same
        // bytes.
        byte[] content = new byte[64 * 1024];
        new Random(3).nextBytes(content);
        File file = new File(context.getCacheDir(), "report.pdf");
        Files.write(file.toPath(), content);

        PutFileResponseContext put = FileStorageClient.getInstance().putFile("report.pdf", file, "u2", 1, null);
        FileUnityUtil stored = FileUnityUtil.create(context, "store://" + put.getFullFileId(), "report.pdf", content.length);
        File back = new File(context.getCacheDir(), "back.pdf");
        // No listener is passed, so the assertion that follows depends on the file already being
        // written when downloadFile returns.
        stored.downloadFile(back.getAbsolutePath(), null);
        assertArrayEquals(content, Files.readAllBytes(back.toPath()));

        String previewUrl = FileStorageClient.getInstance().getPreviewUrl(put.getFileId());
        FileUnityUtil byUrl = FileUnityUtil.create(context, previewUrl, "report.pdf", content.length);
        // A preview URL yields the HTTP-backed implementation rather than the store one.
        assertTrue(byUrl instanceof HttpFileUnityUtil);
        File viaUrl = new File(context.getCacheDir(), "via-url.pdf");
        // Success and failure both count down, so a failed download ends the wait early and shows
        // up as a content mismatch in the final assertion rather than as a timeout.
        final CountDownLatch done = new CountDownLatch(1);
        byUrl.downloadFile(viaUrl.getAbsolutePath(), new ProgressListener() {
            @Override
            public void onProgress(long transferred, long total) {
            }

            @Override
            public void onSuccess() {
                done.countDown();
            }

            @Override
            public void onFail(Throwable ex) {
                done.countDown();
            }
        });
        // There are at most 100 rounds of idling plus a 50 ms wait, about five seconds, and the
        // loop stops as soon as the latch reaches zero.
        for (int i = 0; i < 100 && done.getCount() > 0; i++) {
            TestApp.idle();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        assertArrayEquals(content, Files.readAllBytes(viaUrl.toPath()));
    }

    /** A stored file's detail screen opens with its name in the head bar. */
    @Test
    public void storedFileOpensDetailScreen() throws Exception {
        DiskSupport.login();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "plan.txt");
        Files.write(file.toPath(), "the plan".getBytes("UTF-8"));
        String fileId = FileStorageClient.getInstance().putFile("plan.txt", file, null, null, null).getFullFileId();
        FileUnityUtil.create(context, "store://" + fileId, "plan.txt", file.length()).openDetail();
        // openDetail only sends an intent, and the test picks it up and starts the activity
        // itself.
        Activity detail = TestApp.start(TestApp.nextStartedActivity(10));
        TextView title = detail.findViewById(R.id.head_bar_title_view);
        assertEquals("plan.txt", title.getText().toString());
        // Idling first lets the screen finish layout, so the heights checked below are real.
        TestApp.idle();
        assertTrue(detail.findViewById(R.id.size_view).getHeight() > 0);
        assertTrue(detail.findViewById(R.id.container_layout).getHeight() > 0);
        TestApp.destroy(detail);
    }

    /** A stored file downloaded from its detail screen keeps its own extension after the generated part: name(…).pdf. */
    @Test
    public void fileSavedFromDetailKeepsItsExtension() throws Exception {
        DiskSupport.login();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "board-minutes.pdf");
        Files.write(file.toPath(), "minutes".getBytes("UTF-8"));
        String fileId = FileStorageClient.getInstance().putFile("board-minutes.pdf", file, null, null, null).getFullFileId();
        FileUnityUtil.create(context, "store://" + fileId, "board-minutes.pdf", file.length()).openDetail();
        Activity detail = TestApp.start(TestApp.nextStartedActivity(10));
        detail.findViewById(R.id.download_layout).performClick();
        // The user file directory is where a file saved from the detail screen ends up.
        final File dir = new File(com.quaviro.sled.util.DirectoryUtil.getUserFileDirectory());
        final String[] saved = new String[1];
        // The match is loose, so a name such as board-minutes(2)pdf is still found, and the
        // ").pdf" check below then fails with that name as its message.
        DiskSupport.await(() -> {
            for (String name : dir.list())
                if (name.startsWith("board-minutes(") && name.endsWith("pdf"))
                    saved[0] = name;
            return saved[0] != null;
        });
        assertTrue(saved[0], saved[0].endsWith(").pdf"));
        TestApp.destroy(detail);
    }

    /** A file the store no longer has is told apart (FileDeletedException); a stored file can go into the disk. */
    @Test
    public void deletedFileAndSaveIntoDisk() throws Exception {
        DiskSupport.login();
        try {
            // An id the store never had must raise FileDeletedException, and any other exception
            // propagates and fails the test.
            FileStorageClient.getInstance().getPreviewUrl("no-such-file");
            fail("a missing file has no preview");
        } catch (FileDeletedException expected) {
        }

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(file.toPath(), "minutes of the meeting".getBytes("UTF-8"));
        String fileId = FileStorageClient.getInstance().putFile("minutes.txt", file, null, null, null).getFileId();
        FileStorageClient.getInstance().shareToNewDisk(fileId, "/minutes.txt");
        // This lists the disk root. If no entry is named minutes.txt, saved stays null and the
        // size check fails with a NullPointerException.
        List<DiskModel> root = DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50);
        DiskModel saved = null;
        for (DiskModel m : root)
            if ("minutes.txt".equals(m.getName()))
                saved = m;
        assertEquals(file.length(), saved.getSize());
    }
}
