/*
 * Shows a swipeable full-screen browser over a list of images and videos, and offers actions on
 * the item shown: open, save to the gallery, save to cloud storage, share to a blog or chat, scan
 * for a QR code, add to collections and jump to the source message. A caller pushes the list onto
 * the static fileDataStack before starting the screen, and initData pops it together with the
 * intent flags. The inner ImagePagerAdapter builds one page per entry, loading images as a
 * thumbnail first with an optional original, and autoplaying only the first video shown. A
 * cancel-message broadcast closes the browser when the item on screen belongs to a cancelled
 * message, and onDestroy releases the video players.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.animate.AnimationUtil;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.CMFileUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.model.collection.ImageCollectionContent;
import com.quaviro.sled.model.collection.VideoCollectionContent;
import com.quaviro.sled.model.message.FileStorageMessageContent;
import com.quaviro.sled.model.message.RemoteVideoMessageContent;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.QDecoderHandler;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.SysOpenFileUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.BaseImageView;
import com.quaviro.sled.view.BaseViewPager;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.MyVideoView;
import com.quaviro.sled.view.ProgressDialog;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.nostra13.universalimageloader.extension.ThumbObject;
import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.Callable;

import javax.activation.MimeType;

import rx.extension.RxHelper;

/**
 * The list being browsed is shared by the pager adapter, the delete button, the action menu and
 * the cancel-message handling, so removing an entry from dataList changes what all of them see.
 */
public class ImageBrowserFragment extends CMBaseFragment {

    /**
     * Hand-off channel for the list to browse: a caller pushes a list, and initData pops the top
     * one. Each pushed list is therefore consumed by exactly one browser, and if nothing was
     * pushed the browser opens with an empty list.
     */
    public static Stack<List<FileModel>> fileDataStack = new Stack<>();

    /**
     * Target size for thumbnails, passed in this order (1280 high, 720 wide) to ThumbObject and to
     * the storage client's thumbnail download.
     */
    protected int thumbImageHeight = 1280, thumbImageWidth = 720;
    protected View closeView;
    protected TextView headTitle;
    protected View icOperateView;
    protected View delView;
    protected View tipView;
    protected BaseViewPager viewPager;
    protected ImagePagerAdapter adapter;
    /**
     * Starts as the "currIndex" intent extra and is then kept current by the adapter's
     * setPrimaryItem; imageOperate uses it to pick the file the menu acts on.
     */
    protected int currIndex;
    protected List<FileModel> dataList;
    protected boolean deleteEnable;
    protected boolean isCollectEnable;
    protected boolean readOnly;
    /**
     * Stays true until the pager first reports a primary page. While true, getView autoplays the
     * video at currIndex, and onChangeIndex leaves the video views alone.
     */
    protected boolean videoFirstStartFlag = true;
    protected boolean videoMuteOnFirstPlay = false;
    /**
     * Last state reported by the pager; the cancel-message receiver defers its work while this is
     * SCROLL_STATE_DRAGGING.
     */
    protected int scrollState;
    /**
     * Cancelled messages received by broadcast. handleCancelMsg scans all of them against the item
     * on screen each time it runs.
     */
    protected List<DMessageModel> cancelMsgList = new ArrayList<>();

    /**
     * Unlocks rotation for this screen, then calls initData before inflating the layout. dataList
     * must be set before initViews and the adapter read its size.
     */
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity2().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Resources resources = getActivity2().getResources();
        Configuration config = resources.getConfiguration();
        config.orientation= Configuration.ORIENTATION_UNDEFINED;
        config.setTo(config);
        // initData pops from the static stack, so calling it a second time would take another
        // caller's list or leave an empty one.
        initData();
        return inflater.inflate(R.layout.activity_image_browser, null);
    }

    /**
     * After a rotation, an image page is rebuilt through notifyDataSetChanged, whose POSITION_NONE
     * answers make the pager recreate its pages for the new orientation. Video pages are left
     * running.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Bails out on an empty list, a pager not yet created, or a current item past the end of
        // the list, for example after a deletion has shrunk the list.
        if(dataList == null || dataList.isEmpty() || viewPager == null || viewPager.getCurrentItem() >= dataList.size())
            return;
        FileModel fileModel = dataList.get(viewPager.getCurrentItem());
        if(fileModel != null && fileModel.getFileType() == FileModel.FILE_TYPE_IMAGE){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the intent extras. The defaults are index 0, editable, no delete button, collecting
     * allowed and sound on for the first video.
     */
    protected void initData(){
        Intent intent = getIntent();
        currIndex = intent.getIntExtra("currIndex", 0);
        readOnly = intent.getBooleanExtra("readOnly", false);
        deleteEnable = intent.getBooleanExtra("deleteEnable", false);
        isCollectEnable = intent.getBooleanExtra("isCollectEnable", true);
        videoMuteOnFirstPlay = intent.getBooleanExtra("videoMuteOnFirstPlay", false);
        if(fileDataStack.size() > 0){
            dataList = fileDataStack.pop();
        }
        // With no pushed list, an empty list keeps getCount and showPageInfo from failing; the
        // counter then shows "1/0".
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
    }

    /**
     * Shows the counter for the starting page and hides the operate button when read-only.
     * INVISIBLE keeps the button's space in the layout. Registers for cancel-message broadcasts
     * that feed cancelMsgList.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPageInfo(currIndex);
        icOperateView.setVisibility(readOnly ? View.INVISIBLE : View.VISIBLE);
        delView.setVisibility(deleteEnable ? View.VISIBLE : View.INVISIBLE);
        IntentFilter intentFilter = new IntentFilter(CommonStatic.ACTION_CANCEL_MESSAGE);
        registerReceiver(onCancelMsgReceiver, intentFilter);
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeView = findViewById(R.id.close_view);
        headTitle = (TextView) findViewById(R.id.current_number);
        // Starts hidden; showPageInfo fades it in and hidePageInfo fades it out again.
        headTitle.setVisibility(View.INVISIBLE);
        tipView = findViewById(R.id.tip_view);
        icOperateView = findViewById(R.id.ic_operate_view);
        delView = findViewById(R.id.del_view);
        viewPager = (BaseViewPager) findViewById(R.id.view_pager);
        tipView.setVisibility(View.INVISIBLE);
        // The adapter is attached before setCurrentItem, so the starting page is built from
        // dataList with currIndex already known to getView.
        viewPager.setAdapter(adapter = new ImagePagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Each page change resets the running videos and shows the counter through the
                // adapter's onChangeIndex.
                adapter.onChangeIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                scrollState = i;
                // Cancellations that arrived while the user was dragging are handled once the drag
                // ends, either settling or idle.
                if(i == ViewPager.SCROLL_STATE_IDLE || i == ViewPager.SCROLL_STATE_SETTLING) {
                    handleCancelMsg();
                }
            }
        });
        viewPager.setCurrentItem(currIndex);
        int count = dataList.size();
    }

    /**
     * Fades the page counter out over 200 ms. showPageInfo posts it one second after the counter
     * was last shown.
     */
    protected Runnable hidePageInfo = new Runnable() {
        @Override
        public void run() {
            AnimationUtil.hide(headTitle, 200, null);
        }
    };

    /**
     * Shows a 1-based counter, so index 2 of 5 items reads "3/5". Pending hides are removed before
     * a new one is posted, so quick page changes keep the counter visible until one second after
     * the last change.
     */
    public void showPageInfo(int index){
        int count = dataList.size();
        BaseApplication.uiHandler.removeCallbacks(hidePageInfo);
        BaseApplication.uiHandler.postDelayed(hidePageInfo, 1000);
        headTitle.setText((index + 1) + "/" + count);
        AnimationUtil.show(headTitle, 200, null);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the close control ends the screen; image and video pages close the same
                // way on a single tap.
                finish();
            }
        });
        icOperateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageOperate();
            }
        });
        // Deletes the current entry from the in-memory list only. Removing the last remaining
        // entry clears the list and closes the browser, because a pager with no pages would be
        // left on screen.
        delView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(dataList.size() == 1) {
                    dataList.clear();
                    viewPager.getAdapter().notifyDataSetChanged();
                    finish();
                    return;
                }
                // After the removal, notifyDataSetChanged rebuilds the pages and the counter is
                // redrawn from whatever page the pager now reports as current.
                dataList.remove(viewPager.getCurrentItem());
                viewPager.getAdapter().notifyDataSetChanged();
                showPageInfo(viewPager.getCurrentItem());
            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    /**
     * Builds the long-press or operate menu for the item at currIndex. menuList and actionList
     * grow in lockstep, and the index chosen in the ActionSheet is used directly into actionList,
     * so every label must be added together with its action. Any exception while building the menu
     * is only logged, and no sheet appears.
     */
    protected void imageOperate(){
        try {
            final FileModel fileModel = dataList.get(currIndex);
            // Resolved once to decide which entries appear. The save action resolves it again when
            // chosen, because the cached copy may have appeared or vanished in the meantime.
            final File localFile = tryGetFile(fileModel);
            List<String> menuList = new ArrayList<>();
            final List<Method.Action> actionList = new ArrayList<>();
            // Opening in an external viewer needs both the global save permission and a local
            // copy; if no app can handle the intent, a long toast asks the user to install one.
            if(ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE && localFile != null) {
                menuList.add(UITools.getLocaleTextResource(R.string.open_from_album));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        try {
                            Intent intent = SysOpenFileUtil.getImageFileIntent(localFile);
                            startActivity(intent);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            BaseApplication.Instance.postToast(R.string.install_relate_app, Toast.LENGTH_LONG);
                        }
                    }
                });
            }

            boolean saveLocalEnable = ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE;
            if(saveLocalEnable && localFile != null) {
                menuList.add(UITools.getLocaleTextResource(R.string.save_file_to_album));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        File saveFile = tryGetFile(fileModel);
                        if (saveFile != null) {
                            saveLocalFile(fileModel, saveFile);
                        } else {
                            Toast.makeText(getActivity(), R.string.image_load_fail_not_save_local, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // Cloud saving is switched off for a video whose disk id is an http URL, and it needs
            // a non-empty disk id in every case.
            boolean saveDiskEnable = ATCompileUtil.DISK_ENABLED;
            if(fileModel.getFileType() == FileModel.FILE_TYPE_VIDEO && HttpRequest.isStartWithHTTP(fileModel.getDiskId()))
                saveDiskEnable = false;
            if(saveDiskEnable && !TextUtils.isEmpty(fileModel.getDiskId())) {
                String savDisk = UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage);
                menuList.add(savDisk);
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        // A remote file that is neither a stored id nor already downloaded cannot
                        // be uploaded, so the user is asked to download it first.
                        if(!canUploadToNewDisk(fileModel)){
                            Toast.makeText(getActivity(), R.string.please_download_image_upload, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final BaseActivity activity = getBaseActivity();
                        final Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(getActivity());
                        // The directory picker returns the chosen "fullPath" and an "uploadAble"
                        // flag; without upload rights nothing is sent.
                        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                if (resultCode == BaseActivity.RESULT_OK) {
                                    final String dir = data.getStringExtra("fullPath");
                                    boolean uploadAble = data.getBooleanExtra("uploadAble", false);
                                    if (!uploadAble) {
                                        Toast.makeText(getActivity(), R.string.no_upload_permission, Toast.LENGTH_SHORT).show();
                                    } else {
                                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.uploading));
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        // The upload blocks, so it runs on a plain thread. Any
                                        // Throwable is kept in ex, and the result is shown on the
                                        // UI thread, where the non-cancelable dialog turns into
                                        // success or error.
                                        new Thread() {
                                            Throwable ex;
                                            public void run() {
                                                super.run();
                                                try {
                                                    uploadNewDisk(fileModel, dir);
                                                } catch (Throwable e) {
                                                    ex = e;
                                                    e.printStackTrace();
                                                }
                                                BaseApplication.uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ex == null)
                                                            progressDialog.success(UITools.getLocaleTextResource(R.string.upload_success), null);
                                                        else
                                                            progressDialog.error(CustomException.formatMessage(ex, UITools.getLocaleTextResource(R.string.upload_fail)), null);
                                                    }
                                                });
                                            }
                                        }.start();
                                    }
                                }
                            }
                        });
                    }
                });
            }

            if(ATCompileUtil.MICROBLOG_ENABLED){
                menuList.add(UITools.getLocaleTextResource(R.string.share_to_blog));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(getActivity());
                        // A local file is handed over by path. A remote one is described by a
                        // BlogResourceModel, with type 0 for images and 1 for anything else.
                        if(fileModel.getLocatedType() == FileModel.LOCATED_TYPE_LOCAL){
                            intent.putExtra("picPath", fileModel.getFilePath());
                        }else {
                            BlogResourceModel blogResourceModel = new BlogResourceModel();
                            // a received file's bare id is a stored file, which the blog takes as store://id
                            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(fileModel.getDiskId());
                            blogResourceModel.setResourceUrl(scheme == ImageDownloader.Scheme.UNKNOWN ? ImageDownloader.Scheme.STORE.wrap(fileModel.getDiskId()) : fileModel.getDiskId());
                            blogResourceModel.setResourceThumb(fileModel.getThumbPath());
                            // Size text is attached only when the size is known, that is, greater
                            // than zero.
                            if(fileModel.getFileSize() > 0)
                                blogResourceModel.setResourceSize(FileUtil.getFileSize(fileModel.getFileSize()));
                            if(fileModel.getFileType() == FileModel.FILE_TYPE_IMAGE)
                                blogResourceModel.setResourceType(0);
                            else
                                blogResourceModel.setResourceType(1);
                            intent.putExtra("blogResourceModel", blogResourceModel);
                        }
                        startActivity(intent);
                    }
                });
            }

            // Share-to-chat is the one entry present for every item, so the menu is never empty.
            menuList.add(UITools.getLocaleTextResource(R.string.share_to_chat));
            actionList.add(new Method.Action() {
                @Override
                public void invoke() {
                    shareToChat(fileModel);
                }
            });

            // QR scanning is offered only for images, and it runs on the resolved local copy.
            if(fileModel.getFileType() == FileModel.FILE_TYPE_IMAGE) {
                menuList.add(UITools.getLocaleTextResource(R.string.try_identify_qr_code));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        File savedFile = tryGetFile(fileModel);
                        if (savedFile != null) {
                            QDecoderHandler.tryHandlerImage(getActivity(), savedFile.getAbsolutePath());
                        } else {
                            Toast.makeText(getActivity(), R.string.open_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            if(isCollectEnable){
                menuList.add(UITools.getLocaleTextResource(R.string.add_to_collection));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        addCollection(fileModel);
                    }
                });
            }
            // The jump to the chat appears only when the item carries a message id and that
            // message is found by DMessageModel.getById.
            if(!TextUtils.isEmpty(fileModel.getInlineMsgId())){
                final DMessageModel msgModel = DMessageModel.getById(fileModel.getInlineMsgId());
                if(msgModel != null) {
                    menuList.add(UITools.getLocaleTextResource(R.string.find_in_chat));
                    actionList.add(new Method.Action() {
                        @Override
                        public void invoke() {
                            // The chat screen is started 200 ms later through the UI handler,
                            // after the action sheet has been told to hide.
                            BaseApplication.uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = ModuleApiManager.getMsgCenterApi().makeChatIntentNewInstance(getContext(), msgModel.getTalkWithCompany(), msgModel.getTalkWithId(),
                                            msgModel.getTalkWithName(), msgModel.getTalkWithType());
                                    intent.putExtra("toMsg", msgModel);
                                    getContext().startActivity(intent);
                                }
                            }, 200);
                        }
                    });
                }
            }
            String[] menuItems = new String[menuList.size()];
            menuItems = menuList.toArray(menuItems);
            final ActionSheet actionSheet = new ActionSheet(getActivity());
            // The sheet is hidden before the action runs, so an action that opens another screen
            // or dialog does not sit under the sheet.
            actionSheet.show(menuItems, new Method.Action1<Integer>() {
                @Override
                public void invoke(Integer index) {
                    actionSheet.hide();
                    actionList.get(index).invoke();
                }
            });
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Local files can always be uploaded. Remote ids with an unknown or store scheme are shared by
     * id in uploadNewDisk, so no bytes are needed. Any other remote file needs a downloaded copy,
     * first in the unlimited disc cache and then wherever tryGetFile finds one.
     */
    protected boolean canUploadToNewDisk(FileModel fileModel){
        if(fileModel.getLocatedType() == FileModel.LOCATED_TYPE_LOCAL)
            return true;
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(fileModel.getFilePath());
        if(scheme == ImageDownloader.Scheme.UNKNOWN || scheme == ImageDownloader.Scheme.STORE){
            return true;
        }

        File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(fileModel.getFilePath());
        if(!file.exists())
            file = tryGetFile(fileModel);
        return file != null && file.exists();
    }

    /**
     * Runs on the worker thread started in imageOperate, and any Throwable it raises becomes the
     * error shown in the progress dialog. Stored remote files are shared by id; everything else is
     * uploaded from a local copy.
     */
    protected void uploadNewDisk(FileModel fileModel, String dir) throws Throwable {
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(fileModel.getDiskId());
        if(fileModel.getLocatedType() != FileModel.LOCATED_TYPE_LOCAL && (scheme == ImageDownloader.Scheme.UNKNOWN || scheme == ImageDownloader.Scheme.STORE)){
            // Already stored remotely: share the stored file into the disk directory
            String fileId = scheme.crop(fileModel.getDiskId());
            // The target path is the chosen directory plus the file name. An image name with no
            // extension gets ".jpg", and a video not ending in ".mp4" gets it, so video "clip" in
            // "/docs" becomes "/docs/clip.mp4".
            String dirpath = dir + "/" + fileModel.getFilename();
            if(fileModel.getFileType() == FileModel.FILE_TYPE_IMAGE){
                if(TextUtils.isEmpty(FileUtil.getFileExtentions(dirpath)))
                    dirpath += ".jpg";
            }else if(fileModel.getFileType() == FileModel.FILE_TYPE_VIDEO){
                if(!dirpath.endsWith(".mp4"))
                    dirpath += ".mp4";
            }
            FileStorageClient.getInstance().shareToNewDisk(fileId, dirpath);
        }else{
            File file;
            // Local files upload from their own path, and remote ones from their copy in the
            // unlimited disc cache, which canUploadToNewDisk has checked beforehand.
            if(fileModel.getLocatedType() == FileModel.LOCATED_TYPE_LOCAL)
                file = new File(fileModel.getFilePath());
            else
                file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(fileModel.getFilePath());
            String name = fileModel.getFilename();
            if (TextUtils.isEmpty(name)) {
                name = file.getName();
            }
            String ext = FileUtil.getFileExtentions(name);
            if (TextUtils.isEmpty(ext)) {
                // No extension in the name: derive it from the decoded image mime type
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding bounds only reads the header, which is enough to get outMimeType
                // without allocating pixels. For "image/png" the subtype gives "png", so "photo"
                // becomes "photo.png". A non-image or unknown type leaves the name unchanged.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (!TextUtils.isEmpty(options.outMimeType)) {
                    MimeType mimeType = new MimeType(options.outMimeType);
                    if ("image".equals(mimeType.getPrimaryType())) {
                        ext = mimeType.getSubType();
                    }
                }
                if (!TextUtils.isEmpty(ext)) {
                    name = name + "." + ext;
                }
            }
            // An existing upload record for the same local path and target directory is reused, so
            // repeating the action updates that record instead of adding another. Name and size
            // are refreshed on every attempt, and the record is saved before the upload starts.
            UploadDiskModel uploadDiskModel = UploadDiskModel.getSingle(file.getAbsolutePath(), dir);
            if(uploadDiskModel == null) {
                uploadDiskModel = new UploadDiskModel();
                uploadDiskModel.setLocalPath(file.getAbsolutePath());
                uploadDiskModel.setLastModified(file.lastModified());
                uploadDiskModel.setTargetDir(dir);
            }
            uploadDiskModel.setName(name);
            uploadDiskModel.setSize(file.length());
            uploadDiskModel.save();
            DiskSdkClient.getInstance().upload(uploadDiskModel, null);
        }
    }

    /**
     * Adds the item to the user's collections behind a non-cancelable progress dialog. The work is
     * deferred so it runs on the io scheduler when subscribed: a local file is first stored to get
     * a file id, a remote one reuses its disk id, and the collection request is awaited
     * synchronously. Success or failure is shown on the main thread.
     */
    protected void addCollection(final FileModel fileModel){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.add_to_collection));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Observable.defer(new Callable<ObservableSource<String>>() {
            @Override
            public ObservableSource<String> call() throws Exception {
                String fileId = null;
                if(fileModel.getLocatedType() == FileModel.LOCATED_TYPE_LOCAL) {
                    // Only local files are uploaded here, and the returned storage id is what the
                    // collection entry points to.
                    PutFileResponseContext responseContext = FileStorageClient.getInstance().putFile(fileModel.getFilename(), new File(fileModel.getFilePath()), null, null, null);
                    fileId = responseContext.getFileId();
                }else {
                    fileId = fileModel.getDiskId();
                }
                return Observable.just(fileId);
            }
        })
        .map(new Function<String, DataResult2<Object>>() {
            @Override
            public DataResult2<Object> apply(String fileId) throws Exception {
                int sourceType = fileModel.getSourceType();
                String sourceId = fileModel.getSourceId();
                String sourceName = fileModel.getSourceName();
                String sourceDisplayName = fileModel.getSourceDisplayName();
                if(sourceType == -1){
                    // No source known: attribute the item to the logged-in user
                    DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                    // Source type 1 with the logged-in user's id and name replaces the -1
                    // "unknown" marker.
                    sourceType = 1;
                    sourceId = userModel.getUserId();
                    sourceName = userModel.getName();
                }
                // The display name falls back to the source name, which is also the user's name
                // when no source was known.
                if(TextUtils.isEmpty(sourceDisplayName))
                    sourceDisplayName = sourceName;
                UnityCollectionModel collectionModel = new UnityCollectionModel();
                collectionModel.setSourceType(sourceType);
                collectionModel.setSourceId(sourceId);
                collectionModel.setSourceName(sourceName);
                collectionModel.setSourceDisplayName(sourceDisplayName);
                // Videos use content type 4 and everything else type 3. The casts that follow rely
                // on getCollectionContent returning the content class for the type set just
                // before.
                if(fileModel.getFileType() == FileModel.FILE_TYPE_VIDEO) {
                    collectionModel.setContentType(4);
                    VideoCollectionContent videoCollectionContent = (VideoCollectionContent) collectionModel.getCollectionContent();
                    videoCollectionContent.setDownloadUrl(fileId);
                    videoCollectionContent.setFileName(fileModel.getFilename());
                    videoCollectionContent.setSize(fileModel.getFileSize());
                    videoCollectionContent.setExtension(fileModel.getExtension());
                    videoCollectionContent.setThumbnail(fileModel.getThumbPath());
                }else {
                    collectionModel.setContentType(3);
                    ImageCollectionContent imageCollectionContent = (ImageCollectionContent) collectionModel.getCollectionContent();
                    imageCollectionContent.setDownloadUrl(fileId);
                    imageCollectionContent.setFileName(fileModel.getFilename());
                    imageCollectionContent.setSize(fileModel.getFileSize());
                    imageCollectionContent.setExtension(fileModel.getExtension());
                }
                collectionModel.refreshByCollectionContent();
                // The request observable is resolved inside this io-thread map, so a failed
                // request surfaces in the error consumer below.
                return RxHelper.getNextFirstResult(UamApiService.Instance.addUnityCollection(collectionModel.toJsonObject()));
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<DataResult2<Object>>() {
            @Override
            public void accept(DataResult2<Object> objectDataResult2) throws Exception {
                progressDialog.success(UITools.getLocaleTextResource(R.string.favorite_success), null);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                progressDialog.error(CustomException.formatMessage(throwable, UITools.getLocaleTextResource(R.string.collect_fail)), null);
            }
        });
    }

    /**
     * Finds a readable local copy for the menu actions, in three steps: the file path as a file or
     * in the disc cache; then the image loader's file for that path, at thumbnail size, with local
     * paths wrapped in the file scheme; then the thumbnail path. It returns null when all fail or
     * any step throws.
     */
    private File tryGetFile(FileModel fileModel){
        try {
            File localFile = tryGetFileCore(fileModel, fileModel.getFilePath());
            if (localFile != null && localFile.exists()) {
                return localFile;
            }
            String path = fileModel.getFilePath();
            path = fileModel.getLocatedType() == FileModel.LOCATED_TYPE_LOCAL ? ImageDownloader.Scheme.FILE.wrap(path) : path;
            ThumbObject thumbObject = new ThumbObject(thumbImageHeight, thumbImageWidth);
            localFile = BGImageLoader.getInstance().getFile(path, thumbObject);
            if (localFile != null && localFile.exists()) {
                return localFile;
            }
            localFile = tryGetFileCore(fileModel, fileModel.getThumbPath());
            if (localFile != null && localFile.exists()) {
                return localFile;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an existing file or null, and null for an empty path. Videos ignore the path and use
     * the model's own getFile, so both calls from tryGetFile give the same result for a video.
     * Images try the path itself, then its entry in the unlimited disc cache.
     */
    private File tryGetFileCore(FileModel fileModel, String path){
        if (TextUtils.isEmpty(path))
            return null;
        File localFile;
        if (fileModel.getFileType() == FileModel.FILE_TYPE_VIDEO) {
            localFile = fileModel.getFile();
        } else {
            localFile = new File(path);
            if (!localFile.exists()) {
                localFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(path);
            }
        }
        if (localFile != null && localFile.exists()) {
            return localFile;
        }
        return null;
    }

    /**
     * Copies to the gallery off the UI thread, then toasts the destination path returned by
     * saveFileToGallery.
     */
    private void saveLocalFile(final FileModel fileModel, final File localFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String destPath = CMFileUtil.saveFileToGallery(localFile.getAbsolutePath(), fileModel.getFileType());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), StringUtil.format(UITools.getLocaleTextResource(R.string.have_saved_to), destPath), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }


    /**
     * Opens the contact multi-selector limited to chat targets (data type 7, with recent
     * conversations). On selection it confirms with a dialog that takes an optional note, then
     * sends one file message and possibly one text message per contact. Every branch of onSelected
     * returns true.
     */
    protected void shareToChat(final FileModel fileModel) {
        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
        paramContext.setTitle(UITools.getLocaleTextResource(R.string.select_contact));
        paramContext.setDataType(7);
        paramContext.setHasLatelyChatConversation(true);
        paramContext.setOnlyChatEnable(true);

        Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(baseActivity, paramContext, new IContactApi.OnMulitSelectedListener() {
            // Assigned after the confirmation dialog is created and read when Send is pressed, to
            // pick up the optional note.
            protected EditText editText;

            @Override
            public boolean onSelected(final Activity selectorActivity, final IContactApi.MulitSelectedResultContext resultContext) {
                // A missing network, an empty selection or a contact that cannot be chatted with
                // stops here with a toast or nothing, and the selector stays open.
                if (!NetworkUtil.checkNetwork(baseActivity)) {
                    Toast.makeText(BaseApplication.Instance, UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry), Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (resultContext == null || resultContext.getAllList() == null || resultContext.getAllList().isEmpty())
                    return true;

                OObject<String> errorMsg = new OObject<>();
                if (!ModuleApiManager.getMsgCenterApi().isCanChat(resultContext.getAllList(), errorMsg)) {
                    BaseApplication.Instance.postToast(errorMsg.get(), Toast.LENGTH_LONG);
                    return true;
                }

                ArrayList<String> names = new ArrayList<>();
                for (SelectorModel selectorModel : resultContext.getAllList()) {
                    names.add(selectorModel.getName());
                }
                CommonDialog2.Builder builder = new CommonDialog2.Builder(selectorActivity);
                builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
                // Selected names are joined with "、" into the confirmation text.
                builder.setMessage(StringUtil.format(UITools.getLocaleTextResource(R.string.sure_share_to), ArrayUtil.join(names, "、")));
                builder.isEdit(true);
                builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View view, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            return;
                        }
                        try {
                            String leaveMessage = editText.getText().toString();
                            // Messages are queued per contact, file first and then the note if one
                            // was typed. Two contacts with a note give four messages: file to A,
                            // note to A, file to B, note to B.
                            final Queue<DMessageModel> msgList = new LinkedList<>();
                            for (SelectorModel selectorModel : resultContext.getAllList()) {
                                DMessageModel messageModel = createMsg(selectorModel.getECode(), selectorModel.getId(), selectorModel.getName(), selectorModel.getTalkWithType());
                                msgList.offer(messageModel);
                                if (!TextUtils.isEmpty(leaveMessage)) {
                                    DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(selectorModel.getECode(), selectorModel.getId(), selectorModel.getName(), selectorModel.getTalkWithType(), BaseMessageModel.MSG_TYPE_TEXT, leaveMessage).toDModel();
                                    msgList.offer(msgEntity);
                                }
                            }
                            // Sends the queued messages one after another
                            final OObject<Boolean> sendFailed = new OObject<Boolean>(false);
                            // Sends one message per call. Both the success and the failure
                            // callback call run again, so messages go out one after another and a
                            // failure does not stop the rest. When the queue is empty, a single
                            // toast reports failure if any send failed, and success otherwise.
                            Runnable sendMessageRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    DMessageModel msgModel = msgList.poll();
                                    if (msgModel == null) {
                                        BaseApplication.Instance.postToast(UITools.getLocaleTextResource(sendFailed.get() ? R.string.share_fail : R.string.share_success), Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    // Each message is saved and broadcast locally before sending,
                                    // so open chat screens can show it while it is in flight.
                                    ModuleApiManager.getMsgCenterApi().saveMessage(msgModel);
                                    Intent intent = new Intent(CommonStatic.ACTION_SEND_MSG);
                                    intent.putExtra("msg", msgModel);
                                    BaseApplication.Instance.sendLocalBroadcast(intent);
                                    MessageService.getClient().sendDMessage(msgModel, new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            run();
                                        }
                                    }, new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            sendFailed.set(true);
                                            run();
                                        }
                                    });
                                }
                            };
                            sendMessageRunnable.run();
                            // The selector closes as soon as the first send starts; the remaining
                            // messages continue through the callbacks.
                            selectorActivity.finish();
                            BaseApplication.uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager.hideSoftInputFromWindow();
                                }
                            }, 200);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.share_fail), Toast.LENGTH_SHORT);
                        }
                    }

                    // Images become image messages. A video with a non-http disk id becomes a
                    // stored-video message, and any other video becomes a remote-video message.
                    // The thumbnail is copied into both video kinds.
                    protected DMessageModel createMsg(String talkCompany, String talkWithId, String talkWithName, int talkWithType) {
                        DMessageModel msgEntity;
                        if (fileModel.getFileType() == FileModel.FILE_TYPE_IMAGE) {
                            msgEntity = LinkMessageClient.createMsgModelStatic(talkCompany, talkWithId, talkWithName, talkWithType, BaseMessageModel.MSG_TYPE_IMAGE).toDModel();
                        } else {
                            if (!TextUtils.isEmpty(fileModel.getDiskId()) && !HttpRequest.isStartWithHTTP(fileModel.getDiskId())) {
                                msgEntity = LinkMessageClient.createMsgModelStatic(talkCompany, talkWithId, talkWithName, talkWithType, BaseMessageModel.MSG_TYPE_VIDEO).toDModel();
                                VideoMessageContent videoMessageContent = (VideoMessageContent) msgEntity.getMessageContent();
                                videoMessageContent.setThumbnail(fileModel.getThumbPath());
                            } else {
                                msgEntity = LinkMessageClient.createMsgModelStatic(talkCompany, talkWithId, talkWithName, talkWithType, BaseMessageModel.MSG_TYPE_REMOTE_VIDEO).toDModel();
                                RemoteVideoMessageContent remoteVideoMessageContent = (RemoteVideoMessageContent) msgEntity.getMessageContent();
                                remoteVideoMessageContent.setThumbnail(fileModel.getThumbPath());
                            }
                        }
                        // The cast treats all three content kinds as FileStorageMessageContent.
                        // Local files attach the file itself; remote ones carry the download id,
                        // with a store scheme cropped off, plus extension, name and size.
                        FileStorageMessageContent fileStorageMessageContent = (FileStorageMessageContent) msgEntity.getMessageContent();
                        if (fileModel.getLocatedType() == FileModel.LOCATED_TYPE_LOCAL) {
                            fileStorageMessageContent.setSendFile(new File(fileModel.getFilePath()));
                        } else {
                            String downloadUrl = fileModel.getDiskId();
                            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(downloadUrl);
                            if (scheme == ImageDownloader.Scheme.STORE) {
                                downloadUrl = scheme.crop(downloadUrl);
                            }
                            fileStorageMessageContent.setDownloadUrl(downloadUrl);
                            fileStorageMessageContent.setExtension(fileModel.getExtension());
                            fileStorageMessageContent.setFileName(fileModel.getFilename());
                            fileStorageMessageContent.setSize(fileModel.getFileSize());
                        }
                        msgEntity.refreshByMessageContent(fileStorageMessageContent);
                        return msgEntity;
                    }
                });
                builder.setPositiveButton(R.string.send);
                builder.setNegativeButton(R.string.cancel);
                CommonDialog2 dialog = builder.create();
                // The note field is looked up after create because the builder's edit mode
                // supplies it inside the created dialog.
                editText = (EditText) dialog.findViewById(R.id.edit_text);
                editText.setHint(R.string.leaving_message);
                dialog.show();
                return true;
            }
        });
        baseActivity.startActivity(intent);
    }


    /**
     * Builds one page per dataList entry. Video pages hold a MyVideoView inside a FrameLayout, and
     * image pages are BaseImageViews that load asynchronously. Each page view is its own key
     * object.
     */
    class ImagePagerAdapter extends PagerAdapter {

        protected View currView;
        static final int PORTRAIT = 0;
        static final int LANDSCAPE = 1;
        static final int NORMAL = 2;
        /**
         * Video views of the pages currently instantiated; filled in instantiateItem, pruned in
         * destroyItem and reset on page changes.
         */
        protected List<MyVideoView> videoViewList = new ArrayList<>();
        /**
         * How many more getItemPosition calls should answer POSITION_NONE after the last data
         * change.
         */
        private int mChildCount = 0;
        private float mScale = -1;

        public void setScaleType(int type) {
            mScale = type;
        }

        @Override
        public void notifyDataSetChanged() {
            // The count is set before super so that the pager's getItemPosition calls, made during
            // the data-change pass, see it. With 5 entries, up to 5 pages are reported as gone and
            // rebuilt.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces the pager to rebuild the existing pages after a data change
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key is the view.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object viewObj) {
            View view = (View) viewObj;
            // Removing the video view from the list keeps onChangeIndex from resetting players of
            // pages that no longer exist.
            View videoView = view.findViewById(R.id.video_view);
            if (videoView instanceof MyVideoView)
                videoViewList.remove(videoView);
            collection.removeView(view);
        }

        /**
         * The pager calls this repeatedly for the same page, and the early return skips repeats
         * once a view is recorded. The first real call clears videoFirstStartFlag, after the
         * starting page has already been built, which is why only that page autoplays.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (currIndex == position && currView != null)
                return;
            currView = (View) object;
            currIndex = position;
            videoFirstStartFlag = false;
        }

        /**
         * Runs on every page selection. Each tracked video is released and reset so nothing keeps
         * playing off screen; this is skipped while videoFirstStartFlag is still set.
         */
        public void onChangeIndex(int position) {
            closeView.setVisibility(View.INVISIBLE);
            showPageInfo(position);
            tipView.setVisibility(View.INVISIBLE);
            if (!videoFirstStartFlag) {
                for (MyVideoView videoView : videoViewList) {
                    videoView.release();
                    videoView.reset();
                }
            }
        }
        /**
         * Releases every player held by the GSY video manager, not just this adapter's views;
         * called from onDestroy.
         */
        public void releaseVideos(){
            GSYVideoManager.releaseAllVideos();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View convertView = getView(position);
            // New pages are inserted at child index 0 of the pager.
            collection.addView(convertView, 0);
            View videoView = convertView.findViewById(R.id.video_view);
            if (videoView instanceof MyVideoView) {
                videoViewList.add((MyVideoView) videoView);
            }
            return convertView;
        }

        /**
         * Video pages autoplay only when built for currIndex before the first page change, muted
         * per the "videoMuteOnFirstPlay" extra. Image pages start loading once laid out. On both
         * kinds a tap closes the browser, and a long press opens the menu unless the screen is
         * read-only.
         */
        protected View getView(final int position) {
            final FileModel fileModel = dataList.get(position);
            if (fileModel.getFileType() == FileModel.FILE_TYPE_VIDEO) {
                FrameLayout frameLayout = new FrameLayout(getActivity());
                final MyVideoView videoView = new MyVideoView(getActivity());
                videoView.setOnVideoViewListener(onVideoViewListener);
                videoView.setId(R.id.video_view);
                videoView.init(fileModel);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                flp.gravity = Gravity.CENTER;
                videoView.setLayoutParams(flp);
                frameLayout.addView(videoView);
                if(videoFirstStartFlag && position == currIndex) {
                    videoView.setMute(videoMuteOnFirstPlay);
                    videoView.play();
                    // The tip is placed after 500 ms so the video view has been laid out and
                    // getBottom is meaningful. It then sits 20 dp below the video and fades in
                    // over 2000 ms.
                    tipView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams tipViewLp = (FrameLayout.LayoutParams) tipView.getLayoutParams();
                            tipViewLp.setMargins(tipViewLp.leftMargin, videoView.getBottom() + UnitConverter.dip2px(20),
                                    tipViewLp.rightMargin, tipViewLp.bottomMargin);
                            tipView.setLayoutParams(tipViewLp);
                            AnimationUtil.show(tipView, 2000, null);
                        }
                    }, 500);
                }
                if (!readOnly) {
                    videoView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            imageOperate();
                            return true;
                        }
                    });
                }
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return frameLayout;
            } else {
                final BaseImageView convertView = new BaseImageView(getActivity());
                final Runnable loadImageRunnable = new Runnable(){
                    @Override
                    public void run() {
                        // A previous load stored in the photo view's tag is disposed first, so a
                        // retry cannot race an older download for the same view.
                        if(convertView.getPhotoView().getTag() != null) {
                            DisposableObserver loadSub = (DisposableObserver) convertView.getPhotoView().getTag();
                            if (!loadSub.isDisposed())
                                loadSub.dispose();
                        }
                        // Reports percent and transfer speed. Speed is computed only when more
                        // than 200 ms have passed since the last sample; the first call just
                        // records the time. For example, 150000 more bytes 300 ms later gives
                        // 150000 * 1000 / 300 = 500000 bytes per second. UI updates are posted to
                        // the main thread, and the speed is shown only when positive.
                        final ProgressListener progressListener = new ProgressListener() {
                            long prev = 0;
                            long prevTime = -1;
                            @Override
                            public void onProgress(long transferred, long total) {
                                final int percent = (int) (transferred * 100 / total);
                                long speed = 0;
                                if (prevTime != -1){
                                    long dist = System.currentTimeMillis() - prevTime;
                                    if(dist > 200) {
                                        speed = (transferred - prev) * 1000 / dist;
                                        prev = transferred;
                                        prevTime = System.currentTimeMillis();
                                    }
                                }
                                if(prevTime == -1)
                                    prevTime = System.currentTimeMillis();
                                final long finalSpeed = speed;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        convertView.getProgressBar().setProgress(percent);
                                        if (finalSpeed > 0)
                                            convertView.setSpeed(finalSpeed);
                                    }
                                });
                            }
                        };
                        // Set by the load observable when the full file was already on disk, so no
                        // thumbnail was needed.
                        final OObject<Boolean> isOrginResult = new OObject<Boolean>(false);
                        final DisposableObserver loadSub;
                        convertView.beginDownload();
                        // The first load asks for the thumbnail; the full image is fetched only
                        // when the user taps the original button.
                        createImageLoadObservable(fileModel, true, isOrginResult, progressListener)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(loadSub =  new DisposableObserver<String>() {
                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    failLoadImageView(convertView, e);
                                }

                                @Override
                                public void onNext(String filePath) {
                                    successLoadImageView(convertView, filePath);
                                    File imageFile = new File(filePath);
                                    // Offer the original image when only a thumbnail was loaded
                                    if(isOrginResult.get() || (fileModel.getFileSize() > 0 && Math.abs(imageFile.length() - fileModel.getFileSize()) <= 1024)){
                                        convertView.getOriginView().setVisibility(View.INVISIBLE);
                                    }else {
                                        String sizeText = UITools.getString(R.string.view_original_image);
                                        if (fileModel.getFileSize() > 0)
                                            sizeText += " (" + FileUtil.getFileSize(fileModel.getFileSize()) + ")";
                                        convertView.getOriginView().setVisibility(View.VISIBLE);
                                        convertView.getOriginView().setText(sizeText);
                                    }
                                }
                            });
                        // Kept in the tag so the next run of loadImageRunnable can dispose it.
                        convertView.getPhotoView().setTag(loadSub);
                        convertView.getOriginView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Loads the full image with no original flag, reusing the same
                                // progress listener, and replaces the tagged subscription with the
                                // new one.
                                convertView.beginDownload();
                                DisposableObserver loadSub;
                                createImageLoadObservable(fileModel, false, null, progressListener)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(loadSub = new DisposableObserver<String>() {
                                        @Override
                                        public void onComplete() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            failLoadImageView(convertView, e);
                                        }

                                        @Override
                                        public void onNext(String filePath) {
                                            successLoadImageView(convertView, filePath);
                                            convertView.getOriginView().setVisibility(View.INVISIBLE);
                                        }
                                    });
                                convertView.getPhotoView().setTag(loadSub);
                            }
                        });
                    }
                };
                // Loading waits for the first layout so the photo view has a size. The listener
                // removes itself so the load runs only once from here; the error layout starts
                // retries.
                convertView.getPhotoView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        convertView.getPhotoView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        loadImageRunnable.run();
                    }
                });
                convertView.getPhotoView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Retrying hides the error and the close control, then reruns the whole load,
                // which disposes any earlier subscription first.
                convertView.getErrorLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeView.setVisibility(View.INVISIBLE);
                        convertView.hideError();
                        loadImageRunnable.run();
                    }
                });
                if (!readOnly) {
                    convertView.getPhotoView().setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            imageOperate();
                            return true;
                        }
                    });
                }
                return convertView;
            }
        }

        /**
         * Shows the file through a region decoder. If the decoder cannot open the file, it is
         * re-encoded in place with saveCompatBitmap and opened once more; a second failure
         * propagates from made. endDownload ends the download state.
         */
        protected void successLoadImageView(final BaseImageView convertView, String filePath){
            FileBitmapDecoderFactory bitmapDecoderFactory = new FileBitmapDecoderFactory(filePath) {
                @Override
                public BitmapRegionDecoder made() throws Throwable {
                    try {
                        return super.made();
                    }catch (Throwable e){
                        // Re-encode the file into a decodable bitmap and retry once
                        e.printStackTrace();
                        saveCompatBitmap(path);
                        return super.made();
                    }
                }
            };
            convertView.getPhotoView().setLandscape(true);
            convertView.getPhotoView().setImage(bitmapDecoderFactory);
            convertView.getPhotoView().setVisibility(View.VISIBLE);
            convertView.endDownload();
        }
        /**
         * Marks the page as failed and shows a retry message. The close control is made visible so
         * the user can leave a page that cannot load.
         */
        protected void failLoadImageView(final BaseImageView convertView, Throwable e){
            convertView.setLoadSuccess(false);
            convertView.showError(CustomException.formatMessage(e, UITools.getString(R.string.loading_failed_please_click_retry)));
            closeView.setVisibility(View.VISIBLE);
        }

        /**
         * Emits the path of a readable file for the entry, or an error. The source is the file
         * path, or the disk id when there is none, with local paths wrapped in the file scheme. An
         * existing file is reused and marked as the original. Otherwise the thumbnail
         * (loadThumbImage) or the full file is downloaded to the loader's location for it. Errors
         * become Observable.error, so subscribers show the retry state.
         */
        protected Observable<String> createImageLoadObservable(final FileModel fileModel, final boolean loadThumbImage, final  OObject<Boolean> isOrginResult, final ProgressListener progressListener){
            return Observable.defer(new Callable<ObservableSource<? extends String>> () {
                @Override
                public ObservableSource<? extends String> call() throws Exception {
                    try {
                        String url = fileModel.getFilePath();
                        if (TextUtils.isEmpty(url))
                            url = fileModel.getDiskId();
                        url = fileModel.getLocatedType() == FileModel.LOCATED_TYPE_LOCAL ? ImageDownloader.Scheme.FILE.wrap(url) : url;
                        File imageFile = null;
                        if(ImageDownloader.Scheme.ofUri(url).equals(ImageDownloader.Scheme.FILE)){
                            imageFile = new File(ImageDownloader.Scheme.FILE.crop(url));
                        }else{
                            imageFile = BGImageLoader.getInstance().getFile(url);
                        }
                        // An empty file on disk is taken as an interrupted download and deleted so
                        // it gets fetched again.
                        if(imageFile.exists() && imageFile.length() == 0){
                            imageFile.delete();
                        }
                        if (!imageFile.exists()) {
                            File tmpFile = new File(imageFile.getAbsolutePath()+".tmp");
                            // A leftover ".tmp" next to the target is deleted and recreated empty
                            // before a new download.
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                                tmpFile.createNewFile();
                            }

                            BGImageLoader.getInstance().remove(url);
                            if (loadThumbImage) {
                                String thumbUrl = fileModel.getThumbPath();
                                // Without a thumbnail path, the full URL is fetched at thumbnail
                                // size instead.
                                if (TextUtils.isEmpty(thumbUrl))
                                    thumbUrl = url;
                                if(ImageDownloader.Scheme.ofUri(thumbUrl).equals(ImageDownloader.Scheme.FILE)){
                                    imageFile = new File(ImageDownloader.Scheme.FILE.crop(thumbUrl));
                                }else {
                                    ThumbObject thumbObject = new ThumbObject(thumbImageHeight, thumbImageWidth);
                                    imageFile = BGImageLoader.getInstance().getFile(thumbUrl, thumbObject);
                                }
                                // The thumbnail is downloaded only when the loader has no file for
                                // it yet, with the size limits passed along.
                                if(!imageFile.exists())
                                    FileStorageClient.getInstance().getFile(thumbUrl, imageFile.getAbsolutePath(), thumbImageHeight, thumbImageWidth, progressListener);
                            } else {
                                FileStorageClient.getInstance().getFile(url, imageFile.getAbsolutePath(), progressListener);
                            }
                        } else if(isOrginResult != null){
                            isOrginResult.set(true);
                        }
                        // Anything missing or empty after the download is reported as an
                        // incomplete load that the user can retry.
                        if(!imageFile.exists() || imageFile.length() == 0){
                            throw new CustomException(R.string.load_incomplete_please_click_retry);
                        }

                        // Rotated images and gifs are re-saved as plain bitmaps for the region decoder
                        int rotation = BitmapUtils.getRotation(imageFile.getAbsolutePath());
                        boolean isGif = BitmapUtils.isGif(imageFile.getAbsolutePath());
                        if(rotation != 0 || isGif){
                            saveCompatBitmap(imageFile.getAbsolutePath());
                        }

                        return Observable.just(imageFile.getAbsolutePath());
                    }catch (Throwable e){
                        e.printStackTrace();
                        return Observable.error(e);
                    }
                }
            });
        }

        /**
         * Decodes the file through the image loader and writes the bitmap back over the same path,
         * so later decoding reads the re-encoded file. The bitmap is recycled in every case.
         * Failures are only logged, and the caller continues with the file as it was.
         */
        protected void saveCompatBitmap(String filePath){
            Bitmap bitmap = null;
            try {
                bitmap = BGImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(filePath));
                GraphicsHelper.saveBitmap(bitmap, filePath);
            } catch (Throwable e) {
                e.printStackTrace();
            }finally {
                if(bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
        }

    }

    /**
     * Collects cancelled-message broadcasts. A null intent is ignored; otherwise the message is
     * stored and checked at once, unless the user is dragging, in which case the next idle or
     * settling state handles it.
     */
    protected BroadcastReceiver onCancelMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            DMessageModel msgModel = (DMessageModel) intent.getSerializableExtra("msg");
            cancelMsgList.add(msgModel);
            // While the user drags, handling is deferred to the next scroll state change
            if(scrollState != ViewPager.SCROLL_STATE_DRAGGING)
                handleCancelMsg();
        }
    };


    /**
     * Ties the close control to the controller of the video on the current page only. The check
     * compares by reference with the current entry, so a controller shown on a neighbouring page
     * does not change it.
     */
    protected MyVideoView.OnVideoViewListener onVideoViewListener = new MyVideoView.OnVideoViewListener() {
        @Override
        public void onShowController(MyVideoView myVideoView) {
            if(myVideoView.getFileModel() == dataList.get(viewPager.getCurrentItem()))
                closeView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideController(MyVideoView myVideoView) {
            if(myVideoView.getFileModel() == dataList.get(viewPager.getCurrentItem()))
                closeView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * For each stored cancellation, looks for an entry whose inline message id matches and which
     * is the page on screen. If one is found, it toasts the message keyword and closes the
     * browser. Entries on other pages stay stored, so swiping onto such a page later closes the
     * browser once scrolling stops.
     */
    protected void handleCancelMsg(){
        if(cancelMsgList.isEmpty()){
            return;
        }
        for(DMessageModel msg : cancelMsgList){
            Iterator<FileModel> it =  dataList.iterator();
            while (it.hasNext()){
                FileModel fileModel = it.next();
                // dataList.indexOf finds the first equal entry, and its position is compared with
                // the pager's current item.
                if(msg.getMsgId().equals(fileModel.getInlineMsgId()) && viewPager.getCurrentItem() == dataList.indexOf(fileModel)){
                    BaseApplication.Instance.postToast(msg.getKeyword(), Toast.LENGTH_LONG);
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Releases all GSY video players when the fragment is destroyed, after the base class has done
     * its own teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.releaseVideos();
    }
}
