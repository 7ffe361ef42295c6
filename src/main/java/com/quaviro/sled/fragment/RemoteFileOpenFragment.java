/*
 * Reads the file's address, name and expected size from the intent and checks whether a copy
 * already sits in a folder derived from the address under the temp directory. The one button opens
 * that copy or, when none is valid, downloads through FileUnityUtil on a worker thread, posting
 * percent progress to the UI thread, and opens the file on success. savedFile is kept non-null
 * only for a copy judged complete, and the downloading flag stops a second tap from starting a
 * parallel download. Opening uses a view intent whose MIME type is guessed from the file
 * extension.
 */
package com.quaviro.sled.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;

/**
 * Downloads a file given by address ("url", with "fileName", "size" and optionally "groupId" /
 * "sizeString") into the app's temporary folder and opens it with an app that can show it. A file
 * already downloaded is opened at once.
 */
public class RemoteFileOpenFragment extends SimplePageFragment {
    /**
     * Null when the extra is missing, in which case getSaveFile and download do nothing.
     */
    protected String url;
    protected String fileName;
    /**
     * 0 means the size is unknown and the length check on an existing copy is skipped.
     */
    protected long size;
    protected TextView nameView;
    protected TextView stateView;
    protected ProgressBar progressBar;
    protected TextView openView;
    protected File savedFile;
    /**
     * Set true when a download starts and false when its outcome is posted back; download checks
     * it first to ignore repeated taps.
     */
    protected volatile boolean downloading;

    @Override
    protected String getDefaultTitle() {
        return "文件";
    }

    @Override
    protected View createContentView(Context context) {
        Intent intent = getIntent();
        url = intent == null ? null : intent.getStringExtra("url");
        fileName = intent == null ? null : intent.getStringExtra("fileName");
        size = intent == null ? 0 : intent.getLongExtra("size", 0);
        // Without a name the last path segment is used, so ".../docs/a.pdf" gives "a.pdf", and
        // "file" when there is none.
        if (TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(url)) {
            String last = Uri.parse(url).getLastPathSegment();
            fileName = TextUtils.isEmpty(last) ? "file" : last;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(24), dp(60), dp(24), dp(24));
        nameView = new TextView(context);
        nameView.setText(fileName);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nameView.setTextColor(0xFF333333);
        nameView.setGravity(Gravity.CENTER);
        layout.addView(nameView);
        stateView = new TextView(context);
        stateView.setTextColor(0xFF999999);
        stateView.setGravity(Gravity.CENTER);
        stateView.setPadding(0, dp(8), 0, dp(16));
        String sizeString = intent == null ? null : intent.getStringExtra("sizeString");
        // A size text from the caller wins; otherwise a positive size is formatted for display,
        // and the line stays blank when neither is given.
        stateView.setText(!TextUtils.isEmpty(sizeString) ? sizeString : (size > 0 ? Formatter.formatFileSize(context, size) : ""));
        layout.addView(stateView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        openView = createButton(context, layout, "下载并打开", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A known good copy is opened directly; otherwise the file is downloaded.
                if (savedFile != null && savedFile.exists()) {
                    openFile(savedFile);
                } else {
                    download();
                }
            }
        });
        savedFile = getSaveFile();
        // An existing copy is accepted when the size is unknown or its length matches, so a
        // 1000-byte copy of a 2048-byte file counts as unfinished.
        if (savedFile != null && savedFile.exists() && (size <= 0 || savedFile.length() == size)) {
            openView.setText("打开");
        } else {
            // Cleared so the button downloads again instead of opening the copy.
            savedFile = null;
        }
        return layout;
    }

    protected File getSaveFile() {
        if (TextUtils.isEmpty(url)) return null;
        String dir;
        try {
            dir = DirectoryUtil.getTempDirectory();
        } catch (Exception e) {
            dir = getActivity2().getCacheDir().getAbsolutePath();
        }
        // The folder name is the hex of the address's hash, so the same address always maps to the
        // same folder and equal names from different addresses are kept apart.
        File folder = new File(dir, "remote_" + Integer.toHexString(url.hashCode()));
        folder.mkdirs();
        // Characters not allowed in file names are replaced, so "a:b.txt" becomes "a_b.txt".
        return new File(folder, fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
    }

    protected void download() {
        if (downloading || TextUtils.isEmpty(url)) return;
        downloading = true;
        // The target is worked out on the UI thread before the worker starts and is shared by
        // both.
        final File target = getSaveFile();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        stateView.setText("正在下载...");
        final Context context = getActivity2();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    FileUnityUtil util = FileUnityUtil.create(context, url, fileName, size);
                    util.downloadFile(target.getAbsolutePath(), new ProgressListener() {
                        @Override
                        public void onProgress(final long transferred, final long total) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Percent uses long arithmetic to avoid overflow: 512 of 2048
                                    // bytes gives 25; an unknown total leaves the bar unchanged.
                                    if (total > 0) progressBar.setProgress((int) (transferred * 100 / total));
                                }
                            });
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e;
                }
                final Throwable finalError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloading = false;
                        progressBar.setVisibility(View.GONE);
                        // Success needs both no error and an existing file.
                        if (finalError == null && target.exists()) {
                            savedFile = target;
                            stateView.setText("下载完成");
                            openView.setText("打开");
                            openFile(target);
                        } else {
                            stateView.setText("下载失败，请重试");
                        }
                    }
                });
            }
        }).start();
    }

    protected void openFile(File file) {
        Context context = getActivity2();
        if (context == null) return;
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Uri uri;
        // Content URI from Android N on, as for the camera, with read permission granted to the
        // viewer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast("没有可以打开此文件的应用");
        }
    }
}
