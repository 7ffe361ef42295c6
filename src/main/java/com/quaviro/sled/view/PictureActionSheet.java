/*
 * Offers two choices through ActionSheet and turns either result into a file path for the caller's
 * callback. The first choice opens PhotographFragment inside NormalFragmentActivity and reads a
 * path extra from its result; the second opens the system image picker and converts the returned
 * URI with uriToPath. Both results come back through BaseActivity's ActivityResultAction, and a
 * cancelled result never calls the callback.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quaviro.sled.R;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.PhotographFragment;
import com.quaviro.sled.util.Method;

/**
 * "Take a picture / choose from album": the chosen picture's file path goes to the callback.
 */
public class PictureActionSheet extends ActionSheet {

    public PictureActionSheet(Context context) {
        super(context);
    }

    public void show(final BaseActivity activity, final Method.Action1<String> onPicture) {
        show(new String[] {context.getString(R.string.take_a_picture_long), context.getString(R.string.choose_from_album)}, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                // Index 0 is the first string above; any other index is taken as the album.
                if(index == 0) {
                    Intent intent = NormalFragmentActivity.makeIntent(activity, PhotographFragment.class);
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // The callback receives whatever the result carries under path, which
                            // may be null.
                            if(resultCode == Activity.RESULT_OK && data != null && onPicture != null)
                                onPicture.invoke(data.getStringExtra("path"));
                        }
                    });
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                                // A picked item with no resolvable path is dropped without calling
                                // the callback.
                                String path = uriToPath(activity, data.getData());
                                if(path != null && onPicture != null)
                                    onPicture.invoke(path);
                            }
                        }
                    });
                }
            }
        });
    }

    protected static String uriToPath(Context context, Uri uri) {
        // file URIs already carry the path; other URIs are looked up in the media DATA column, and
        // a null cursor, no row or a failed query all give null.
        if("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if(cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally whether the query succeeded, returned nothing or threw.
            if(cursor != null)
                cursor.close();
        }
        return null;
    }
}
