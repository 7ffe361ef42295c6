/*
 * Robolectric tests of the main screen's disk tab cover an upload showing in the personal list,
 * the team section, the first-use guide, sorting, search and the organisation category. The static
 * helpers walk the fragment tree: tab finds the added Disk2MainFragment among the activity's
 * fragments, child searches a fragment's child fragment manager for a type, and findList joins the
 * two. names reads the DiskModel names of a list fragment's rows, and mine narrows them to this
 * class's two files. These helpers return null or an empty list while a fragment or view doesn't
 * exist yet, so callers poll them in a wait, and the other test classes of the package reuse them.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.utils.DiskSerializeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The network disk tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Disk2MainFragmentTest {

    /** A file saved to the disk (queued on Disk2UploadThread) shows in the personal list of the disk tab. */
    @Test
    public void uploadedFileIsListedInDiskTab() throws Exception {
        MainActivity main = DiskSupport.login();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        Files.write(file.toPath(), "quarterly plan".getBytes("UTF-8"));

        // Saves a local file to the disk root and waits until its upload record reaches state 90
        // and no upload is still running.
        ModuleApiManager.getDisk2Api().saveFileToServer("/", file);
        UploadDiskModel upload = null;
        // until the upload thread is done with it too (it clears the blocks after saving the state)
        for (int i = 0; i < 200 && (upload == null || upload.getState() != 90 || DiskSdkClient.getInstance().isUploading(upload)); i++) {
            Thread.sleep(50);
            upload = UploadDiskModel.getSingle(file.getAbsolutePath(), "/");
        }
        assertEquals(90, upload.getState());

        main.setCurrentTab(Disk2MainFragment.class);
        TestApp.idle();
        Disk2MyselfFileListFragment list = null;
        // Same 10-second budget; the list fragment is looked up again each round because it may be
        // created after the tab switch.
        for (int i = 0; i < 200 && (list == null || names(list).isEmpty()); i++) {
            Thread.sleep(50);
            TestApp.idle();
            list = findList(main);
        }
        assertNotNull("the personal list is shown", list);
        assertTrue(names(list).toString(), names(list).contains("plan.txt"));
    }

    /** The team section lists the user's teams (from the stand-in's data); a team opens its files. */
    @Test
    public void teamSectionOpensTeamFiles() throws Exception {
        // Opens the team section, expects one team, then opens it and expects its two files.
        MainActivity main = DiskSupport.login();
        main.setCurrentTab(Disk2MainFragment.class);
        TestApp.idle();
        final Fragment disk = tab(main);
        final String team = main.getString(com.quaviro.sled.common.R.string.team);
        // The team entry may appear only after the tab has loaded, so the view tree is searched
        // until it is found.
        DiskSupport.await(() -> ImageBrowserFragmentTest.find(disk.getView(), team) != null);
        ImageBrowserFragmentTest.find(disk.getView(), team).performClick();
        final Disk2TeamListFragment[] teams = new Disk2TeamListFragment[1];
        DiskSupport.await(() -> (teams[0] = child(disk, Disk2TeamListFragment.class)) != null && teams[0].teams.size() > 0);
        assertEquals(1, teams[0].teams.size());
        // Clicks row 0 with no view and id 0.
        teams[0].listView.performItemClick(null, 0, 0);
        final Disk2TeamFileListFragment[] files = new Disk2TeamFileListFragment[1];
        DiskSupport.await(() -> (files[0] = child(disk, Disk2TeamFileListFragment.class)) != null && names(files[0]).size() == 2);
        // Both names in list order.
        assertEquals("[release-notes.txt, roadmap.txt]", names(files[0]).toString());
    }

    /**
     * On first use a guide points at the category tabs and is gone after a tap, not to come again.
     * The sort button re-orders the list (by size, then by name); the search box opens the disk
     * search, which finds files by name; the organisation category lists the user's
     * organisation's files.
     */
    @Test
    public void guideSortSearchAndOrganisation() throws Throwable {
        // left by another test of this class, whose guide stayed open
        DiskSerializeUtil.isShowGuide1 = false;
        // Two files of 10 and 1 bytes give the sort a size difference and a name difference that
        // point opposite ways.
        MainActivity main = DiskSupport.login();
        DiskSupport.upload("/", "x-large.txt", "0123456789".getBytes("UTF-8"));
        DiskSupport.upload("/", "a-small.txt", "x".getBytes("UTF-8"));
        main.setCurrentTab(Disk2MainFragment.class);
        TestApp.idle();
        final Disk2MainFragment disk = (Disk2MainFragment) tab(main);

        // await returns whether its condition came true, so the assert fails if the guide flag is
        // never set.
        assertTrue(DiskSupport.await(() -> DiskSerializeUtil.isShowGuide1));
        assertFalse(DiskSerializeUtil.getHasBeenShownDiskGuide());
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The last child of the decor view is taken to be the guide laid over the screen; tapping
        // it must mark the guide as shown and clear the flag.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        assertTrue(DiskSerializeUtil.getHasBeenShownDiskGuide());
        assertFalse(DiskSerializeUtil.isShowGuide1);

        final Disk2MyselfFileListFragment[] list = new Disk2MyselfFileListFragment[1];
        // mine ignores other files on the disk, so only this test's two files count.
        assertTrue(DiskSupport.await(() -> (list[0] = findList(main)) != null && mine(list[0]).size() == 2));
        // Child 1 of the search bar is the sort button; the dialog's item 2 must put x-large.txt
        // (10 bytes) first, and item 0 must put a-small.txt first.
        disk.disk2SearchBarView.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(DiskSupport.await(() -> "[x-large.txt, a-small.txt]".equals(mine(list[0]).toString())));
        disk.disk2SearchBarView.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(DiskSupport.await(() -> "[a-small.txt, x-large.txt]".equals(mine(list[0]).toString())));

        // Child 0 of the search bar opens the search screen as a new activity.
        disk.disk2SearchBarView.getChildAt(0).performClick();
        NormalFragmentActivity searchScreen = (NormalFragmentActivity) TestApp.start(shadowOf(main).getNextStartedActivity());
        final Disk2SearchFragment search = (Disk2SearchFragment) searchScreen.getFragment();
        // Searching LARGE in upper case must still find x-large.txt.
        search.searchView.setText("LARGE");
        assertTrue(DiskSupport.await(() -> "[x-large.txt]".equals(names(search).toString())));

        ImageBrowserFragmentTest.find(disk.getView(), main.getString(com.quaviro.sled.common.R.string._contact_tab_organization_text)).performClick();
        final Disk2OrgFileListFragment[] org = new Disk2OrgFileListFragment[1];
        assertTrue(DiskSupport.await(() -> (org[0] = child(disk, Disk2OrgFileListFragment.class)) != null && names(org[0]).size() == 1));
        assertEquals("[handbook.txt]", names(org[0]).toString());
        // Choosing the organisation category also changes the tab's current directory id.
        assertEquals("org-root", disk.getCurrentDirId());
    }

    /** The names of the files of this test, in list order. */
    static List<String> mine(Disk2FileListFragment list) {
        // retainAll keeps the list's order, so the sort can be checked from the string form.
        List<String> names = names(list);
        names.retainAll(Arrays.asList("x-large.txt", "a-small.txt"));
        return names;
    }

    /**
     * Returns null while the disk tab isn't added, as before setCurrentTab has taken effect.
     */
    static Fragment tab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof Disk2MainFragment && f.isAdded())
                return f;
        return null;
    }

    /**
     * Returns the first child fragment of the given type, or null when there is none yet.
     */
    static <T> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    static Disk2MyselfFileListFragment findList(MainActivity main) {
        Fragment disk = tab(main);
        return disk == null ? null : child(disk, Disk2MyselfFileListFragment.class);
    }

    /**
     * Returns an empty list while the fragment has no list view; rows that aren't DiskModel are
     * skipped.
     */
    static List<String> names(Disk2FileListFragment list) {
        List<String> names = new ArrayList<String>();
        if (list.listView != null)
            for (Object o : list.listView.getDataList())
                if (o instanceof DiskModel)
                    names.add(((DiskModel) o).getName());
        return names;
    }
}
