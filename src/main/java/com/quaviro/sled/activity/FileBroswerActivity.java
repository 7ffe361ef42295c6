/*
 * Shows a file's name with an Open button and hands the file to a viewer app on the device.
 * onCreate fills the name and uri fields from the extras; an empty uri makes the activity finish
 * right away. open either starts download, for http(s), or resolves the uri and fires ACTION_VIEW.
 * After a download completes, uri is replaced by the local path and open runs again, so the second
 * pass takes the local branch.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.R;
import com.quaviro.sled.fragment.FileBrowseDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.model.FileBrowseModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.UriUtil;

import java.io.File;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * Shows a file handed over by a light app ("name" and "uri" extras: a local path, file://,
 * content:// or http(s) address) and opens it in a viewer app of the device; an http(s) file is
 * downloaded first (FileBrowseDownloader) and its local copy opened.
 */
public class FileBroswerActivity extends Activity {
    protected String name;
    protected String uri;

    /**
     * Callers add the "name" and "uri" extras themselves. NEW_TASK is required when starting an
     * activity from a context that is not an Activity.
     */
    public static Intent makeIntent(Context context) {
        Intent intent = new Intent(context, FileBroswerActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getIntent().getStringExtra("name");
        uri = getIntent().getStringExtra("uri");
        // With no name, the last path segment of the uri is used; for example,
        // "/sdcard/a/report.pdf" gives "report.pdf".
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(uri)) name = Uri.parse(uri).getLastPathSegment();

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);
        TextView nameView = new TextView(this);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameView.setText(name);
        layout.addView(nameView);
        Button openBtn = new Button(this);
        openBtn.setText("Open");
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        layout.addView(openBtn);
        setContentView(layout);
        // The layout is set before this check, so the toast and finish happen on a screen that is
        // already built.
        if (TextUtils.isEmpty(uri)) {
            Toast.makeText(this, "No file", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    protected Uri resolveUri() {
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(scheme == null ? uri : parsed.getPath());
            return UriUtil.fromFile(this, file);
        }
        return parsed;
    }

    protected void open() {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            download();
            return;
        }
        try {
            Uri target = resolveUri();
            // The extension comes from the name when there is one, otherwise from the uri. For
            // example, "report.pdf" gives "pdf", which maps to "application/pdf". When no type is
            // found, only the data is set and the viewer app guesses.
            String extension = MimeTypeMap.getFileExtensionFromUrl(name == null ? uri : name);
            String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (mime != null) intent.setDataAndType(target, mime);
            else intent.setData(target);
            // The read grant lets the chosen viewer app read a content uri belonging to this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this file", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, "The file can not be opened", Toast.LENGTH_SHORT).show();
        }
    }

    /** Fetches a remote file with the app's client into its local copy (kept with its ETag), then opens that copy. */
    protected void download() {
        // load may restore a local path from an earlier download. Otherwise the copy goes into the
        // user file folder under the last component of the name, so "a/b.pdf" becomes "b.pdf".
        final FileBrowseModel model = new FileBrowseModel();
        model.setUri(uri);
        model.load();
        if (model.getLocalPath() == null)
            model.setLocalPath(new File(DirectoryUtil.getUserFileDirectory(), new File(name).getName()).getAbsolutePath());
        // Progress events are ignored and an error only shows a toast. On completion, uri is
        // switched to the local copy and open runs again, this time on the non-http branch.
        new FileBrowseDownloader(model).download().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ProgressInfo>() {
            @Override
            public void accept(ProgressInfo progressInfo) {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                Toast.makeText(FileBroswerActivity.this, R.string.download_fail, Toast.LENGTH_SHORT).show();
            }
        }, new Action() {
            @Override
            public void run() {
                uri = model.getLocalPath();
                open();
            }
        });
    }
}
