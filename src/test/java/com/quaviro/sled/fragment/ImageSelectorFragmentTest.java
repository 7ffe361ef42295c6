/*
 * Registers an in-memory SQLite provider under the media store authority, inserts three picture
 * rows and one video row that point at cache files, and opens the local upload picker limited to
 * two pictures. The grid must list only the three pictures. Tapping positions 2, 0 and 1 and
 * confirming must return a comma-joined "pathData" of old.jpg then new.jpg. The provider routes
 * each URI to the table named by its second path segment, so picture and video rows stay apart.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The picture picker over the media store, opened for an upload of at most two pictures. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectorFragmentTest {

    /** Pictures are listed newest first (videos left out) and come back in tap order; a third is refused. */
    @Test
    public void picksPicturesInTapOrderUpToTheMax() throws Exception {
        MainActivity main = DiskSupport.login();
        // The provider must be registered before the inserts below, which go through the content
        // resolver to it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        String[] names = {"old.jpg", "mid.jpg", "new.jpg", "clip.mp4"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(main.getCacheDir(), names[i]);
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            row.put(MediaStore.MediaColumns.SIZE, 3);
            // Modification times 1000 to 1003 make new.jpg the newest picture, so a newest-first
            // grid shows new.jpg at 0, mid.jpg at 1 and old.jpg at 2.
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, 1000 + i);
            row.put("bucket_id", "7");
            row.put("bucket_display_name", "Camera");
            // The first three files go to the images table and clip.mp4 to the video table, which
            // the picker must leave out.
            main.getContentResolver().insert(i < 3 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }

        ModuleApiManager.getDiskApi().goLocalUpLoad(main, main, 5, 2);
        NormalFragmentActivity picker = (NormalFragmentActivity) TestApp.start(shadowOf(main).getNextStartedActivity());
        final GridView grid = (GridView) picker.findViewById(R.id.grid_image);
        // A count of 3 rather than 4 confirms the video row is excluded.
        DiskSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Positions 2, 0 and 1 are old.jpg, new.jpg and mid.jpg; with a maximum of two, the third
        // tap is refused, leaving old then new.
        for (int position : new int[]{2, 0, 1})
            grid.getAdapter().getView(position, null, grid).performClick();
        picker.findViewById(R.id.btn_ok).performClick();

        String dir = main.getCacheDir().getAbsolutePath();
        assertEquals(dir + "/old.jpg," + dir + "/new.jpg", shadowOf(picker).getResultIntent().getStringExtra("pathData"));
    }

    /** A test stand-in of Android's media provider: the rows inserted through the ContentResolver, queried back. */
    public static class MediaProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null creates a database that lives only in memory; both tables share the
            // same media columns.
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "video"})
                db.execSQL("create table " + table + " (_id integer primary key, _data text, _size integer,"
                        + " _display_name text, date_modified integer, bucket_id text, bucket_display_name text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // For the external images URI the path is external/images/media, so segment 1 is
            // "images" (or "video" for video), matching the table names.
            return db.query(uri.getPathSegments().get(1), columns, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the insert URI, as the media store does.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
