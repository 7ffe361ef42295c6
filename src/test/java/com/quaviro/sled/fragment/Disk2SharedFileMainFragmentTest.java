/*
 * Robolectric tests cover disk shares and the disk picker. A received share link opens as a file
 * list or a detail screen, a password share is refused with a wrong password and downloads with
 * the right one, the picker returns a tapped or searched file as its result, and the shares screen
 * separates shares made by the user from those made to them. Shares are created through
 * DiskSdkClient.createShareCore and received through a DiskShareModel that holds only the link
 * and, where set, the password. The helpers share, shareNames and find make a shared file, read
 * the share names once a list has rows, and find a listed entry by name; the detail test class
 * reuses find.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.service.action.ActionInvokerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Shares of the disk: the lists of shares, a received share link opens as a list; disk files are picked for other screens. */
@RunWith(RobolectricTestRunner.class)
public class Disk2SharedFileMainFragmentTest {

    /** A shared folder, opened by its link alone (as a share message does), lists its files. */
    @Test
    public void sharedFolderLinkOpensItsFiles() throws Throwable {
        // A folder with two files is shared to one recipient without a password, then opened from
        // a model holding only its link.
        MainActivity main = DiskSupport.login();
        String root = TestApp.USER_ID;
        DiskSdkClient.getInstance().mkdirs("", root, "Trip", null, null);
        DiskSupport.upload("/Trip", "a.txt", new byte[]{1});
        DiskSupport.upload("/Trip", "b.txt", new byte[]{1});
        DiskModel folder = find(DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50), "Trip");
        DiskShareModel created = DiskSdkClient.getInstance().createShareCore(folder, Collections.singletonList("u2"), null);

        DiskShareModel received = new DiskShareModel();
        received.setLink(created.getLink());
        Intent intent = ModuleApiManager.getDisk2Api().makeSharedFileListIntent(main, received, true);
        NormalFragmentActivity screen = (NormalFragmentActivity) TestApp.start(intent);
        final Fragment shared = screen.getFragment();
        final List<String> names = new ArrayList<String>();
        // The names are cleared each round because child lists may be created or refilled between
        // rounds; rows of every file-list child are gathered.
        DiskSupport.await(() -> {
            names.clear();
            for (Fragment f : shared.getChildFragmentManager().getFragments())
                if (f instanceof Disk2FileListFragment)
                    names.addAll(Disk2MainFragmentTest.names((Disk2FileListFragment) f));
            return names.size() == 2;
        });
        assertEquals("[a.txt, b.txt]", names.toString());
    }

    /** A password share ([StartDiskShare] with its password) opens and downloads with the password, and is not listed without it. */
    @Test
    public void passwordShareDownloadsWithItsPassword() throws Throwable {
        MainActivity main = DiskSupport.login();
        // A 2-byte file shared with password s3cret and no recipients.
        DiskModel file = DiskSdkClient.getInstance().getFileInfo(DiskSupport.upload("/", "secret.txt", new byte[]{4, 2}).getRefDiskId(), false);
        String link = DiskSdkClient.getInstance().createShareCore(file, Collections.<String>emptyList(), "s3cret").getLink();
        DiskShareModel wrong = new DiskShareModel();
        wrong.setLink(link);
        wrong.setPassword("guess");
        try {
            // Listing with the wrong password must throw; fail raises an AssertionError, which is
            // not an Exception and so is not swallowed by the catch.
            DiskSdkClient.getInstance().getShareFileList(wrong, null);
            fail("listed with a wrong password");
        } catch (Exception expected) {
        }

        // The action text gives the built-in key, the link and the password on separate lines, as
        // a share message carries them.
        ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=StartDiskShare\nlink=" + link + "\npassword=s3cret", (Map<String, String>) null, null, null);
        Activity share = TestApp.start(TestApp.nextStartedActivity(5));
        TestApp.idle();
        // A height above 0 shows the share screen's fragment layout was laid out.
        assertTrue(share.findViewById(R.id.fragment_layout).getHeight() > 0);
        // the share of one file opens its detail screen
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 10));
        detail.findViewById(R.id.download_layout).performClick();
        final DownloadDiskModel[] download = new DownloadDiskModel[1];
        final android.widget.TextView downloadText = detail.findViewById(R.id.download_text_view);
        final android.view.View previewProgress = detail.findViewById(R.id.preview_progress_text_view);
        // until the screen has taken the ends of the download and of the preview's download: they would land in the next test
        DiskSupport.await(() -> (download[0] = DownloadDiskModel.getById(file.getId())) != null && download[0].getState() == 90
                && detail.getString(R.string.click_open).contentEquals(downloadText.getText()) && previewProgress.getVisibility() != android.view.View.VISIBLE);
        // The downloaded file must hold exactly the two uploaded bytes.
        assertArrayEquals(new byte[]{4, 2}, Files.readAllBytes(download[0].getFile().toPath()));
    }

    /** The disk picker hands back the tapped file as "model". */
    @Test
    public void pickerReturnsTappedFile() throws Throwable {
        MainActivity main = DiskSupport.login();
        DiskSupport.upload("/", "pick.txt", new byte[]{1});
        // Opens the picker and taps pick.txt in the personal list; the picker must finish with
        // RESULT_OK and the file in its "model" extra.
        NormalFragmentActivity picker = (NormalFragmentActivity) TestApp.start(ModuleApiManager.getDisk2Api().makeSelectIntent(main));
        final Fragment select = picker.getFragment();
        final Disk2FileListFragment[] list = new Disk2FileListFragment[1];
        // Looks for a personal list child that already shows pick.txt, since the list fills after
        // the picker starts.
        DiskSupport.await(() -> {
            for (Fragment f : select.getChildFragmentManager().getFragments())
                if (f instanceof Disk2MyselfFileListFragment && Disk2MainFragmentTest.names((Disk2FileListFragment) f).contains("pick.txt"))
                    list[0] = (Disk2FileListFragment) f;
            return list[0] != null;
        });
        // The index into names equals the adapter position only while every row is a DiskModel,
        // since names skips other rows.
        int position = Disk2MainFragmentTest.names(list[0]).indexOf("pick.txt");
        list[0].listView.getAdapter().getListAdapter().getView(position, null, list[0].listView.getListView()).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("pick.txt", ((DiskModel) shadowOf(picker).getResultIntent().getSerializableExtra("model")).getName());
    }

    /** In the picker, a file found by the disk search is the pick. */
    @Test
    public void pickerSearchReturnsFoundFile() throws Throwable {
        // The picker's search box opens the search screen; a found file tapped there must be
        // returned by the picker itself.
        MainActivity main = DiskSupport.login();
        DiskSupport.upload("/", "found-me.txt", new byte[]{1});
        NormalFragmentActivity picker = (NormalFragmentActivity) TestApp.start(ModuleApiManager.getDisk2Api().makeSelectIntent(main));
        ((Disk2SelectFragment) picker.getFragment()).disk2SearchBarView.getChildAt(0).performClick();
        final Disk2SearchFragment search = (Disk2SearchFragment) ((NormalFragmentActivity) TestApp.start(shadowOf(picker).getNextStartedActivity())).getFragment();
        search.searchView.setText("found-me");
        DiskSupport.await(() -> Disk2MainFragmentTest.names(search).contains("found-me.txt"));
        // The found file is taken from row 0, so the search must list it first.
        search.listView.getAdapter().getListAdapter().getView(0, null, search.listView.getListView()).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("found-me.txt", ((DiskModel) shadowOf(picker).getResultIntent().getSerializableExtra("model")).getName());
    }

    /** The shares screen (opened by the built-in startFragmentActivity action) lists shares by me, then to me. */
    @Test
    public void sharesByMeAndToMeAreListed() throws Throwable {
        // A second user shares a file to the main user's id before the main user logs in and
        // shares one back.
        MainActivity bob = TestApp.login("bob", "bob123");
        share("from-bob.txt", "uu-alice");
        TestApp.destroy(bob); // its screen closes before the next login
        MainActivity main = DiskSupport.login();
        share("from-alice.txt", "uu-bob");

        // The built-in startFragmentActivity action is given the shares fragment's class name.
        ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=startFragmentActivity\nclass="
                + Disk2SharedMainFragment.class.getName(), null);
        NormalFragmentActivity screen = (NormalFragmentActivity) TestApp.start(shadowOf(main).getNextStartedActivity());
        final Disk2SharedMainFragment shares = (Disk2SharedMainFragment) screen.getFragment();
        // The list view is read through a Callable, so the fragment field is taken again on each
        // round of the wait.
        String byMe = shareNames(() -> shares.sharedByMeFragment.listView);
        // Only the main user's own share is listed under shares by me.
        assertTrue(byMe, byMe.contains("from-alice.txt") && !byMe.contains("from-bob.txt"));
        screen.findViewById(R.id.shared_to_me_text_view).performClick();
        assertEquals("[from-bob.txt]", shareNames(() -> shares.sharedToMeFragment.listView));
    }

    /**
     * Uploads a one-byte file to the root and shares it with one id, without a password.
     */
    static void share(String name, String to) throws Throwable {
        DiskModel file = DiskSdkClient.getInstance().getFileInfo(DiskSupport.upload("/", name, new byte[]{1}).getRefDiskId(), false);
        DiskSdkClient.getInstance().createShareCore(file, Collections.singletonList(to), null);
    }

    /**
     * Waits until the list has at least one share and returns their names in list order as a
     * string.
     */
    static String shareNames(java.util.concurrent.Callable<com.quaviro.sled.view.PageRefreshListView> list) throws Exception {
        final List<String> names = new ArrayList<String>();
        DiskSupport.await(() -> {
            names.clear();
            for (Object o : list.call().getDataList())
                names.add(((DiskShareModel) o).getShareName());
            return !names.isEmpty();
        });
        return names.toString();
    }

    /**
     * Throws an AssertionError holding the missing name and the whole listing, so a failure shows
     * what was there.
     */
    static DiskModel find(List<DiskModel> list, String name) {
        for (DiskModel m : list)
            if (name.equals(m.getName()))
                return m;
        throw new AssertionError(name + " not in " + list);
    }
}
