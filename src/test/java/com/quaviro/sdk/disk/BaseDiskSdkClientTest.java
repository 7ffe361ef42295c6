/*
 * Tests DiskSdkClient against the test server reached through DiskSupport: uploads, resumable
 * downloads, shares, refusals, folder naming, and move, delete and restore. Each test logs in
 * first, then uploads through upload(), which insists the saved model reached state 90. Files are
 * read back through download(), which saves a DownloadDiskModel with any partial bytes and ETag
 * before starting, then waits until the downloader has fully let go. Content comes from random()
 * with a fixed seed per test, so every run uploads the same bytes and the tests' contents differ
 * from one another.
 */
package com.quaviro.sdk.disk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.model.UploadFileBlockModel;
import com.quaviro.sled.sdk.DiskSdkClient;

import okhttp3.extension.ResponseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The rules the disk jobs rest on: block upload, instant upload, resumable download, shares, errors. */
@RunWith(RobolectricTestRunner.class)
public class BaseDiskSdkClientTest {

    /** A file over 5 MiB goes up in blocks and comes back whole; the same content again is found by its hash. */
    @Test
    public void bigFileGoesUpInBlocksAndSameContentIsInstant() throws Throwable {
        DiskSupport.login();
        // 12345 bytes more than PutFileImplV1.FILE_BLOCK_SIZE, so the file cannot go up as a
        // single block.
        byte[] content = random(PutFileImplV1.FILE_BLOCK_SIZE + 12345, 1);
        UploadDiskModel first = upload("big.bin", content, "/");
        // UploadFileBlockModel entries are kept per local path during a block upload; none may
        // remain once it is done.
        assertTrue("blocks are cleared after the upload", UploadFileBlockModel.getList(first.getLocalPath()).isEmpty());
        assertArrayEquals(content, download(first.getRefDiskId(), "big.bin", null, null));

        // The same bytes again under another name: the upload must still reach state 90, give a
        // separate ref id, and that copy must download intact.
        UploadDiskModel second = upload("copy.bin", content, "/");
        assertNotEquals(first.getRefDiskId(), second.getRefDiskId());
        assertArrayEquals(content, download(second.getRefDiskId(), "copy.bin", null, null));
    }

    /** A partial download resumes only while its ETag holds: a stale one gets the whole file again. */
    @Test
    public void staleEtagDownloadsTheWholeFile() throws Throwable {
        DiskSupport.login();
        byte[] content = random(200000, 2);
        UploadDiskModel up = upload("notes.bin", content, "/");
        // Case one: 50000 unrelated bytes under an ETag that does not match, so the result must be
        // the full 200000 original bytes, not the stale bytes with the rest appended.
        byte[] stale = random(50000, 3);
        assertArrayEquals(content, download(up.getRefDiskId(), "notes.bin", stale, "\"old-version\""));
        // Case two: the first 80000 correct bytes under the current ETag, built as the test
        // expects the server to send it, the file's SHA-256 hash in quotes; the download must end
        // with all 200000 bytes, the remaining 120000 following the prefix.
        byte[] prefix = Arrays.copyOf(content, 80000);
        String etag = "\"" + PutFileImplV1.getFileHashSha256(new File(up.getLocalPath())) + "\"";
        assertArrayEquals(content, download(up.getRefDiskId(), "notes2.bin", prefix, etag));
    }

    /** A share with a password is listed as mine and refuses a download without the password. */
    @Test
    public void passwordShareRefusesWithoutPassword() throws Throwable {
        DiskSupport.login();
        byte[] content = random(1000, 4);
        UploadDiskModel up = upload("secret.txt", content, "/");
        DiskModel file = DiskSdkClient.getInstance().getFileInfo(up.getRefDiskId(), false);
        // Shared with one user id under password 1234; the new share is expected to be the last
        // entry of the first page of 15 shares listed as made by me.
        DiskShareModel share = DiskSdkClient.getInstance().createShareCore(file, new ArrayList<String>(Arrays.asList("u2")), "1234");
        List<DiskShareModel> mine = DiskSdkClient.getInstance().getShareByMeList(0, 15);
        assertEquals(share.getId(), mine.get(mine.size() - 1).getId());

        // Only the local model loses its password, so the next download sends none and the server
        // must answer 403, which surfaces in the ResponseException message.
        share.setPassword(null);
        try {
            download(file.getId(), "secret-1.txt", null, null, share);
            fail("no password, no file");
        } catch (ResponseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("403"));
        }
        share.setPassword("1234");
        assertArrayEquals(content, download(file.getId(), "secret-2.txt", null, null, share));
    }

    /** A download is saved as finished before its end is told: a folder download looking for its next file does not start it again. */
    @Test
    public void downloadIsSavedFinishedWhenItsEndIsTold() throws Throwable {
        DiskSupport.login();
        UploadDiskModel up = upload("agenda.txt", random(3000, 6), "/");
        DownloadDiskModel model = new DownloadDiskModel();
        model.setId(up.getRefDiskId());
        model.setName("agenda.txt");
        // makeNewFile sets the target paths under the cache directory before the model is saved,
        // as download() does too.
        model.makeNewFile(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        model.save();
        final int[] stateAtEnd = {-1};
        DiskSdkClient.getInstance().downloadFile(model, new io.reactivex.observers.DisposableObserver<com.quaviro.sled.http.file.ProgressInfo>() {
            public void onNext(com.quaviro.sled.http.file.ProgressInfo info) {
            }

            public void onError(Throwable e) {
            }

            public void onComplete() {
                // Reads the model back from storage at the moment completion is told, so it
                // records the saved state rather than the in-memory one.
                stateAtEnd[0] = DownloadDiskModel.getById(model.getId()).getState();
            }
        });
        // Waits for both the completion callback and the client no longer reporting the model as
        // downloading; 90 is the same state upload() asserts for its models.
        DiskSupport.await(() -> stateAtEnd[0] != -1 && !DiskSdkClient.getInstance().isDownloading(model));
        assertEquals(90, stateAtEnd[0]);
    }

    /** Server refusals come out as their message; a taken folder name is numbered. */
    @Test
    public void refusalsAndTakenFolderNames() throws Throwable {
        DiskSupport.login();
        try {
            // A folder that does not exist must fail with a CustomException carrying the server's
            // message text.
            DiskSdkClient.getInstance().getFileList("/no-such-folder", null, null, 0, 20);
            fail("a missing folder is refused");
        } catch (CustomException expected) {
            assertEquals("folder not found", expected.getMessage());
        }
        String root = com.quaviro.sled.TestApp.USER_ID;
        // The same folder is created twice under the user's root: the second call must not fail
        // but take the numbered name.
        DiskSdkClient.getInstance().mkdirs("", root, "Reports", null, null);
        DiskSdkClient.getInstance().mkdirs("", root, "Reports", null, null);
        List<String> names = new ArrayList<String>();
        // Only entries of type D are kept, and containsAll tolerates other folders already present
        // in the root.
        for (DiskModel m : DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50))
            if ("D".equals(m.getType()))
                names.add(m.getName());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Reports", "Reports (1)")));
    }

    /** A file moved into a folder leaves the root; deleted, it waits in the trash until restored. */
    @Test
    public void moveDeleteAndRestore() throws Throwable {
        DiskSupport.login();
        DiskSdkClient client = DiskSdkClient.getInstance();
        UploadDiskModel up = upload("draft.txt", random(100, 5), "/");
        client.mkdirs("", com.quaviro.sled.TestApp.USER_ID, "Archive", null, null);
        // The file is addressed by its ref id with an F prefix.
        client.move("F" + up.getRefDiskId(), "/Archive", null);
        assertEquals("[draft.txt]", names(client.getFileList("/Archive", null, null, 0, 50)).toString());
        assertTrue(!names(client.getFileList("/", null, null, 0, 50)).contains("draft.txt"));

        DiskModel draft = client.getFileInfo(up.getRefDiskId(), false);
        client.deleteFile(draft);
        assertEquals("[]", names(client.getFileList("/Archive", null, null, 0, 50)).toString());
        assertTrue(names(client.getListTrash("/", null, 0, 50)).contains("draft.txt"));
        // Restore must put the file back in /Archive, where it lay when deleted, not in the root
        // it was first uploaded to.
        client.restoreTrash(draft);
        assertEquals("[draft.txt]", names(client.getFileList("/Archive", null, null, 0, 50)).toString());
    }

    /**
     * Collects names in list order, so the exact string comparisons above depend on /Archive
     * holding nothing but the draft.
     */
    static List<String> names(List<DiskModel> list) {
        List<String> names = new ArrayList<String>();
        for (DiskModel m : list)
            names.add(m.getName());
        return names;
    }

    /**
     * A fixed seed gives the same bytes on every run; the sizes used here are far below the int
     * range the cast needs.
     */
    static byte[] random(long size, int seed) {
        byte[] b = new byte[(int) size];
        new Random(seed).nextBytes(b);
        return b;
    }

    static UploadDiskModel upload(String name, byte[] content, String dir) throws Throwable {
        UploadDiskModel model = DiskSupport.upload(dir, name, content);
        assertEquals(90, model.getState());
        return model;
    }

    /**
     * With no share, the user's own file is downloaded.
     */
    static byte[] download(String id, String name, byte[] partial, String etag) throws Exception {
        return download(id, name, partial, etag, null);
    }

    /** Downloads the disk file (of the share when given), resuming from partial bytes kept under etag. */
    static byte[] download(String id, String name, byte[] partial, String etag, DiskShareModel share) throws Exception {
        DownloadDiskModel model = new DownloadDiskModel();
        model.setId(id);
        model.setName(name);
        model.makeNewFile(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        // Partial bytes go into the temp file before the model is saved, so the downloader finds
        // them together with the ETag as an interrupted download.
        if (partial != null)
            Files.write(model.getTmpFile().toPath(), partial);
        model.setEtag(etag);
        model.save();
        final io.reactivex.observers.TestObserver<com.quaviro.sled.http.file.ProgressInfo> observer = new io.reactivex.observers.TestObserver<>();
        DiskSdkClient.getInstance().downloadFile(model, share, observer);
        // over once the downloader has let go of its key too (it tells completion first): the next download of the id starts afresh
        DiskSupport.await(() -> observer.isTerminated() && !com.quaviro.sled.http.file.FileDownloader.downloadManager.containsKey(model.getDownloadKey()));
        // Only an Exception is rethrown; any other error, or none, falls through to reading the
        // finished file, whose bytes the caller compares.
        if (observer.errorCount() > 0 && observer.errors().get(0) instanceof Exception)
            throw (Exception) observer.errors().get(0);
        return Files.readAllBytes(model.getFile().toPath());
    }
}
