/*
 * Shows one cloud-disk file, either the user's own or one reached through a share, with header
 * details, an inline preview, a download strip and an option bar of actions. onViewCreated reads
 * the launch Intent and either uses the passed DiskModel or fetches one in
 * loadDiskModelFromRemote. Both paths end in setViews, which either starts tryPreview or goes
 * straight to setViews2. tryPreview may download a preview file on a worker thread and then calls
 * preview, which builds a viewer inside containerLayout. Any failure falls back to setViews2,
 * which redraws the download state from the local download record. Worker-thread callbacks always
 * hop back to the UI thread before they touch views, and the shared diskModel field may be
 * replaced by that download record partway through.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.BGWebViewClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskPreviewModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.photoview.PhotoView;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.text.CharsetDetector;
import com.quaviro.sled.text.TextLoader;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.PDFView;
import com.quaviro.sled.view.ProgressDialog;
import com.felipecsl.gifimageview.library.GifImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public class Disk2DetailFragment extends CMBaseFragment {

    /**
     * Result code passed to setResult after a delete succeeds, so the caller can tell that this
     * file is gone.
     */
    public static final int DELETE_SUCCESS = 99;

    /**
     * Share URL from the Intent. When it is non-empty, setViews hides share and delete, and the
     * save-to-disk action takes the share id from its last path segment if the share model has
     * none.
     */
    protected String shareLink;
    protected DiskShareModel shareModel;
    /**
     * Id of the file being shown. It is filled from the Intent or from diskModel and is used to
     * pick the matching entry out of a share's file list.
     */
    protected String diskId;
    /**
     * Size text supplied by the caller. When present, setViews shows it instead of the size
     * formatted from diskModel.
     */
    protected String sizeString;
    protected boolean isShowSaveBtn;
    protected View backView;
    protected View loadingView;
    protected View bodyLayout;
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView sizeView;
    protected TextView previewStatusView;

    /**
     * File being displayed. setViews2 may swap it for the local DownloadDiskModel, so later reads
     * see the download record.
     */
    protected DiskModel diskModel;
    protected DownloadDiskModel downloadDiskModel;

    protected View downloadLayout;
    protected View progressView;
    protected TextView downloadTextView;

    protected ViewGroup containerLayout;

    /**
     * Set to true only after preview builds a viewer. The open button then tries the preview file
     * before the downloaded one.
     */
    protected boolean isPreviewing = false;
    protected boolean openEnabled = false;

    protected TextView previewProgressTextView;

    protected View optionBarLayout;
    protected View splitLineView;
    protected View downloadOptionView;
    protected ImageView downloadOptionImageView;
    protected TextView downloadOptionTextView;
    protected View shareOptionView;
    protected ImageView shareOptionImageView;
    protected TextView shareOptionTextView;
    protected View deleteOptionView;
    protected ImageView deleteOptionImageView;
    protected TextView deleteOptionTextView;
    protected View openOptionView;
    protected ImageView openOptionImageView;
    protected TextView openOptionTextView;
    protected View saveFileOptionView;
    protected ImageView saveFileOptionImageView;

    /**
     * The single live download-progress observer. createProgressInfoSubscriber and onDestroy
     * dispose it, so stale downloads stop moving the progress bar.
     */
    protected DisposableObserver<ProgressInfo> progressInfoSubscriber;

    /**
     * Disposes any earlier observer before it builds a new one, so at most one stream drives
     * progressView. Progress values and the final completion or error are posted to the UI thread,
     * and both completion and error end in setViews2 to redraw the download text.
     */
    protected DisposableObserver<ProgressInfo> createProgressInfoSubscriber() {
        if (progressInfoSubscriber != null && !progressInfoSubscriber.isDisposed())
            progressInfoSubscriber.dispose();
        progressInfoSubscriber = new DisposableObserver<ProgressInfo>() {
            @Override
            public void onComplete() {
                onFinally();
            }

            @Override
            public void onError(Throwable e) {
                onFinally();
            }

            protected void onFinally() {
                // Callbacks can arrive after the fragment has been detached; without an activity
                // there is nothing to update.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViews2();
                    }
                });
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(progressInfo.getPercent());
                    }
                });
            }
        };
        return progressInfoSubscriber;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the activity rotate freely. The landscape handling in onConfigurationChanged and
        // the touch listener depends on this.
        getActivity2().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_detail_fragment, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            headBarLayout.setVisibility(View.VISIBLE);
            if (hasOperations()) {
                optionBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops progress callbacks from reaching views that are being destroyed.
        if (progressInfoSubscriber != null && !progressInfoSubscriber.isDisposed())
            progressInfoSubscriber.dispose();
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

        optionBarLayout = findViewById(R.id.option_bar_layout);
        splitLineView = findViewById(R.id.split_line_view);
        downloadOptionView = findViewById(R.id.download_option_view);
        downloadOptionImageView = (ImageView) findViewById(R.id.download_option_image_view);
        downloadOptionTextView = (TextView) findViewById(R.id.download_option_text_view);
        shareOptionView = findViewById(R.id.share_option_view);
        shareOptionImageView = (ImageView) findViewById(R.id.share_option_image_view);
        shareOptionTextView = (TextView) findViewById(R.id.share_option_text_view);
        deleteOptionView = findViewById(R.id.delete_option_view);
        deleteOptionImageView = (ImageView) findViewById(R.id.delete_option_image_view);
        deleteOptionTextView = (TextView) findViewById(R.id.delete_option_text_view);
        openOptionView = findViewById(R.id.open_option_view);
        openOptionImageView = (ImageView) findViewById(R.id.open_option_image_view);
        openOptionTextView = (TextView) findViewById(R.id.open_option_text_view);
        saveFileOptionView = findViewById(R.id.savefile_option_view);
        saveFileOptionImageView = (ImageView) findViewById(R.id.savefile_option_image_view);

        theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);

        // The download strip is removed entirely when saving files is disabled at build time.
        // setOperateBarVisibility applies the same rule to the option buttons.
        if (!ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE) {
            downloadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        this.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2DetailFragment.this.onBackPressed();
            }
        });

        downloadOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDownloadTask();
            }
        });

        shareOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2Util.share(Disk2DetailFragment.this.getActivity(), diskModel);
            }
        });

        deleteOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disk2Util handles the confirmation and the deletion. The callback then reports
                // DELETE_SUCCESS and closes the screen.
                Disk2Util.delete(Disk2DetailFragment.this.getActivity(), diskModel, new Method.Action() {
                    @Override
                    public void invoke() {
                        setResult(DELETE_SUCCESS);
                        Disk2DetailFragment.this.finish();
                    }
                });
            }
        });

        openOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure on this path, such as a thrown CustomException, ends in a short
                // toast whose text comes from formatMessage with open_fail as the fallback.
                try {
                    // The preview copy is opened only when its extension matches the real file
                    // name. For example, a "report.pdf" preview of "report.docx" has a different
                    // extension, so the code falls through to the downloaded original.
                    if (isPreviewing) {
                        DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
                        File file = diskPreviewModel.getPreviewFile();
                        String previewFileExt = FileUtil.getFileExtentions(file.getName());
                        String diskModelFileExt = FileUtil.getFileExtentions(diskModel.getName());
                        if (file.exists() && previewFileExt != null && previewFileExt.equals(diskModelFileExt)) {
                            FileUtil.openFile(getActivity(), file.getAbsolutePath());
                            return;
                        }
                    }

                    // Without a download record, or with a record whose file is missing, the user
                    // is told to download first.
                    downloadDiskModel = DownloadDiskModel.getById(diskModel.getId());
                    if (downloadDiskModel == null) {
                        throw new CustomException(getString2(R.string.please_download_file));
                    }
                    File file = downloadDiskModel.getFile();
                    if (!file.exists()) {
                        throw new CustomException(getString2(R.string.please_download_file));
                    }
                    FileUtil.openFile(getActivity(), file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseApplication.Instance.postToast(CustomException.formatMessage(e, getString2(R.string.open_fail)), Toast.LENGTH_SHORT);
                }
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip acts as a three-way toggle. A finished file is opened, a download
                // already registered with FileDownloader is cancelled and the label changes to
                // continue, and otherwise the download starts or resumes with a fresh progress
                // observer.
                downloadDiskModel = DownloadDiskTaskModel.getRootTask(diskModel.getId());
                if (downloadDiskModel != null) {
                    File file = downloadDiskModel.getFile();
                    if (file.exists()) {
                        FileUtil.openFile(getActivity(), file.getAbsolutePath());
                        return;
                    }
                    FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadDiskModel.getDownloadKey());
                    if (fileDownloader != null) {
                        DiskSdkClient.getInstance().cancelDownload(downloadDiskModel);
                        downloadTextView.setText(getString2(R.string.continue_download));
                        return;
                    }
                }
                try {
                    Disk2Util.downloadShare(getActivity(), shareModel, diskModel, createProgressInfoSubscriber());
                    downloadTextView.setText(getString2(R.string.pause_download));
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseApplication.Instance.postToast(CustomException.formatMessage(e, getString2(R.string.download_fail)), Toast.LENGTH_SHORT);
                }
            }
        });

        saveFileOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu labels and actions are kept in two parallel lists, so the ActionSheet
                // index selects the matching action. With the disk option present, "save to disk"
                // is index 0 and "save to local" is index 1; without it, "save to local" is index
                // 0.
                List<String> menuList = new ArrayList<String>();
                List<Method.Action> actionList = new ArrayList<Method.Action>();
                if (ATCompileUtil.DISK_ENABLED) {
                    final String savDisk = UITools.getLocaleTextResource(R.string.save_to) + UITools.getLocaleTextResource(R.string.disk_text);
                    menuList.add(savDisk);
                    actionList.add(new Method.Action() {
                        @Override
                        public void invoke() {
                            // 开启选择文件夹页面
                            BaseActivity activity = getBaseActivity();
                            Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(getActivity());
                            activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
                                @Override
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    // The directory picker returns the target folder id under
                                    // "rootId". Saving stops with a toast if that folder is not
                                    // uploadable.
                                    if (resultCode == Activity.RESULT_OK) {//选择文件夹成功
                                        final String currentDirId = data.getStringExtra("rootId");
                                        String currentDirName = data.getStringExtra("fullPath");
                                        boolean uploadAble = data.getBooleanExtra("uploadAble", false);
                                        if (!uploadAble) {
                                            Toast.makeText(Disk2DetailFragment.this.getActivity(), R.string.no_upload_permission, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        final ProgressDialog progressDialog = new ProgressDialog(Disk2DetailFragment.this.getActivity());
                                        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.uploading));
                                        // The dialog cannot be cancelled, so it stays up until the
                                        // worker thread posts success or error.
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        new Thread() {

                                            // Holds the failure from the worker thread so the
                                            // UI-thread runnable can choose between the success
                                            // message and the error message.
                                            Exception ex;

                                            @Override
                                            public void run() {
                                                super.run();
                                                try {
                                                    String shareId = "";
                                                    String password = "";
                                                    if (shareModel != null) {
                                                        shareId = shareModel.getId();
                                                        password = shareModel.getPassword();
                                                    }
                                                    //如果分享id为空并且分享url不为空就去分享url获取id
                                                    if (TextUtils.isEmpty(shareId) && !TextUtils.isEmpty(shareLink)) {
                                                        shareId = getShareId(shareLink);
                                                    }
                                                    // saveas copies the shared file into the chosen
                                                    // folder for the logged-in user. A missing share
                                                    // model means empty id and password unless the link
                                                    // supplies the id.
                                                    DiskSdkClient.getInstance().saveas(shareId, password, currentDirId, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                                                } catch (Exception e) {
                                                    ex = e;
                                                    e.printStackTrace();
                                                }
                                                // Dialog updates have to run on the UI thread, so
                                                // the result is posted through the application's
                                                // uiHandler.
                                                BaseApplication.uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ex == null) {
                                                            progressDialog.success(UITools.getLocaleTextResource(R.string.upload_success), null);
                                                        } else {
                                                            progressDialog.error(CustomException.formatMessage(ex, UITools.getLocaleTextResource(R.string.upload_fail)), null);
                                                        }
                                                    }
                                                });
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
                        addDownloadTask();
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
    }

    /**
     * Queues the file for download, or explains why it is not queued. Each outcome opens a dialog
     * that can jump to the transfer list. Exceptions become a download_fail toast.
     */
    private void addDownloadTask() {
        try {
            DownloadDiskTaskModel taskModel = DownloadDiskTaskModel.getRootTask(diskModel.getId());
            if (taskModel != null) {
                // Only state 90 with the file still on storage counts as already downloaded. Any
                // other existing root task is reported as already in the list.
                if (taskModel.getState() == 90 && taskModel.getFile().exists()) {
                    //下载已完成并且文件存在
                    popupCommondialog(getString2(R.string.have_download_file));
                } else {
                    popupCommondialog(getString2(R.string.exist_download_list));
                }
            } else {
                //添加到下载列表
                Disk2Util.downloadShare(getActivity(), shareModel, diskModel, null);
                popupCommondialog(getString2(R.string.add_download_list));
            }
        } catch (Exception e) {
            BaseApplication.Instance.postToast("" + getString2(R.string.download_fail), Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
    }

    /**
     * Returns the last '/'-separated segment, so "x/s/abc" gives "abc". Trailing empty segments
     * are dropped by split, so "x/s/abc/" also gives "abc".
     */
    private String getShareId(String link) {
        String[] str = link.split("/");
        return str[str.length - 1];
    }

    protected void loadDiskModelFromRemote() {
        // The title is cleared and the body is kept INVISIBLE rather than GONE while loading, so
        // the layout keeps its space until onComplete reveals it.
        headBarTitleView.setText("");
        loadingView.setVisibility(View.VISIBLE);
        bodyLayout.setVisibility(View.INVISIBLE);
        // The lookup runs on an io thread and the result is observed on the main thread.
        // Exceptions thrown inside defer's callable reach onError. A null file info would make
        // Observable.just throw, which also arrives as onError.
        Observable.defer(new Callable<ObservableSource<DiskModel>>() {
            @Override
            public ObservableSource<DiskModel> call() throws Exception {
                DiskModel resultDiskModel = null;
                if (shareModel != null) {
                    List<DiskModel> shareDiskList = DiskSdkClient.getInstance().getShareFileList(shareModel, null);
                    //如果只有一个文件，则直接显示该文件(单文件分享)
                    if (shareDiskList != null && shareDiskList.size() == 1) {
                        resultDiskModel = shareDiskList.get(0);
                    } else {
                        for (DiskModel diskModel : shareDiskList) {
                            if (diskId.equals(diskModel.getId())) {
                                resultDiskModel = diskModel;
                                break;
                            }
                        }
                    }
                }

                // When no share matched, or there is no share, the file info is fetched by id.
                if (resultDiskModel == null) {
                    resultDiskModel = DiskSdkClient.getInstance().getFileInfo(diskId, false);
                }
                return Observable.just(resultDiskModel);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<DiskModel>() {

                    @Override
                    public void onNext(DiskModel model) {
                        // Type "D" is opened on the directory screen instead. shareLink is passed
                        // along, the transition animation is suppressed, and this screen finishes
                        // so it is not left behind.
                        if ("D".equals(model.getType())) {
                            //以文件夹打开
                            Intent intent = ModuleApiManager.getDisk2Api().makeDirDetailIntent(getContext(), model, false);
                            intent.putExtra("shareLink", shareLink);
                            getContext().startActivity(intent);
                            getActivity().overridePendingTransition(0, 0);
                            finish();
                            return;
                        }

                        diskModel = model;
                        setViews();

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the loading spinner is hidden but the body stays invisible,
                        // so only the long toast is left on screen.
                        String errorMsg = CustomException.formatMessage(e, getString2(R.string.load_failed));
                        BaseApplication.Instance.postToast(errorMsg, Toast.LENGTH_LONG);
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        loadingView.setVisibility(View.GONE);
                        bodyLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Launch extras decide the path: a forced remote reload, a ready model shown at once, or a
        // lookup by diskId or shareLink.
        Intent intent = getIntent();

        shareLink = intent.getStringExtra("shareLink");
        shareModel = (DiskShareModel) intent.getSerializableExtra("shareModel");
        diskId = intent.getStringExtra("diskId");
        diskModel = (DiskModel) intent.getSerializableExtra("diskModel");
        sizeString = intent.getStringExtra("sizeString");
        isShowSaveBtn = intent.getBooleanExtra("isShowSaveBtn", false);
        boolean isLoadFromRemote = intent.getBooleanExtra("loadFromRemote", false);

        // loadFromRemote refreshes a model passed in by the caller, using that model's id.
        if (isLoadFromRemote && diskModel != null && !TextUtils.isEmpty(diskModel.getId())) {
            diskId = diskModel.getId();
            loadDiskModelFromRemote();
            return;
        }

        // A passed model that is a file or a directory is shown without a network call.
        if (diskModel != null && (diskModel.isDir() || diskModel.isFile())) {
            diskId = diskModel.getId();
            setViews();
            return;
        }

        // With neither an id nor a link there is nothing to load, so the screen closes with a
        // toast.
        if (TextUtils.isEmpty(diskId) && shareLink == null) {
            Toast.makeText(getActivity(), "diskId and diskModel is null!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // A link alone is wrapped in a new DiskShareModel so the share lookup in
            // loadDiskModelFromRemote can run.
            if (shareModel == null && shareLink != null) {
                shareModel = new DiskShareModel();
                shareModel.setLink(shareLink);
            }
        }

        loadDiskModelFromRemote();
    }

    /**
     * Fills the header, then either starts preview or shows the download state. Option visibility
     * is set in order: download permission, server flags, share-link overrides, the save flag, and
     * finally the bar itself.
     */
    protected void setViews() {
        headBarTitleView.setText(diskModel.getName());
        iconView.setImageResource(FileUtil.getFileLargeIconByName(diskModel.getName()));
        nameView.setText(diskModel.getName());
        sizeView.setText(sizeString == null ? FileUtil.getFileSize(diskModel.getSize()) : sizeString);

        // Opening stays disabled until setViews2 or a successful preview enables it again.
        setOpenEnabled(false);

        if (diskModel.isPreviewAble())
            tryPreview();
        else
            setViews2();

        noDownloadPermission();
        // 服务器配置
        downloadOptionView.setVisibility(diskModel.isDownloadAble() ? View.VISIBLE : View.GONE);
        shareOptionView.setVisibility(diskModel.isShareAble() ? View.VISIBLE : View.GONE);
        deleteOptionView.setVisibility(diskModel.isDeleteAble() ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(shareLink)) {
            shareOptionView.setVisibility(View.GONE);
            deleteOptionView.setVisibility(View.GONE);
        }

        if (isShowSaveBtn) {
            saveFileOptionView.setVisibility(View.VISIBLE);
        }

        // Recomputed last, so the bar reflects every visibility change made above.
        setOperateBarVisibility();
    }

    /**
     * Removes the open button and the download strip when the file may not be downloaded, then
     * recomputes whether the option bar has anything left to show.
     */
    private void noDownloadPermission() {
        if (diskModel != null && !diskModel.isDownloadAble()) {
            openOptionView.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
        }
        setOperateBarVisibility();
    }

    /**
     * Fallback view used when preview is unavailable, has failed, or a download has ended. It
     * clears the preview container, sets the status text, and sets the download label and bar from
     * the local download record.
     */
    protected void setViews2() {

        hideContainerLayout();

        downloadDiskModel = DownloadDiskModel.getById(diskModel.getId());
        if (TextUtils.isEmpty(diskModel.getPreviewStatus())) {
            previewStatusView.setText(getString2(R.string.file_not_preview));
        } else
            previewStatusView.setText(diskModel.getPreviewStatus());

        if (downloadDiskModel == null) {
            setDownloadText(getString2(R.string.start_download));
        } else {
            // The download record does not carry these share flags, so they are copied from the
            // server model before the record replaces diskModel.
            downloadDiskModel.setPrivateShareAble(diskModel.isPrivateShareAble());
            downloadDiskModel.setOpenShareAble(diskModel.isOpenShareAble());
            diskModel = downloadDiskModel;
            File file = downloadDiskModel.getFile();
            // An existing file always counts as state 90, whatever the stored state was.
            if (file.exists())
                downloadDiskModel.setState(90);

            // State 80 shows the failure text and resets the in-memory state to 0.
            if (downloadDiskModel.getState() == 80) {
                setDownloadText(getString2(R.string.download_fail));
                downloadDiskModel.setState(0);
            } else if (downloadDiskModel.getState() == 90) {
                if (!file.exists()) {
                    setDownloadText(getString2(R.string.file_not_exist));
                    downloadDiskModel.setState(0);
                } else {
                    setDownloadText(getString2(R.string.click_open));
                }
            } else {
                // Partial progress comes from the temp file. For example, 2,500,000 of 10,000,000
                // bytes gives 25.
                File tmpFile = downloadDiskModel.getTmpFile();
                setProgress((int) ((tmpFile.length() * 100.0d / diskModel.getSize())));
                // For a download that is still running, a new observer is attached so the bar
                // keeps moving. Otherwise the label offers a restart.
                if (DiskSdkClient.getInstance().isDownloading(downloadDiskModel)) {
                    DiskSdkClient.getInstance().putDownloadProgress(downloadDiskModel, createProgressInfoSubscriber());
                    downloadTextView.setText(getString2(R.string.pause_download));
                } else {
                    downloadTextView.setText(getString2(R.string.re_download));
                }
            }
        }

        // Checked again because diskModel may now be the download record, whose download flag may
        // differ.
        if (!diskModel.isDownloadAble()) {
            //不允许下载
            noDownloadPermission();
        }

        setOpenEnabled(true);
    }

    /**
     * Every status label set through here also resets the progress bar to empty.
     */
    protected void setDownloadText(String text) {
        downloadTextView.setText(text);
        setProgress(0);
    }

    /**
     * Scales progressView's width to a percentage of the strip. For example, a 600 px strip at 45
     * gives 270 px.
     */
    protected void setProgress(int progress) {
        // Before the first layout pass the measured width is 0. Measuring with unspecified specs
        // gives a width to scale against.
        if (downloadLayout.getMeasuredWidth() == 0) {
            downloadLayout.measure(0, 0);
        }
        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
        lp.width = downloadLayout.getMeasuredWidth() * progress / 100;
        progressView.setLayoutParams(lp);
    }

    /**
     * Reuses a cached preview when it is still valid, otherwise downloads a new one. A stored
     * record marked not previewable skips straight to setViews2 with its status.
     */
    protected void tryPreview() {
            DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
            if (diskPreviewModel != null) {
                if (!diskPreviewModel.isPreviewAble()) {
                    if (!TextUtils.isEmpty(diskPreviewModel.getPreviewStatus())) {
                        diskModel.setPreviewStatus(diskPreviewModel.getPreviewStatus());
                    }
                    setViews2();
                    return;
                }
                File file = diskPreviewModel.getPreviewFile();
                // A cached file is reused only when its type is not "wopi", the file exists, and
                // its version equals the current file's. Otherwise it is downloaded again.
                if (!"wopi".equals(diskPreviewModel.getPreviewType()) && file != null && file.exists()
                        && diskPreviewModel.getVersion() != null && diskPreviewModel.getVersion().equals(diskModel.getVersion())) {
                    preview();
                    return;
                }
            }

            previewProgressTextView.setVisibility(View.VISIBLE);

            // The preview download starts on its own thread, and each callback below posts its UI
            // work with runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        DiskSdkClient.getInstance().downloadPreview(DirectoryUtil.getDiskPreviewDir(), shareLink, shareModel, diskModel,
                                new DisposableObserver<ProgressInfo>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        // A failure that arrives after the screen has closed is
                                        // dropped.
                                        if (getActivity() == null || getActivity().isFinishing())
                                            return;

                                        // A status saved on the preview record takes priority over
                                        // the formatted exception text.
                                        String errorMsg = CustomException.formatMessage(e, getString2(R.string.file_not_preview));
                                        DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
                                        if (diskPreviewModel != null && !TextUtils.isEmpty(diskPreviewModel.getPreviewStatus()))
                                            errorMsg = diskPreviewModel.getPreviewStatus();
                                        diskModel.setPreviewStatus(errorMsg);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setViews2();
                                                previewProgressTextView.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNext(final ProgressInfo progressInfo) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                previewProgressTextView.setText(StringUtil.format(getString2(R.string.being_loading), progressInfo.getPercent()));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onComplete() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                preview();
                                                previewProgressTextView.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setViews2();
                            }
                        });
                    }
                }
            }.start();
    }

    /**
     * Builds a viewer for the cached preview based on its type and places it in containerLayout.
     * Success marks the screen as previewing. An OutOfMemoryError sets a file-too-large status,
     * and any other Throwable, including an unknown type, returns to setViews2.
     */
    protected void preview() {
        final DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
        try {
            if ("pdf".equals(diskPreviewModel.getPreviewType())) {
                PDFView pdfView = new PDFView(getActivity());
                pdfView.openFile(diskPreviewModel.getPreviewLocalPath());
                showContainerLayout(pdfView);
            } else if ("image".equals(diskPreviewModel.getPreviewType())) {
                String path = diskPreviewModel.getPreviewLocalPath();
                PhotoView photoView = new PhotoView(getActivity());
                // Universal Image Loader needs a file-scheme URI for a local path, so the path is
                // wrapped first.
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), photoView);
                showContainerLayout(photoView);
            } else if ("gif".equals(diskPreviewModel.getPreviewType())) {
                String path = diskPreviewModel.getPreviewLocalPath();
                GifImageView gifImageView = new GifImageView(getActivity());
                gifImageView.setBytes(FileUtil.File2byte(path));
                showContainerLayout(gifImageView);
                // Animation starts after the view is attached to the container.
                gifImageView.startAnimation();
            } else if ("html".equals(diskPreviewModel.getPreviewType())) {
                File file = new File(diskPreviewModel.getPreviewLocalPath());
                CharsetDetector det = new CharsetDetector();
                TextLoader textLoader = TextLoader.create(getActivity(), Uri.fromFile(file), "simplified_chinese");
                String data = textLoader.read(det);
                // Text over 10,000,000 characters is rejected by throwing OutOfMemoryError, which
                // routes it to the file-too-large status below.
                if (data.length() > 10000000)
                    throw new OutOfMemoryError();
                WebView webView = new WebView(getActivity());
                showContainerLayout(webView);
                // The charset found by CharsetDetector during read is passed on, so the WebView
                // decodes the data the same way.
                webView.loadDataWithBaseURL(null, data, "text/html", det.getCharset(), null);
            } else if ("text".equals(diskPreviewModel.getPreviewType())) {
                File file = new File(diskPreviewModel.getPreviewLocalPath());
                CharsetDetector det = new CharsetDetector();
                TextLoader textLoader = TextLoader.create(getActivity(), Uri.fromFile(file), "simplified_chinese");
                String data = textLoader.read(det);
                int padding = UnitConverter.dip2px(getActivity(), 10);
                ScrollView scrollView = new ScrollView(getActivity());
                scrollView.setBackgroundColor(0xFFFFFFFF);
                TextView textView = new TextView(getActivity());
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextColor(Color.BLACK);
                scrollView.addView(textView);
                showContainerLayout(scrollView);
                textView.setText(data);

            } else if ("wopi".equals(diskPreviewModel.getPreviewType())) {
                // For "wopi" the stored path is loaded as a URL in a WebView with JavaScript, DOM
                // storage and pinch zoom enabled, and without on-screen zoom controls.
                WebView webView = new WebView(getActivity());
                showContainerLayout(webView);
                webView.clearSslPreferences();
                webView.setHapticFeedbackEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLightTouchEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setDatabaseEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                webView.setWebViewClient(new BGWebViewClient());

                webView.loadUrl(diskPreviewModel.getPreviewLocalPath());
            } else
                throw new Exception("unkonw previewType!");


            isPreviewing = true;
            setOpenEnabled(true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            diskModel.setPreviewStatus(getString2(R.string.file_to_large));
            setViews2();
        } catch (Throwable e) {
            e.printStackTrace();
            setViews2();
        }
    }

    /**
     * Adds the viewer to fill the container and attaches the landscape scroll listener, which
     * hides and shows the bars.
     */
    protected void showContainerLayout(View contentView) {
        splitLineView.setVisibility(View.INVISIBLE);
        if (contentView != null) {
            containerLayout.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentView.setOnTouchListener(createScrollListener());
        }
        containerLayout.setVisibility(View.VISIBLE);
    }

    protected void hideContainerLayout() {
        // Late worker callbacks can arrive while the activity is closing; touching views then is
        // skipped.
        if (getBaseActivity().isFinishing())
            return;
        theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
        downloadOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_download_b_selector);
        shareOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_share_b_selector);
        deleteOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_delete_b_selector);
        openOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_open_b_selector);
        saveFileOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_save_b_selector);
        optionBarLayout.setBackgroundColor(0xFFF7F7F7);
        splitLineView.setVisibility(View.VISIBLE);
        previewProgressTextView.setVisibility(View.INVISIBLE);
        containerLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initWithThemes() {
    }

    /**
     * The build-time save flag overrides server permissions for save, open and download. The bar
     * is shown only if some option remains visible.
     */
    protected void setOperateBarVisibility() {
        if (!ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE) {
            saveFileOptionView.setVisibility(View.GONE);
            openOptionView.setVisibility(View.GONE);
            downloadOptionView.setVisibility(View.GONE);
        }
        optionBarLayout.setVisibility(hasOperations() ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts the five option buttons only; the download strip does not keep the bar visible.
     */
    protected boolean hasOperations(){
        return  saveFileOptionView.getVisibility() == View.VISIBLE
                || openOptionView.getVisibility() == View.VISIBLE
                || downloadOptionView.getVisibility() == View.VISIBLE
                || shareOptionView.getVisibility() == View.VISIBLE
                || deleteOptionView.getVisibility() == View.VISIBLE;
    }

    /**
     * Records the flag only; no other method shown here changes views from it.
     */
    protected void setOpenEnabled(boolean openEnabled) {
        this.openEnabled = openEnabled;
    }

    protected void popupCommondialog(String content) {
        CommonDialog commonDialog = new CommonDialog(getActivity());
        // The confirm button opens the transfer list (Disk2TransportFragment) in a new activity.
        // The close button does nothing else.
        commonDialog.showCommonDialog(getString2(R.string.hint_message), false, content, getString2(R.string.close), UITools.getLocaleTextResource(R.string.see_list), new Method.Action1<String>() {
            @Override
            public void invoke(String param) {
                Intent intent = NormalFragmentActivity.makeIntent(Disk2DetailFragment.this.getActivity(), Disk2TransportFragment.class);
                getContext().startActivity(intent);
            }
        }, null,false);
    }

    /**
     * In landscape, a downward drag larger than distance shows the head bar and option bar, and an
     * upward drag hides them. For example, at density 2 the threshold is 20 px, and moves of 8, 8
     * and 8 px total 24, which passes it.
     */
    protected View.OnTouchListener createScrollListener(){
        return new View.OnTouchListener() {
            float lastY;
            float downCount, upCount;
            int screenOrientation;
            // Threshold of 10 dp converted to pixels. Bar toggling needs a drag beyond this amount
            // in one direction.
            int distance = UnitConverter.dip2px(10);
            boolean hasOperations;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 float y;
                 y = event.getRawY();
                 switch (event.getAction()) {
                     case MotionEvent.ACTION_DOWN:
                         // Orientation and option availability are sampled once per gesture, when
                         // the finger goes down.
                         screenOrientation = getActivity2().getResources().getConfiguration().orientation;
                         hasOperations = hasOperations();
                         break;
                     case MotionEvent.ACTION_MOVE:
                         if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
                             break;
                         float dy = y - lastY;
                         // A change of direction zeroes the opposite counter, so only a continuous
                         // drag in one direction can reach the threshold.
                         if (dy > 0) {
                             downCount += dy;
                             upCount = 0;
                         } else if (dy < 0) {
                             upCount -= dy;
                             downCount = 0;
                         }
                         if (downCount > distance && headBarLayout.getVisibility() == View.GONE) {
                             headBarLayout.setVisibility(View.VISIBLE);
                             if(hasOperations)
                                 optionBarLayout.setVisibility(View.VISIBLE);
                             // Both counters restart after a toggle, so a long drag toggles at
                             // most once per threshold distance.
                             downCount = upCount = 0;
                         } else if (upCount > distance && headBarLayout.getVisibility() == View.VISIBLE) {
                             headBarLayout.setVisibility(View.GONE);
                             if(hasOperations)
                                 optionBarLayout.setVisibility(View.GONE);
                             downCount = upCount = 0;
                         }
                         break;
                     case MotionEvent.ACTION_UP:
                     case MotionEvent.ACTION_CANCEL:
                         break;
                 }
                 // lastY is updated on every event, including ACTION_DOWN, so the first move is
                 // measured from the touch point.
                 lastY = y;
                 // Returning false leaves the event unconsumed, so the viewer still scrolls and
                 // zooms normally.
                 return false;
            }
        };
    }
}
