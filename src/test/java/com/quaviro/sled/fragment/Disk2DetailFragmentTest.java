/*
 * Robolectric tests drive the disk detail screen through its download button and check both the
 * saved download records and the bytes written locally. Each test logs in, puts files or folders
 * on the disk, and opens the detail screen with an intent from the disk API. It then clicks the
 * download layout and waits on the record's state and on the screen's download text together,
 * because the record can be saved before the screen has taken the end. Folder tests read a root
 * task from getRootTask and its file tasks from getTaskListByParentId. They wait on each file
 * until DiskSdkClient no longer reports it downloading, so no download finishes inside a later
 * test. One test builds a folder task tree by hand and registers a downloader that has no HTTP
 * builders, to check the sum a folder row shows.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.view.Disk2DownloadDirItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** The detail screen of a disk file: download it back, then find it in the transfer list. */
@RunWith(RobolectricTestRunner.class)
public class Disk2DetailFragmentTest {

    /**
     * Downloads one file, checks its bytes and the options it leaves open, then follows the save
     * dialog into the download list.
     */
    @Test
    public void downloadedFileIsInTheTransferList() throws Throwable {
        DiskSupport.login();
        // 300 * 1024 = 307200 bytes from a fixed seed, so each run uploads the same content and
        // the byte compare below covers all of it.
        byte[] content = new byte[300 * 1024];
        new Random(7).nextBytes(content);
        // The disk id from the upload is also the key of the download record read back with
        // DownloadDiskModel.getById.
        String id = DiskSupport.upload("/", "photo.bin", content).getRefDiskId();

        DiskModel model = DiskSdkClient.getInstance().getFileInfo(id, false);
        // The cast to String picks the overload with a String third argument; the share tests pass
        // a DiskShareModel there instead.
        Intent intent = ModuleApiManager.getDisk2Api().makeDetailIntent(RuntimeEnvironment.getApplication(), model, (String) null);
        // Set because the save option is clicked further down in this test.
        intent.putExtra("isShowSaveBtn", true);
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(intent);
        detail.findViewById(R.id.download_layout).performClick();
        // A one-element array lets the await lambda store the record it found, so it can be read
        // after the wait.
        final DownloadDiskModel[] download = new DownloadDiskModel[1];
        final android.widget.TextView downloadText = detail.findViewById(R.id.download_text_view);
        // until the screen has taken the download's end (it tells it after the state is saved)
        DiskSupport.await(() -> (download[0] = DownloadDiskModel.getById(id)) != null && download[0].getState() == 90
                && detail.getString(R.string.click_open).contentEquals(downloadText.getText()));
        // Compares every one of the 307200 bytes of the downloaded file with what was uploaded.
        assertArrayEquals(content, Files.readAllBytes(download[0].getFile().toPath()));
        // the download's record carries the file's permissions: Open stays, and Delete when the detail opens again
        assertEquals(View.VISIBLE, detail.findViewById(R.id.open_option_view).getVisibility());
        // A second screen is started from the same intent; the first one is kept as detail for the
        // steps below.
        assertEquals(View.VISIBLE, TestApp.start(intent).findViewById(R.id.delete_option_view).getVisibility());

        // save to local again: the file is in the list already, and the dialog leads there
        detail.findViewById(R.id.savefile_option_view).performClick();
        ImageBrowserFragmentTest.click(ShadowDialog.getLatestDialog(), detail.getString(R.string.save_to_local));
        ImageBrowserFragmentTest.click(ShadowDialog.getLatestDialog(), detail.getString(R.string.see_list));
        // The dialog's choice started an activity from the detail screen; its intent is taken from
        // the shadow and started here.
        NormalFragmentActivity list = (NormalFragmentActivity) TestApp.start(shadowOf(detail).getNextStartedActivity());
        Disk2DownloadFileListFragment transport = (Disk2DownloadFileListFragment) list.getFragment();
        // Waits for exactly one row, because this test downloaded a single file.
        DiskSupport.await(() -> transport.listView.getDataList().size() == 1);
        assertEquals("photo.bin", ((DownloadDiskModel) transport.listView.getDataList().get(0)).getName());
        // The row is built straight from the adapter with no view to reuse, so its hint text is
        // bound fresh from the record.
        android.view.View row = transport.listView.getAdapter().getListAdapter().getView(0, null, transport.listView.getListView());
        assertEquals(detail.getString(R.string.have_download), ((android.widget.TextView) row.findViewById(R.id.hint_view)).getText().toString());
    }

    /** A folder's download makes a task for each of its files under the folder, and downloads them. */
    @Test
    public void folderDownloadsItsFiles() throws Throwable {
        // Makes a folder holding two files of 1 and 2 bytes, downloads the folder, and checks each
        // file's length.
        DiskSupport.login();
        // The folder is made at the root, with the user id as its parent id.
        DiskSdkClient.getInstance().mkdirs("", TestApp.USER_ID, "Album", null, null);
        DiskSupport.upload("/Album", "one.txt", new byte[]{1});
        DiskSupport.upload("/Album", "two.txt", new byte[]{2, 2});
        // find throws an AssertionError naming the folder when the listing lacks it.
        DiskModel folder = Disk2SharedFileMainFragmentTest.find(DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50), "Album");
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(
                ModuleApiManager.getDisk2Api().makeDetailIntent(RuntimeEnvironment.getApplication(), folder, (String) null));
        detail.findViewById(R.id.download_layout).performClick();
        // until the screen has taken the folder's end: it offers the download again instead of its pause
        TextView downloadText = detail.findViewById(R.id.download_text_view);
        DiskSupport.await(() -> DownloadDiskTaskModel.getRootTask(folder.getId()) != null
                && DownloadDiskTaskModel.getRootTask(folder.getId()).getState() == 90
                && detail.getString(R.string.start_download).contentEquals(downloadText.getText()));
        assertEquals(detail.getString(R.string.start_download), downloadText.getText().toString());
        List<DownloadDiskTaskModel> files = DownloadDiskTaskModel.getTaskListByParentId(folder.getId());
        // One task for each of the two uploaded files.
        assertEquals(2, files.size());
        for (DownloadDiskTaskModel file : files) {
            // the last file's downloader still walks up the folders after the folder is saved finished
            DiskSupport.await(() -> !DiskSdkClient.getInstance().isDownloading(file));
            // one.txt was uploaded with 1 byte, so its file must be 1 byte long; two.txt must be
            // 2.
            assertEquals("one.txt".equals(file.getName()) ? 1 : 2, DownloadDiskModel.getById(file.getId()).getFile().length());
        }
    }

    /** A downloading folder's row adds up what its files have downloaded, not one file's progress. */
    @Test
    public void downloadingFolderRowShowsItsFilesDownloadedSize() throws Throwable {
        // Builds a folder task f32 with two file tasks by hand; no request reaches the server for
        // them.
        DiskSupport.login();
        java.io.File dir = Files.createTempDirectory("album").toFile();
        DownloadDiskTaskModel folder = new DownloadDiskTaskModel();
        folder.setId("f32");
        folder.setTaskOwner("f32");
        folder.setParentId("");
        folder.setType("D");
        // The folder lists its children by id in one comma-separated string.
        folder.setChildrenIds("c32a,c32b");
        folder.save();
        for (String id : new String[]{"c32a", "c32b"}) {
            DownloadDiskTaskModel file = new DownloadDiskTaskModel();
            file.setId(id);
            file.setTaskOwner("f32");
            file.setParentId("f32");
            file.setType("F");
            // Each file's local path lies in the temp directory, named after its id.
            file.setLocalPath(new java.io.File(dir, id).getPath());
            file.save();
        }
        // c32a already has its 3 bytes at its final path.
        Files.write(new java.io.File(dir, "c32a").toPath(), new byte[3]); // downloaded
        // c32b has only 2 bytes, in its .tmp file.
        Files.write(new java.io.File(dir, "c32b.tmp").toPath(), new byte[2]); // partly downloaded
        // The key is read back from the saved task, so the downloader is registered under the key
        // the task carries.
        String key = DownloadDiskTaskModel.getTaskListById("c32b").get(0).getDownloadKey();
        FileDownloader downloader = new FileDownloader(key, new java.io.File(dir, "c32b"), new java.io.File(dir, "c32b.tmp")) {
            // Both builders return null; the test only pushes progress through the downloader's
            // subject and never starts it.
            @Override protected okhttp3.OkHttpClient.Builder createHttpClientBuilder() { return null; }
            @Override protected okhttp3.Request.Builder createRequestBuilder() { return null; }
        };
        // The static downloadManager map is where the downloader is registered, so it must be
        // removed again in the finally block.
        FileDownloader.downloadManager.put(key, downloader);
        try {
            Disk2DownloadDirItemView row = new Disk2DownloadDirItemView(RuntimeEnvironment.getApplication());
            Robolectric.setupActivity(android.app.Activity.class).setContentView(row);
            row.setModel(folder);
            // Progress 2 of 10 for c32b while the row shows the folder.
            downloader.getDownloadSubject().onNext(new ProgressInfo(2, 10));
            TestApp.idle();
            // 3 bytes of c32a plus 2 bytes of c32b's progress give 5; a row showing only the one
            // running file would read 2.
            assertEquals(FileUtil.getFileSize(5), ((TextView) row.findViewById(R.id.download_size_view)).getText().toString());
        } finally {
            // Removed even when an assertion fails, so later tests don't meet this downloader in
            // the shared static map.
            FileDownloader.downloadManager.remove(key);
        }
    }

    /** A shared folder with a password downloads every file with the share's password, one after another. */
    @Test
    public void passwordFolderShareDownloadsAllItsFiles() throws Throwable {
        // A password share of a folder with three files of 1, 2 and 3 bytes is downloaded with the
        // matching password.
        DiskSupport.login();
        DiskSdkClient.getInstance().mkdirs("", TestApp.USER_ID, "Plans28", null, null);
        for (int i = 1; i <= 3; i++)
            DiskSupport.upload("/Plans28", "plan" + i + ".txt", new byte[i]);
        DiskModel folder = Disk2SharedFileMainFragmentTest.find(DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50), "Plans28");
        DiskShareModel received = new DiskShareModel();
        // The share is made with password 8080 and one recipient; only its link is taken into the
        // received model.
        received.setLink(DiskSdkClient.getInstance().createShareCore(folder, java.util.Collections.singletonList("u-bob"), "8080").getLink());
        // The same password as the share, so every file's download must succeed.
        received.setPassword("8080");
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(
                ModuleApiManager.getDisk2Api().makeDetailIntent(RuntimeEnvironment.getApplication(), folder, received));
        detail.findViewById(R.id.download_layout).performClick();
        // Waits for any state other than 0, so an end with a state other than 90 fails on the next
        // assert instead of running out the wait.
        DiskSupport.await(() -> DownloadDiskTaskModel.getRootTask(folder.getId()) != null
                && DownloadDiskTaskModel.getRootTask(folder.getId()).getState() != 0);
        assertEquals(90, DownloadDiskTaskModel.getRootTask(folder.getId()).getState());
        for (DownloadDiskTaskModel file : DownloadDiskTaskModel.getTaskListByParentId(folder.getId())) {
            DiskSupport.await(() -> !DiskSdkClient.getInstance().isDownloading(file));
            // The fifth character of planN.txt is its digit N; for plan3.txt, '3' - '0' = 3 bytes
            // expected.
            assertEquals(file.getName().charAt(4) - '0', DownloadDiskModel.getById(file.getId()).getFile().length());
        }
    }

    /** An empty folder's download is over at once: its task is finished, and its screen offers the download again. */
    @Test
    public void emptyFolderDownloadFinishes() throws Throwable {
        // An empty folder's download must end without any file task to wait for.
        DiskSupport.login();
        DiskSdkClient.getInstance().mkdirs("", TestApp.USER_ID, "Nothing", null, null);
        DiskModel folder = Disk2SharedFileMainFragmentTest.find(DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50), "Nothing");
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(
                ModuleApiManager.getDisk2Api().makeDetailIntent(RuntimeEnvironment.getApplication(), folder, (String) null));
        detail.findViewById(R.id.download_layout).performClick();
        TextView downloadText = detail.findViewById(R.id.download_text_view);
        DiskSupport.await(() -> DownloadDiskTaskModel.getRootTask(folder.getId()) != null
                && DownloadDiskTaskModel.getRootTask(folder.getId()).getState() == 90
                && detail.getString(R.string.start_download).contentEquals(downloadText.getText()));
        assertEquals(90, DownloadDiskTaskModel.getRootTask(folder.getId()).getState());
        assertEquals(detail.getString(R.string.start_download), downloadText.getText().toString());
    }

    /** An empty sub-folder holds nothing to wait for: its folder finishes once its file is down. */
    @Test
    public void folderWithAnEmptySubFolderFinishes() throws Throwable {
        // The folder holds one file and one empty sub-folder; the download must end once the file
        // is down.
        DiskSupport.login();
        DiskSdkClient.getInstance().mkdirs("", TestApp.USER_ID, "Nest29", null, null);
        DiskModel folder = Disk2SharedFileMainFragmentTest.find(DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50), "Nest29");
        String egg = DiskSupport.upload("/Nest29", "egg.txt", new byte[]{3, 3, 3}).getRefDiskId();
        // The sub-folder is made under /Nest29, with the folder's own id as its parent id.
        DiskSdkClient.getInstance().mkdirs("/Nest29", folder.getId(), "Hollow", null, null);
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(
                ModuleApiManager.getDisk2Api().makeDetailIntent(RuntimeEnvironment.getApplication(), folder, (String) null));
        detail.findViewById(R.id.download_layout).performClick();
        DiskSupport.await(() -> DownloadDiskTaskModel.getRootTask(folder.getId()) != null
                && DownloadDiskTaskModel.getRootTask(folder.getId()).getState() == 90);
        assertEquals(90, DownloadDiskTaskModel.getRootTask(folder.getId()).getState());
        // The file's record is looked up by the id from its upload, the same key as in the first
        // test.
        DiskSupport.await(() -> !DiskSdkClient.getInstance().isDownloading(DownloadDiskModel.getById(egg)));
        assertArrayEquals(new byte[]{3, 3, 3}, Files.readAllBytes(DownloadDiskModel.getById(egg).getFile().toPath()));
    }

    /** A shared folder asked for with a wrong password is not downloaded, and the user is told why. */
    @Test
    public void wrongPasswordOfAFolderShareIsTold() throws Throwable {
        // Shares a folder with password 8080 and asks for it with another password.
        DiskSupport.login();
        DiskSdkClient.getInstance().mkdirs("", TestApp.USER_ID, "Vault29", null, null);
        DiskSupport.upload("/Vault29", "key.txt", new byte[]{1});
        DiskModel folder = Disk2SharedFileMainFragmentTest.find(DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50), "Vault29");
        DiskShareModel received = new DiskShareModel();
        received.setLink(DiskSdkClient.getInstance().createShareCore(folder, java.util.Collections.singletonList("u-bob"), "8080").getLink());
        // Differs from the share's password 8080.
        received.setPassword("guess");
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(
                ModuleApiManager.getDisk2Api().makeDetailIntent(RuntimeEnvironment.getApplication(), folder, received));
        detail.findViewById(R.id.download_layout).performClick();
        TextView downloadText = detail.findViewById(R.id.download_text_view);
        // Waits for both the toast and the button text going back to start_download, since the
        // screen may update them at different times.
        DiskSupport.await(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast())
                && detail.getString(R.string.start_download).contentEquals(downloadText.getText()));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.start_download), downloadText.getText().toString());
    }

    /** One's own file opened by its id alone is loaded from the disk, not looked up as a share. */
    @Test
    public void ownFileOpensByIdAlone() throws Throwable {
        // Opens the detail screen with only a diskId extra, without a DiskModel or share in the
        // intent.
        DiskSupport.login();
        String id = DiskSupport.upload("/", "notes.txt", "notes".getBytes("UTF-8")).getRefDiskId();
        // The intent names the fragment class directly instead of coming from the disk API's
        // makeDetailIntent.
        Intent intent = NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), Disk2DetailFragment.class);
        intent.putExtra("diskId", id);
        final NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(intent);
        final android.widget.TextView name = detail.findViewById(R.id.name_view);
        final android.view.View previewProgress = detail.findViewById(R.id.preview_progress_text_view);
        // until the preview's download is over too (its progress is gone): its end would land in the next test
        DiskSupport.await(() -> "notes.txt".contentEquals(name.getText()) && previewProgress.getVisibility() != android.view.View.VISIBLE);
        assertEquals("notes.txt", name.getText().toString());
    }
}
