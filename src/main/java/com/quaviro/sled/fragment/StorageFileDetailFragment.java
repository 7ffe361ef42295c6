/*
 * Shows one stored file's details, taken from Intent extras, and tries to preview it in a web
 * view; when no preview URL can be obtained, it falls back to a download bar. onViewCreated runs
 * initParams first, which derives the local save, temporary and download paths and the download
 * key. It then runs setViews, which fills the header, starts the preview lookup on an io thread
 * and sets up the option bar. Downloads run on plain threads through FileStorageClient into
 * downloadSaveFile, while the shared progressListener redraws the bar, decrypts encrypted files
 * into saveFile and refreshes the layout on completion. Open, save-to and share all act only once
 * saveFile exists on disk.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.exception.FileDeletedException;
import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.FileStorageSetup;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.GSaveFileInfoModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.UriUtil;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SwipeRefreshWebView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public class StorageFileDetailFragment extends CMBaseFragment {

    public static final int DELETE_SUCCESS = 99;

    protected View backView;
    protected View loadingView;
    protected View bodyLayout;
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView sizeView;
    protected TextView previewStatusView;
    protected View downloadLayout;
    protected View progressView;
    protected TextView downloadTextView;
    protected TextView downloadProgressTextView;
    protected ViewGroup containerLayout;
    protected TextView previewProgressTextView;
    protected View optionBarLayout;
    protected View splitLineView;
    protected View downloadOptionView;
    protected ImageView downloadOptionImageView;
    protected TextView downloadOptionTextView;
    protected View saveFileOptionView;
    protected ImageView saveFileOptionImageView;
    protected View shareOptionView;
    protected ImageView shareOptionImageView;


    /**
     * Deserialized from the Intent; when present, it decides isEncryptedFile and performs the
     * decryption after a download succeeds.
     */
    protected FileUnityUtil fileUnityUtil;
    /**
     * Holds the failure from the last preview attempt; setViews2 formats it into the status text,
     * and it is null when the fallback had no specific cause.
     */
    protected Throwable prevError;

    protected String fileId;
    protected String name;
    protected long size;
    protected String sizeString;
    protected String receiveMsgId;
    protected boolean isEncryptedFile;
    /**
     * Key under which FileDownloader.downloadManager tracks this file's running download, derived
     * from the saveFile path, so every lookup here reaches the same task.
     */
    protected String downloadKey;
    /**
     * Final, readable local copy; its existence is what switches the UI from download to open and
     * unlocks the save and share actions.
     */
    protected File saveFile;
    /**
     * The saveFile path plus ".tmp"; setDownloadLayout reads it as a partial download and derives
     * the resume percentage from its length.
     */
    protected File downloadTmpSaveFile;
    /**
     * Target passed to the storage client: a separate ".enc" file for encrypted content, which is
     * then decrypted into saveFile, otherwise saveFile itself.
     */
    protected File downloadSaveFile;
    protected ProgressListener progressListener;
    /**
     * The view currently placed in containerLayout, or null when no preview is shown; back
     * handling checks whether it is a web view.
     */
    protected View previewView;
    /**
     * Set only after a preview URL has started loading; downloadFile shows the percentage text
     * only while this is true.
     */
    protected boolean isPreviewing = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the screen follow the device rotation, so the landscape behaviour in
        // onConfigurationChanged and the scroll listener can take effect.
        getActivity2().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // at this point.
        return inflater.inflate(R.layout.storage_file_detail_fragment, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The scroll listener hides the header and option bar only in landscape, so leaving
        // landscape restores them; the option bar comes back only if at least one option is still
        // visible.
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            headBarLayout.setVisibility(View.VISIBLE);
            if (hasOperations()) {
                optionBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        loadingView = findViewById(R.id.loading_view);
        bodyLayout = findViewById(R.id.body_layout);
        iconView = (ImageView) findViewById(R.id.icon_view);
        nameView = (TextView) findViewById(R.id.name_view);
        sizeView = (TextView) findViewById(R.id.size_view);
        previewStatusView = (TextView) findViewById(R.id.preview_status_view);

        downloadLayout = findViewById(R.id.download_layout);
        progressView = findViewById(R.id.progress_view);
        downloadTextView = (TextView) findViewById(R.id.download_text_view);

        containerLayout = (ViewGroup) findViewById(R.id.container_layout);
        previewProgressTextView = (TextView) findViewById(R.id.preview_progress_text_view);

        downloadProgressTextView = (TextView) findViewById(R.id.download_progress_text_view);

        optionBarLayout = findViewById(R.id.option_bar_layout);
        splitLineView = findViewById(R.id.split_line_view);

        downloadOptionView = findViewById(R.id.download_option_view);
        downloadOptionImageView = (ImageView) findViewById(R.id.download_option_image_view);
        downloadOptionTextView = (TextView) findViewById(R.id.download_option_text_view);

        saveFileOptionView = findViewById(R.id.savefile_option_view);
        saveFileOptionImageView = (ImageView) findViewById(R.id.savefile_option_image_view);
        shareOptionView = findViewById(R.id.share_option_view);
        shareOptionImageView = (ImageView) findViewById(R.id.share_option_image_view);


        theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);

        // The same flag hides the individual option buttons in setOperateBarVisibility; here it
        // removes the big download bar.
        if (!ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE) {
            downloadLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // From the option bar: opens the finished file, or starts a download; if a task for
        // downloadKey is already registered, it only shows a toast instead of starting a second
        // one.
        downloadOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (saveFile.exists()) {
                        FileUtil.openFile(getActivity(), saveFile.getAbsolutePath());
                    } else {
                        FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadKey);
                        if (fileDownloader != null) {
                            BaseApplication.Instance.postToast(R.string.file_have_add_task, Toast.LENGTH_SHORT);
                        } else {
                            downloadFile();
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        });

        // The big download bar works as a toggle: it opens the finished file, pauses a registered
        // download by cancelling it and relabelling it "continue", or starts a new download.
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (saveFile.exists()) {
                        FileUtil.openFile(getActivity(), saveFile.getAbsolutePath());
                    } else {
                        FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadKey);
                        if (fileDownloader != null) {
                            fileDownloader.cancel();
                            downloadTextView.setText(getString2(R.string.continue_download));
                        } else {
                            downloadFile();
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

            }
        });

        saveFileOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two lists are kept parallel: the index the action sheet reports is used
                // directly in actionList, so each label must be added together with its action.
                // When the disk option is enabled it takes index 0 and local save takes index 1;
                // otherwise local save is index 0.
                final List<String> menuList = new ArrayList<String>();
                final List<Method.Action> actionList = new ArrayList<Method.Action>();

                if (ATCompileUtil.DISK_ENABLED) {
                    String savDisk = UITools.getLocaleTextResource(R.string.save_to) + UITools.getLocaleTextResource(R.string.disk_text);
                    menuList.add(savDisk);
                    actionList.add(new Method.Action() {
                        @Override
                        public void invoke() {
                            if (!saveFile.exists()) {
                                BaseApplication.Instance.postToast(R.string.please_download_file, Toast.LENGTH_SHORT);
                                return;
                            }

                            BaseActivity activity = getBaseActivity();
                            // Opens a directory picker and handles its result through the
                            // activity's result callback, reading the chosen path and an
                            // upload-permission flag from the returned extras.
                            Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(getActivity());
                            activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
                                @Override
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    if (resultCode.intValue() == Activity.RESULT_OK) {
                                        final String dir = data.getStringExtra("fullPath");
                                        boolean uploadAble = data.getBooleanExtra("uploadAble", false);
                                        if (!uploadAble) {
                                            Toast.makeText(getActivity(), R.string.no_upload_permission, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.uploading));
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();

                                        // The upload runs off the main thread with a dialog that
                                        // cannot be cancelled; the dialog is switched to success
                                        // or to a formatted error message when the upload ends.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                super.run();

                                                try {
                                                    // Reuses an existing upload record for the same
                                                    // local path and target directory, so a repeated
                                                    // upload updates that record instead of creating a
                                                    // new one. A fresh record gets the path,
                                                    // modification time and directory once; name and
                                                    // size are refreshed on every upload.
                                                    UploadDiskModel uploadDiskModel = UploadDiskModel.getSingle(saveFile.getAbsolutePath(), dir);
                                                    if (uploadDiskModel == null) {
                                                        uploadDiskModel = new UploadDiskModel();
                                                        uploadDiskModel.setLocalPath(saveFile.getAbsolutePath());
                                                        uploadDiskModel.setLastModified(saveFile.lastModified());
                                                        uploadDiskModel.setTargetDir(dir);
                                                    }
                                                    uploadDiskModel.setName(name);
                                                    uploadDiskModel.setSize(saveFile.length());
                                                    uploadDiskModel.save();
                                                    DiskSdkClient.getInstance().upload(uploadDiskModel, null);
                                                    progressDialog.success(UITools.getLocaleTextResource(R.string.upload_success), null);
                                                } catch (Throwable e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                    progressDialog.error(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.upload_fail)), null);
                                                }
                                            }
                                        }.start();

                                    }
                                }
                            });
                        }
                    });
                }

                menuList.add(UITools.getLocaleTextResource(R.string.save_to_local));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        if (!saveFile.exists()) {
                            BaseApplication.Instance.postToast(R.string.please_download_file, Toast.LENGTH_SHORT);
                            return;
                        }

                        // saveFile already lives in the user file directory, so local save only
                        // reports that path in a toast.
                        BaseApplication.Instance.postToast(UITools.getString(R.string.have_saved_to, saveFile.getAbsolutePath()), Toast.LENGTH_SHORT);
                    }
                });

                String[] menuItems = new String[menuList.size()];
                menuItems = menuList.toArray(menuItems);

                final ActionSheet actionSheet = new ActionSheet(getActivity());

                actionSheet.show(menuItems, new Method.Action1<Integer>() {
                    @Override
                    public void invoke(Integer index) {
                        actionSheet.hide();
                        actionList.get(index).invoke();
                    }
                });
            }
        });

        shareOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!saveFile.exists()) {
                    BaseApplication.Instance.postToast(R.string.please_download_file, Toast.LENGTH_SHORT);
                    return;
                }

                // Shares the downloaded file as a stream with read permission granted to the
                // receiver, using a MIME type worked out from the file path.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, UriUtil.fromFile(saveFile));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType(FileUtil.getMimeType(saveFile.getAbsolutePath()));
                startActivity(Intent.createChooser(share, UITools.getLocaleTextResource(R.string.share_to)));

            }
        });

    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the running download for this file when the fragment leaves its activity, leaving
        // the partial file so the next visit can show a "continue" state.
        cancel();
    }

    @Override
    public boolean onBackPressedIntercept() {
        // A web preview first navigates back through its own history. When it has nothing left,
        // the whole screen is finished rather than only closing the preview; any other preview
        // falls through to the default handling.
        if (previewView instanceof SwipeRefreshWebView) {
            SwipeRefreshWebView webView = (SwipeRefreshWebView) previewView;
            if (webView.goBack()) {
                return true;
            }

            finish();
        }

        return super.onBackPressedIntercept();
    }

    /**
     * Cancels the download registered under downloadKey, if there is one, and relabels the bar so
     * the user can resume it.
     */
    protected void cancel() {
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadKey);
        if (fileDownloader != null) {
            fileDownloader.cancel();
            downloadTextView.setText(getString2(R.string.continue_download));
        }
    }

    /**
     * Returns the last path segment, for example "a/b/c" gives "c". Because split drops trailing
     * empty strings, "a/b/" gives "b".
     */
    private String getShareId(String url) {
        String[] str = url.split("/");
        return str[str.length - 1];
    }

    /**
     * Clears the title and shows the loading indicator while hiding the body.
     */
    protected void loadDiskModelFromRemote() {
        headBarTitleView.setText("");

        loadingView.setVisibility(View.VISIBLE);
        bodyLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the bar to 0% with a pause label and runs the blocking storage fetch on a new thread;
     * progress and completion arrive through progressListener, which posts UI changes to the main
     * thread.
     */
    protected void downloadFile() throws Exception {
        downloadProgressTextView.setVisibility(isPreviewing ? View.VISIBLE : View.INVISIBLE);
        setProgress(0);
        downloadTextView.setText(getString2(R.string.pause_download));

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    FileStorageClient.getInstance().getFile(fileId, downloadSaveFile.getAbsolutePath(), progressListener);

                    // For encrypted files this checks the decrypted saveFile rather than the ".enc" download.
                    if (saveFile.exists()) {
                        // Clicking the bar once saveFile exists takes its open branch, so a
                        // finished download is opened automatically.
                        BaseApplication.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadLayout.performClick();
                            }
                        });
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

            }
        }.start();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initParams must run before setViews, because setViews and tryPreview read the name,
        // size, fileId and the derived file paths.
        initParams();
        setViews();

        trySendFileReceivedMsg();
    }

    protected void initParams() {
        Intent intent = getIntent();

        fileId = intent.getStringExtra("fileId");
        name = intent.getStringExtra("name");
        // A size of 0 counts as unknown: setViews then shows sizeString or an "unknown" label, and
        // setDownloadLayout skips the resume percentage.
        size = intent.getLongExtra("size", 0);
        sizeString = intent.getStringExtra("sizeString");
        receiveMsgId = intent.getStringExtra("receiveMsgId");

        fileUnityUtil = (FileUnityUtil) intent.getSerializableExtra("fileUnityUtil");
        if (fileUnityUtil != null) {
            fileUnityUtil.setContext(getBaseActivity());
            isEncryptedFile = fileUnityUtil.isEncryptedFile();
        }

        saveFile = generateSavePath(fileId, name, size);
        // Used only to detect and measure a partial download.
        downloadTmpSaveFile = new File(saveFile.getAbsolutePath() + ".tmp");
        downloadKey = FileStorageClient.getInstance().getDownloadKey(saveFile.getAbsolutePath());

        if (isEncryptedFile) {
            downloadSaveFile = new File(saveFile.getAbsolutePath() + ".enc");
        } else {
            downloadSaveFile = saveFile;
        }

        progressListener = new PercentProgressListener() {
            @Override
            public void onPercentProgress(final int percent) {
                // Progress may arrive after the fragment has been detached; without an activity
                // there is no UI thread to post to, so the update is dropped.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(percent);
                    }
                });
            }

            @Override
            public void onProgress(long transferred, long total) {
                super.onProgress(transferred, total);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                // Decrypts the ".enc" download into saveFile. A failure is only shown as a toast,
                // so saveFile may not exist afterwards and the UI then stays in its download
                // state.
                if (isEncryptedFile) {
                    try {
                        fileUnityUtil.decryptFile(downloadSaveFile.getAbsolutePath(), saveFile.getAbsolutePath());
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        BaseApplication.Instance.postToast(CustomException.formatMessage(e, "文件解密失败"), Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void onFail(Throwable e) {
                super.onFail(e);
                BaseApplication.Instance.postToast(CustomException.formatMessage(e, getString(R.string.download_fail)), Toast.LENGTH_SHORT);
            }

            @Override
            public void onComplete() {
                super.onComplete();

                // Completion hides the percentage text and rebuilds the download bar, which
                // switches to "open" if saveFile now exists.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgressTextView.setVisibility(View.INVISIBLE);
                        setDownloadLayout();
                    }
                });
            }
        };
    }

    protected void setViews() {
        headBarTitleView.setText(name);
        iconView.setImageResource(FileUtil.getFileLargeIconByName(name));
        nameView.setText(name);

        // Prefers the numeric size formatted from bytes, then the preformatted sizeString extra,
        // then an "unknown" label.
        if (size > 0) {
            sizeView.setText(FileUtil.getFileSize(size));
        } else {
            if (TextUtils.isEmpty(sizeString)) {
                sizeView.setText(R.string.unknown);
            } else {
                sizeView.setText(sizeString);
            }
        }

        // Shows the empty container while the preview URL is fetched, so the loading text is
        // visible; preview or setViews2 later fills or hides it.
        showContainerLayout(null);
        tryPreview();

        setOperateBarVisibility();
    }

    /**
     * Fallback used when preview is impossible. It hides the preview area, explains why, and then
     * clicks the download bar, which starts a download, or opens the file if it already exists.
     */
    protected void setViews2() {
        hideContainerLayout();

        if (prevError == null) {
            previewStatusView.setText(getString2(R.string.file_not_preview));
        } else {
            previewStatusView.setText(CustomException.formatMessage(prevError, getString2(R.string.file_not_preview)));
        }

        setDownloadLayout();
        downloadLayout.performClick();
    }

    /**
     * Resets to the grey "download" look and then chooses a state. An existing saveFile gives blue
     * "click to open". A partial ".tmp" file restores the percentage and either re-runs
     * downloadFile with a pause label while a task is still registered, or offers "continue". With
     * neither file it shows "start download".
     */
    protected void setDownloadLayout() {
        downloadLayout.setBackgroundColor(0xff808080);
        downloadOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_download_b_selector);
        downloadOptionTextView.setText(R.string.download);

        if (saveFile.exists() || downloadTmpSaveFile.exists()) {
            if (saveFile.exists()) {
                downloadLayout.setBackgroundColor(0xff4899eb);
                setDownloadText(getString2(R.string.click_open));

                downloadOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_open_b_selector);
                downloadOptionTextView.setText(R.string.open);
            } else {
                if (size > 0) {
                    // setProgress expects a percentage
                    setProgress((int) (downloadTmpSaveFile.length() * 100.0 / size));
                }

                FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadKey);
                if (fileDownloader != null) {
                    try {
                        downloadFile();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }

                    downloadTextView.setText(getString2(R.string.pause_download));
                } else {
                    downloadTextView.setText(getString2(R.string.continue_download));
                }
            }
        } else {
            setDownloadText(getString2(R.string.start_download));
        }
    }

    protected void setDownloadText(String text) {
        downloadTextView.setText(text);

        setProgress(0);
    }

    protected void setProgress(int progress) {
        // If the bar has not been laid out yet, measuring it with unspecified specs gives it a
        // usable width, so the fill is not computed from 0.
        if (downloadLayout.getMeasuredWidth() == 0) {
            downloadLayout.measure(0, 0);
        }

        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
        // The fill width is proportional to the percentage; multiplying before dividing keeps
        // integer precision, for example a 600 px bar at 25 gives 150 px.
        lp.width = downloadLayout.getMeasuredWidth() * progress / 100;
        progressView.setLayoutParams(lp);

        downloadProgressTextView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.downloading), progress));
    }

    /**
     * defer makes getPreviewUrl run on the io scheduler at subscribe time instead of on the
     * calling thread; results are observed on the main thread.
     */
    protected void tryPreview() {
        prevError = null;
        previewProgressTextView.setVisibility(View.VISIBLE);
        Observable.defer(new Callable<Observable<String>>() {
            @Override
            public Observable<String> call() throws Exception {
                return Observable.just(FileStorageClient.getInstance().getPreviewUrl(fileId));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                previewProgressTextView.setVisibility(View.INVISIBLE);

                preview(s);
            }

            @Override
            public void onError(final Throwable e) {
                // Avoids touching views after the activity has started finishing.
                if (getBaseActivity().isFinishing())
                    return;

                previewProgressTextView.setVisibility(View.INVISIBLE);
                prevError = e;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViews2();

                        // A FileDeletedException cause means there is nothing to download or act
                        // on, so both bars are hidden after the fallback has laid them out.
                        if (e.getCause() instanceof FileDeletedException) {
                            optionBarLayout.setVisibility(View.INVISIBLE);
                            downloadLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
                previewProgressTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Creating the web view can fail with OutOfMemoryError, which gets a "file too large" message.
     * Any other failure falls back with prevError unchanged, so the generic "not previewable" text
     * is shown.
     */
    protected void preview(String previewURL) {
        try {
            SwipeRefreshWebView webView = new SwipeRefreshWebView(getContext());
            showContainerLayout(webView);

            webView.loadUrl(previewURL);
            isPreviewing = true;
        } catch (OutOfMemoryError e) {
            ThrowableExtension.printStackTrace(e);
            prevError = new CustomException(getString2(R.string.file_to_large));
            setViews2();
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            setViews2();
        }
    }

    protected void showContainerLayout(View view) {
        // Records the view even when it is null, so back handling always reflects what is
        // currently shown.
        this.previewView = view;

        splitLineView.setVisibility(View.INVISIBLE);

        if (view != null) {
            containerLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The touch listener lets landscape scrolling hide or show the bars.
            view.setOnTouchListener(createScrollListener());
        }
        containerLayout.setVisibility(View.VISIBLE);
    }

    protected void hideContainerLayout() {
        if (getBaseActivity().isFinishing())
            return;

        theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
        downloadOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_download_b_selector);
        saveFileOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_save_b_selector);
        optionBarLayout.setBackgroundColor(0xffF7F7F7);

        splitLineView.setVisibility(View.VISIBLE);
        previewProgressTextView.setVisibility(View.INVISIBLE);
        containerLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initWithThemes() {
        // nothing to do
    }

    /**
     * When saving is not allowed, all three options are removed; the bar itself stays visible only
     * while at least one option remains visible.
     */
    protected void setOperateBarVisibility() {
        if (!ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE) {
            saveFileOptionView.setVisibility(View.GONE);
            downloadOptionView.setVisibility(View.GONE);
            shareOptionView.setVisibility(View.GONE);
        }

        optionBarLayout.setVisibility(hasOperations() ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks only the three option buttons' own visibility, not the bar's, so it stays true while
     * the bar is temporarily hidden by scrolling.
     */
    protected boolean hasOperations() {
        return saveFileOptionView.getVisibility() == View.VISIBLE ||
                downloadOptionView.getVisibility() == View.VISIBLE ||
                shareOptionView.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a stable local name from a generated string for the file's storage key. A non-empty
     * file name wraps it as "base(generated).ext", for example "report.pdf" becomes
     * "report(generated).pdf". Every call also saves a GSaveFileInfoModel for the path with the
     * given name and size.
     */
    public static File generateSavePath(String fileId, String fileName, long fileSize) {
        String makeName = AppInit.fileNameGenerator.generate(FileStorageSetup.generateKey(fileId));
        if (!TextUtils.isEmpty(fileName)) {
            String ext = FileUtil.getFileExtentions(fileName);
            // When there is no extension, no dot is added and the name ends right after the
            // closing parenthesis.
            if (!TextUtils.isEmpty(ext)) {
                ext = "." + ext;
            }

            String nameWithoutExt = FileUtil.getNameWithoutExt(fileName);

            // A base name longer than 45 characters is cut to its first 40 plus "...", so a
            // 50-character name becomes 43 characters; names of 45 or fewer stay unchanged.
            if (nameWithoutExt.length() > 45) {
                nameWithoutExt = nameWithoutExt.substring(0, 40) + "...";
            }

            makeName = nameWithoutExt + "(" + makeName + ")" + ext;
        }

        File saveFile = new File(DirectoryUtil.getUserFileDirectory() + "/" + makeName);

        GSaveFileInfoModel saveFileInfoModel = new GSaveFileInfoModel();
        saveFileInfoModel.setLocalPath(saveFile.getAbsolutePath());
        saveFileInfoModel.setFileName(fileName);
        saveFileInfoModel.setSize(fileSize);
        saveFileInfoModel.save();
        return saveFile;
    }

    /**
     * Only when this screen was opened from a received message that is still stored locally does
     * it ask the message centre API to send the read-receipt instruction for it; otherwise it
     * returns silently.
     */
    protected void trySendFileReceivedMsg() {
        if (TextUtils.isEmpty(receiveMsgId)) {
            return;
        }

        DMessageModel fileMsg = DMessageModel.getById(receiveMsgId);
        if (fileMsg == null) {
            return;
        }

        ModuleApiManager.getMsgCenterApi().sendRecReceiptReadedInstruct(fileMsg);
    }

    /**
     * Tracks vertical finger travel with separate downward and upward totals; a change of
     * direction clears the opposite total.
     */
    protected View.OnTouchListener createScrollListener() {
        return new View.OnTouchListener() {
            // The 10 dp threshold is converted to pixels for the device; at a density of 1 it is
            // 10 px.
            int distance = UnitConverter.dip2px(10);
            int screenOrientation;
            boolean hasOperations;
            float lastY;
            float downCount;
            float upCount;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float currY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Orientation and the option check are taken once per gesture at
                        // touch-down. Without a preceding touch-down the orientation stays 0,
                        // which is not landscape, so moves are ignored.
                        Configuration configuration = getActivity2().getResources().getConfiguration();
                        screenOrientation = configuration.orientation;
                        hasOperations = hasOperations();

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
                            break;

                        float stepCount = currY - lastY;
                        if (stepCount > 0) {
                            downCount += stepCount;
                            upCount = 0;
                        } else if (stepCount < 0) {
                            upCount -= stepCount;
                            downCount = 0;
                        }

                        // For example, with a 10 px threshold, three downward moves of 4 px give
                        // 12 and reveal the header, plus the option bar when it has options; both
                        // totals then reset so the next toggle needs another full threshold.
                        if (downCount > distance && headBarLayout.getVisibility() == View.GONE) {
                            headBarLayout.setVisibility(View.VISIBLE);
                            if (hasOperations) {
                                optionBarLayout.setVisibility(View.VISIBLE);
                            }

                            upCount = 0;
                            downCount = 0;

                        } else if (upCount > distance && headBarLayout.getVisibility() == View.VISIBLE) {
                            headBarLayout.setVisibility(View.GONE);
                            if (hasOperations) {
                                optionBarLayout.setVisibility(View.GONE);
                            }

                            upCount = 0;
                            downCount = 0;
                        }

                        break;
                    }
                }

                // lastY is updated on every event, including touch-down, so the first move is
                // measured from the press point.
                lastY = currY;
                // Returning false lets the preview view still receive the touch and scroll
                // normally.
                return false;
            }
        };
    }

}
