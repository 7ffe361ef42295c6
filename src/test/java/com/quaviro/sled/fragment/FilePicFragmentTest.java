/*
 * Writes two files into the user's image directory, opens the local picture picker on them, taps
 * them in reverse order and confirms, then checks the picker's "paths" result. The expected paths
 * come from FilePicFragment.getUserImages, so the assertion only holds if grid position i shows
 * element i of that array.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.module.DiskApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The local picture picker: the pictures tapped are handed back as "paths", in tap order. */
@RunWith(RobolectricTestRunner.class)
public class FilePicFragmentTest {

    @Test
    public void tappedPicturesComeBackInTapOrder() throws Exception {
        MainActivity main = DiskSupport.login();
        File dir = new File(DirectoryUtil.getUserImageDirectory());
        // The directory may not exist yet in a fresh test sandbox, and the writes below would fail
        // without it; the file contents are three arbitrary bytes.
        dir.mkdirs();
        for (String name : new String[]{"one.jpg", "two.jpg"})
            Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});

        NormalFragmentActivity picker = (NormalFragmentActivity) TestApp.start(
                ModuleApiManager.getDiskApi().generateNewLocalFileIntent(main, DiskApi.LOCAL_TYPE_PICTURE));
        final RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        // Waits until the view holder for position 1 exists, not just the adapter count, because
        // findViewHolderForAdapterPosition returns null for items not yet bound and the taps below
        // dereference it.
        DiskSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2
                && grid.findViewHolderForAdapterPosition(1) != null);
        File[] shown = FilePicFragment.getUserImages();
        // Tapping position 1 before 0 makes the expected order the reverse of list order; idling
        // after each tap lets the selection's posted work run before the next one.
        for (int position : new int[]{1, 0}) {
            grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pic_img_view).performClick();
            TestApp.idle();
        }
        picker.findViewById(R.id.multi_ok_view).performClick();

        assertArrayEquals(new String[]{shown[1].getAbsolutePath(), shown[0].getAbsolutePath()},
                shadowOf(picker).getResultIntent().getStringArrayExtra("paths"));
    }
}
