/*
 * Opens the system content picker for images once per activity instance, then turns each picked
 * uri into a uri string and returns the list to the caller before finishing. onCreate reads the
 * limit and launches the picker. onActivityResult collects at most maxNum uris, from the clip data
 * or from the single data uri, and passes each through toFileUri. toFileUri first asks the content
 * resolver for a readable media file path; otherwise it streams the content into a new cache file,
 * and if that copy fails it returns the original uri text.
 */
package com.quaviro.weex.module.camera.imgselector.ImageLoad;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user pick up to "MaxNum" images (default 9) with the system picker and returns them as
 * local file uris (file://path) in the string list extra "data", the way CameraControl reads them: a
 * picked content uri is turned into its media file, or copied into the cache when it has none.
 * RESULT_CANCELED when nothing was picked.
 */
public class PhotoSelectActivity extends Activity {
    /**
     * Matched in onActivityResult so that results of any other request are ignored.
     */
    private static final int REQUEST_PICK = 1;
    /**
     * Caps how many uris are returned and decides whether multiple selection is offered.
     */
    private int maxNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxNum = getIntent().getIntExtra("MaxNum", 9);
        // A zero or negative extra falls back to the default, so the cap in onActivityResult never
        // rejects every pick.
        if (maxNum <= 0)
            maxNum = 9;
        // Launch only on first creation, so a recreated activity does not open a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // With maxNum 1 the picker is asked for a single image; with more, the cap is applied
            // afterwards in onActivityResult.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxNum > 1);
            try {
                startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK);
            } catch (android.content.ActivityNotFoundException e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK)
            return;
        ArrayList<String> uris = new ArrayList<String>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Stops at maxNum: picking 12 images with maxNum 9 returns the first 9 in clip
                // order.
                for (int i = 0; i < clip.getItemCount() && uris.size() < maxNum; i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null)
                        uris.add(toFileUri(uri));
                }
            } else if (data.getData() != null) {
                // A single pick may come back only as getData, with no clip data.
                uris.add(toFileUri(data.getData()));
            }
        }
        // Also reached when the user cancelled, the intent was null or every clip item had a null
        // uri.
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putStringArrayListExtra("data", uris);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private String toFileUri(Uri uri) {
        // Non-content uris, such as file uris, are returned unchanged.
        if (!"content".equals(uri.getScheme()))
            return uri.toString();
        Cursor cursor = null;
        try {
            // "_data" is the media column that holds a file path; a provider without it throws or
            // returns nothing, and both cases fall through to copying.
            cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            // The path is used only when this app can read the file.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead())
                return Uri.fromFile(new File(cursor.getString(0))).toString();
        } catch (Exception e) {
            // no media file column: copied below
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // nanoTime keeps the names of repeated picks apart; the name ends in .jpg whatever the
        // image type.
        File copy = new File(getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(copy);
            byte[] buf = new byte[8192];
            // Copies in 8 KiB chunks until read reports end of stream.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            out.close();
            in.close();
        } catch (Exception e) {
            closeQuietly(out);
            copy.delete();
            // On any copy error the partial file is deleted and the content uri string itself is
            // returned.
            return uri.toString();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        return Uri.fromFile(copy).toString();
    }

    /**
     * Swallows close errors so that cleanup in catch and finally cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
