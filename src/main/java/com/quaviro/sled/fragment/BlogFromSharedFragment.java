/*
 * Turns text or a picture shared from another app into a new blog post in the blog editor, then
 * closes this page. If the user is not signed in, the login screen opens instead and the shared
 * content is dropped. The subject and text are joined into one content string, and the shared
 * stream is resolved to a file path that is kept only if it is a picture. With content, both go to
 * the editor in a "blogParams" map; with a picture alone, only "picPath" is sent.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.tweet.MicroblogEditActivity;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * Receives text or a picture shared to the app by another app and opens the blog editor with it
 * (signing in first when needed); this page then closes.
 */
public class BlogFromSharedFragment extends CMBaseFragment {

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An empty frame is enough, because this page finishes as soon as its view is created.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Activity activity = getActivity2();
        if (activity == null) return;
        if (!ModuleApiManager.getAuthApi().isLogin()) {
            // The activity finishes right after, so the shared content is not passed on to the
            // login screen.
            startActivity(new Intent(activity, ModuleApiManager.getAuthApi().getLoginActivityClass()));
            activity.finish();
            return;
        }
        Intent shared = activity.getIntent();
        Intent intent = new Intent(activity, MicroblogEditActivity.class);
        intent.putExtra("type", 2);
        String text = shared == null ? null : shared.getStringExtra(Intent.EXTRA_TEXT);
        String subject = shared == null ? null : shared.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject comes first, with a newline before the text when both exist; for example,
        // subject "A" and text "B" give "A\nB".
        StringBuilder content = new StringBuilder();
        if (!TextUtils.isEmpty(subject)) content.append(subject);
        if (!TextUtils.isEmpty(text)) {
            if (content.length() > 0) content.append('\n');
            content.append(text);
        }
        Uri stream = shared == null ? null : (Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // Nothing is resolved when the share carries no stream.
        String path = stream == null ? null : pathOf(activity, stream);
        if (!"image".equals(FileUtil.getFileType(path))) path = null; // only pictures go into the picture slots
        if (content.length() > 0) {
            // With parameters the editor takes pictures from "images" (a JSON array of paths).
            HashMap<String, String> params = new HashMap<String, String>();
            // Sent as a HashMap, which is Serializable and can go into the intent as one extra.
            params.put("content", content.toString());
            if (!TextUtils.isEmpty(path)) {
                // The single path is put in a one-element JSON array, as the editor expects for
                // "images".
                params.put("images", new JSONArray().put(path).toString());
            }
            intent.putExtra("blogParams", params);
        } else if (!TextUtils.isEmpty(path)) {
            // Used only when there is no text; a picture shared with text goes through "images"
            // instead.
            intent.putExtra("picPath", path);
        }
        startActivity(intent);
        // Finishing here means Back from the editor does not return to this empty page.
        activity.finish();
    }

    /**
     * Returns the file path behind a shared URI, or null if it cannot be found.
     */
    protected static String pathOf(Activity activity, Uri uri) {
        // A file URI already carries its path; any other URI is looked up in the media store's
        // DATA column.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            // Only the first row is read; an empty result, a null cursor or a failing query gives
            // null.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is released on success, failure and early return
            // alike.
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
