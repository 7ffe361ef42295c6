/*
 * Lets the user pick photos, and videos when allowed, from the device media store in a grid, with
 * a slide-up album list that filters the grid by bucket, and returns the picks as the activity
 * result. initData reads the intent extras, then onViewCreated starts syncData. On a background
 * thread syncData opens the image and video cursors under cursorLock, reads a batch and the bucket
 * list, and hands both to bindImageGridView and bindBucketListView on the UI thread. Album taps
 * and the back button replace the cursors under the same lock. Tapping OK returns selectedFile,
 * whose models keep a selectedIndex equal to their position in that list.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.adapter.ImageMapAdapter;
import com.quaviro.sled.adapter.QBaseAdapter;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.uitl.AnimUtil;
import com.quaviro.sled.uitl.MediaHelper;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.AlbumView;
import com.quaviro.sled.view.BucketModel;
import com.quaviro.sled.view.CheckedImageView;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.ImageCheckedView;
import com.quaviro.sled.view.ViewUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Also serves as the grid's scroll listener, so thumbnails load for the visible window only after
 * scrolling stops.
 */
public class ImageSelectorFragment extends CMBaseFragment implements AbsListView.OnScrollListener {
    private final static String TAG = "ImageSelectorFragment";

    /**
     * Intent extra key; when true there is no upper limit on the selection and the OK label shows
     * only the count.
     */
    public final static String IGNORE_MAX_COUNT_FLAG = "ignore_max_count_flag";
    protected TextView headView;

    protected View backView;
    protected TextView albumView;
    protected TextView browserView;
    protected TextView okView;
    protected GridView imageGridView;
    /**
     * Files picked so far; after every change each model's selectedIndex is reset to its position
     * in this list.
     */
    protected ArrayList<FileModel> selectedFile;

    /**
     * Default limit, replaced by the "max" extra in initData.
     */
    protected int maxCount = 9;
    protected boolean ignoreMaxCount = false;
    /**
     * 0 while the original-size box is checked, 1 otherwise; returned to the caller under
     * "imageDefinition".
     */
    protected int imageDefinition;
    protected final String[] menuItems = {UITools.getLocaleTextResource(R.string.standard_definition),
            UITools.getLocaleTextResource(R.string.high_definition),
            UITools.getLocaleTextResource(R.string.original)};

    protected View albumRLayout;
    private ListView albumListView;
    protected QBaseAdapter<BucketModel> albumAdapter;
    protected ImageMapAdapter imageMapAdapter;
    /**
     * True allows several picks and shows the bottom bar; false returns the first tapped item at
     * once through singleClick.
     */
    protected boolean isMulit = false;
    /**
     * Set from whether the caller passed "imageDefinition" at all, not from its value; controls
     * whether the original-size row is shown.
     */
    protected boolean hasCompressMenu = false;
    /**
     * True while a bucket other than the first album entry is shown, so back reloads all media
     * instead of leaving the screen.
     */
    protected boolean isExplore;
    /**
     * Both cursors are read on the sync thread and replaced on the UI thread, so every access
     * outside onDestroy holds cursorLock.
     */
    private Cursor imageCursor;
    private Cursor videoCursor;
    private boolean isSelectVideoEnable = false;
    /**
     * Backing list handed to the grid adapter; a first bind or an album change clears it, and
     * later syncs append to it.
     */
    private ArrayList<FileModel> imageList = new ArrayList<>();
    /**
     * Last visible window reported by onScroll, reused when scrolling goes idle.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    /**
     * Stops a second background load from starting while one runs; it is set and cleared only on
     * the UI thread.
     */
    private boolean isSyncingData = false;
    /**
     * The first onScroll with visible items loads their thumbnails, because no idle scroll event
     * has happened yet after a bind.
     */
    private boolean isFirstEnter = true;
    private final Object cursorLock = new Object();
    /**
     * 原图或高清选择
     */
    protected View originalLayout;
    protected CheckedImageView originChooseView;
    protected TextView originSizeView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the intent extras before the layout is inflated.
        initData();
        return inflater.inflate(R.layout.activity_image_selector, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The first sync passes true, so its batch replaces the grid contents.
        syncData(true);
    }

    private void initData() {
        // A caller can pass earlier picks under "fileData" so that they start out selected.
        if (getIntent().hasExtra("fileData")) {
            selectedFile = (ArrayList<FileModel>) getIntent().getSerializableExtra("fileData");
        }
        if (selectedFile == null) {
            selectedFile = new ArrayList<FileModel>();
        }
        // Numbers the preselected files 0, 1, 2... in their list order.
        if (!selectedFile.isEmpty()) {
            int i = 0;
            for (FileModel model : selectedFile) {
                model.setSelectedIndex(i);
                i++;
            }
        }

        maxCount = getIntent().getIntExtra("max", 9);
        ignoreMaxCount = getIntent().getBooleanExtra(IGNORE_MAX_COUNT_FLAG, false);
        hasCompressMenu = getIntent().hasExtra("imageDefinition");
        imageDefinition = getIntent().getIntExtra("imageDefinition", 1);
        isMulit = getIntent().getBooleanExtra("isMulit", false);
        isSelectVideoEnable = getIntent().getBooleanExtra("isSelectVideoEnable", false);

        isExplore = false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        headView = (TextView) findViewById(R.id.head_bar_title_view);
        backView = findViewById(R.id.back_view);
        albumView = (TextView) findViewById(R.id.album_view);
        browserView = (TextView) findViewById(R.id.pic_browser);
        okView = (TextView) findViewById(R.id.btn_ok);
        originalLayout = findViewById(R.id.original_layout);
        originChooseView = (CheckedImageView) findViewById(R.id.origin_choose_view);
        originSizeView = (TextView) findViewById(R.id.origin_size_view);
        imageGridView = (GridView) findViewById(R.id.grid_image);
        // The result layout shows in place of the grid whenever the adapter has no items.
        imageGridView.setEmptyView(rootView.findViewById(R.id.result_llyt));

        albumRLayout = findViewById(R.id.layout_arrow);
        albumListView = (ListView) findViewById(R.id.ablum_arrow);
        ViewUtil.initListViewStyle(albumListView);

        // The preview and OK bar apply only to multi-select.
        if (isMulit) {
            findViewById(R.id.pic_browser_bottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pic_browser_bottom).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the album panel if it is open; if a bucket was showing, it also
                // reloads all media. Otherwise it leaves the screen.
                if (albumRLayout.getVisibility() == View.VISIBLE) {
                    hideAlbum();
                    if (isExplore) {
                        // Closes the bucket cursors and reopens them with the same arguments
                        // syncData uses for its first load.
                        synchronized (cursorLock) {
                            if (imageCursor != null && imageCursor.isClosed() == false)
                                imageCursor.close();
                            if (videoCursor != null && videoCursor.isClosed() == false)
                                videoCursor.close();
                            imageCursor = MediaHelper.getImagesCursor(getActivity2(), "");
                            imageCursor.moveToFirst();
                            videoCursor = MediaHelper.getVideoCursor(getActivity2(), "");
                            videoCursor.moveToFirst();
                        }
                        // Clearing and notifying before the rebind keeps the grid from showing the
                        // old bucket's items.
                        isFirstEnter = true;
                        imageList.clear();
                        imageMapAdapter.notifyDataSetChanged();
                        bindImageGridView(MediaHelper.getImageAndVideoList(getActivity(), imageCursor, videoCursor, "", isSelectVideoEnable), true);
                        headView.setText(UITools.getLocaleTextResource(R.string.recent_photo));
                        isExplore = false;
                    }
                } else {
                    onBackPressed();
                }
            }
        });

        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAlbum();
            }
        });

        browserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a read-only preview of the current selection.
                Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(getActivity(), selectedFile);
                intent.putExtra("readOnly", true);
                startActivity(intent);
            }
        });

        originalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the check state fires the listener below, which updates
                // imageDefinition.
                originChooseView.setChecked(!originChooseView.isChecked());
            }
        });
        originChooseView.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView checkedImgeView, boolean isChecked) {
                if (isChecked) {
                    imageDefinition = 0;
                    originSizeView.setVisibility(View.VISIBLE);
                } else {
                    imageDefinition = 1;
                    originSizeView.setVisibility(View.GONE);
                }
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is built in one action so that both the direct path and the dialog's
                // confirm button return the same extras.
                final Method.Action action = new Method.Action() {
                    @Override
                    public void invoke() {
                        Intent intent = new Intent();
                        intent.putExtra("pathData", getPathString(selectedFile));
                        intent.putExtra("fileData", selectedFile);
                        intent.putExtra("imageDefinition", imageDefinition);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                };
                // On mobile data the on-disk sizes of the picks are summed. Above 100 MiB
                // (104,857,600 bytes) the user must confirm; for example, three 40 MiB files total
                // 120 MiB and open the dialog.
                if (NetworkUtil.getNetworkState(getActivity2()) == NetworkUtil.NetworkState.MOBILE) {
                    long checkSize = 100 * 1024 * 1024;
                    long totalSize = 0;
                    for (FileModel fileModel : selectedFile) {
                        File file = new File(fileModel.getFilePath());
                        totalSize += file.length();
                    }
                    if (totalSize > checkSize) {
                        CommonDialog2.Builder builder = new CommonDialog2.Builder(getActivity2());
                        builder.setTitle(UITools.getString(R.string.reminder));
                        builder.setMessage(UITools.getString(R.string.currently_non_wifi_environment_continued_uploading));
                        builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, View view, int which) {
                                // Any button other than positive only dismisses the dialog, and
                                // the picker stays open.
                                if (which != DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                } else {
                                    action.invoke();
                                }
                            }
                        });
                        builder.setPositiveButton(R.string.ok);
                        builder.setNegativeButton(R.string.cancel);
                        builder.create().show();
                        // Returning here means the result is sent only from the dialog's positive
                        // button.
                        return;
                    }
                }
                action.invoke();
            }
        });
    }

    /**
     * Returns just the tapped file, as a one-item list and as its path, without an imageDefinition
     * extra.
     */
    protected void singleClick(FileModel fileModel) {
        ArrayList<FileModel> result = new ArrayList<FileModel>();
        result.add(fileModel);
        Intent intent = new Intent();
        intent.putExtra("pathData", fileModel.getFilePath());
        intent.putExtra("fileData", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Loads one batch off the UI thread; isFirst true replaces the grid contents and false appends
     * the batch. A call made while a load is running is dropped.
     */
    protected void syncData(final boolean isFirst) {
        if (isSyncingData)
            return;
        isSyncingData = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogPrint.debug(TAG, "");
                final ArrayList<FileModel> tmpData;
                final Cursor readCursor;
                // Holding the lock keeps the UI thread from closing or swapping a cursor in
                // mid-read. The cursors are kept between calls and passed back in for each batch.
                synchronized (cursorLock) {
                    if (imageCursor == null) {
                        imageCursor = MediaHelper.getImagesCursor(getActivity2(), "");
                        imageCursor.moveToFirst();
                    }
                    if (videoCursor == null) {
                        videoCursor = MediaHelper.getVideoCursor(getActivity2(), "");
                        videoCursor.moveToFirst();
                    }
                    // Remembers which image cursor produced this batch, so a batch read before an
                    // album switch can be recognised later.
                    readCursor = imageCursor;
                    tmpData = MediaHelper.getImageAndVideoList(getActivity(), imageCursor, videoCursor, "", isSelectVideoEnable);
                }
                // The bucket list does not use the shared cursors, so it is read outside the lock.
                final ArrayList<BucketModel> bucketList = MediaHelper.getBucketList(getActivity());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the user switched albums while this ran, imageCursor has been
                        // replaced and this batch is dropped; the bucket list is still bound.
                        if (readCursor == imageCursor) {
                            bindImageGridView(tmpData, isFirst);
                        }
                        bindBucketListView(bucketList);
                        if (isMulit) {
                            refreshUi();
                        }
                        // Cleared only after binding, so a getView-triggered sync cannot overlap
                        // this one.
                        isSyncingData = false;
                    }
                });
            }
        }).start();
    }

    /**
     * @return true：有效的点击  false：无效点击
     */
    protected boolean onImageitemChecked(FileModel model) {
        // Toggles the model, matching by FileModel equality. A removed model gets index -1, and an
        // added one goes to the end. With maxCount 9 and nine already picked, a tenth tap shows a
        // toast and returns false, so the caller leaves the cell unchecked.
        if (selectedFile.contains(model)) {
            model.setSelectedIndex(-1);
            selectedFile.remove(model);
        } else {
            if (ignoreMaxCount) {
                model.setSelectedIndex(selectedFile.size());
                selectedFile.add(model);
            } else {
                if (selectedFile.size() >= maxCount) {
                    Toast.makeText(getActivity(), R.string.you_beyond_image_num_litmit, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    model.setSelectedIndex(selectedFile.size());
                    selectedFile.add(model);
                }
            }
        }
        refreshUi();
        // Renumbers after a removal so the indexes stay 0..n-1; removing b from [a, b, c] moves c
        // from index 2 to 1.
        int i = 0;
        for (FileModel fileModel : selectedFile) {
            fileModel.setSelectedIndex(i);
            i++;
        }
        imageMapAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * 打开或关闭相册列表
     */
    protected void changeAlbum() {
        // The panel is hidden as INVISIBLE, not GONE, so this test tells whether it is open.
        if (albumRLayout.getVisibility() == View.INVISIBLE) {
            popAlbum();
        } else {
            hideAlbum();
        }
    }

    /**
     * Sets the OK label to, for example, "OK(3/9)", or "OK(3)" when the limit is ignored. The size
     * label shows the sum of getFileSize over the picks.
     */
    protected void refreshUi() {
        if (ignoreMaxCount) {
            okView.setText(getString2(R.string.ok) + "(" + selectedFile.size() + ")");
        } else {
            okView.setText(getString2(R.string.ok) + "(" + selectedFile.size() + "/" + maxCount + ")");
        }
        if (selectedFile.size() > 0) {
            browserView.setEnabled(true);
        } else {
            browserView.setEnabled(false);
        }
        if (selectedFile.isEmpty()) {
            originSizeView.setText(null);
        } else {
            long countSize = 0;
            for (FileModel fileModel : selectedFile) {
                countSize += fileModel.getFileSize();
            }
            originSizeView.setText("(" + FileUtil.getFileSize(countSize) + ")");
        }
        originalLayout.setVisibility(hasCompressMenu ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails load only once scrolling settles, which avoids decoding images while
        // flinging.
        if (scrollState == SCROLL_STATE_IDLE) {
            loadImages(mFirstVisibleItem, mVisibleItemCount);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        if (isFirstEnter && visibleItemCount > 0) {
            loadImages(firstVisibleItem, visibleItemCount);
            isFirstEnter = false;
        }
    }

    public void loadImages(int start, int count) {
        // Walks the window from its last cell to its first. Cells are found by a view tag equal to
        // the file path, and positions with no item or no attached view are skipped.
        for (int i = start + count - 1; i >= start; i--) {
            FileModel fileModel = (FileModel) imageMapAdapter.getItem(i);
            if (fileModel != null) {
                String path = fileModel.getFilePath();
                if (!StringUtil.isNullOrWhiteSpace(path)) {
                    ImageCheckedView imageCheckedView = (ImageCheckedView) imageGridView.findViewWithTag(path);
                    if (imageCheckedView != null) {
                        imageCheckedView.loadImage();
                    }
                }
            }
        }
    }

    /**
     * A null or empty batch returns at once, so even with isFirst set the current grid contents
     * stay as they are.
     */
    private void bindImageGridView(final ArrayList<FileModel> list, final boolean isFirst) {
        if (list == null || list.isEmpty()) return;
        if (isFirst) {
            imageList.clear();
        }
        imageList.addAll(list);
        // Swaps each selected entry for the grid model with the same file path, so the grid and
        // the selection share instances and the cell shows its checked state. If paths repeat, the
        // last match wins.
        if (!selectedFile.isEmpty()) {
            for (FileModel tmpModel : imageList) {
                int existIndex = -1;
                for (int i = 0, len = selectedFile.size(); i < len; i++) {
                    FileModel selectedOne = selectedFile.get(i);
                    if (tmpModel.getFilePath().equals(selectedOne.getFilePath())) {
                        existIndex = i;
                    }
                }
                if (existIndex != -1) {
                    selectedFile.remove(existIndex);
                    selectedFile.add(existIndex, tmpModel);
                    tmpModel.setSelectedIndex(existIndex);
                }
            }
        }
        // The adapter is built only once; later binds push the grown imageList into it.
        if (imageMapAdapter != null) {
            imageMapAdapter.updateData(imageList);
        } else {
            imageMapAdapter = new ImageMapAdapter(getActivity(), imageList, selectedFile) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    final View itemView = super.getView(position, convertView, parent);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final FileModel fileModel = ((ImageCheckedView) itemView).getModel();
                            // 视频文件超过500M时不允许选择
                            if (fileModel.getFileType() == FileModel.FILE_TYPE_VIDEO) {
                                // Videos over 500 MiB (524,288,000 bytes on disk) are refused with
                                // a toast before any selection logic runs.
                                long maxSize = 500L * 1024 * 1024;
                                File file = new File(fileModel.getFilePath());
                                if (file.length() > maxSize) {
                                    BaseApplication.Instance.postToast(R.string.video_file_is_too_lager, Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                            if (!isMulit) {
                                singleClick(fileModel);
                                return;
                            }
                            // The cell flips its check mark only when onImageitemChecked accepted
                            // the tap.
                            if (onImageitemChecked(fileModel)) {
                                ((ImageCheckedView) itemView).click();
                            }
                        }
                    });
                    // Drawing the last cell of a grid holding more than 100 items requests the
                    // next batch, which is appended. syncData ignores repeat requests while one is
                    // loading.
                    if (position == getCount() - 1 && getCount() > 100) {
                        syncData(false);
                    }
                    return itemView;
                }
            };
            imageGridView.setAdapter(imageMapAdapter);
            // Scroll events drive loadImages through onScroll and onScrollStateChanged.
            imageGridView.setOnScrollListener(this);
        }
    }

    /**
     * The adapter is built from the first non-null list only; later lists leave its data as is.
     */
    private void bindBucketListView(final ArrayList<BucketModel> bucketList) {
        if (bucketList == null) {
            return;
        }
        if (albumAdapter == null) {
            albumAdapter = new QBaseAdapter<BucketModel>(getActivity(), bucketList) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    AlbumView albumItem = AlbumView.getView(convertView, getActivity());
                    final BucketModel bucketModel = (BucketModel) getItem(position);
                    albumItem.setModel(bucketModel);
                    albumItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideAlbum();
                            isFirstEnter = true;

                            // Swaps both cursors for ones filtered by the tapped bucket id, under
                            // the lock so a running sync is not reading them.
                            synchronized (cursorLock) {
                            if (imageCursor != null && imageCursor.isClosed() == false)
                                imageCursor.close();

                            if (videoCursor != null && videoCursor.isClosed() == false)
                                videoCursor.close();


                            imageCursor = MediaHelper.getImagesCursor(getContext(), bucketModel.bucketId + "");
                            imageCursor.moveToFirst();

                            videoCursor = MediaHelper.getVideoCursor(getContext(), bucketModel.bucketId + "");
                            videoCursor.moveToFirst();
                            }
                            // The first album entry counts as the full view; for example, tapping
                            // position 0 sets isExplore false, so back then leaves the picker.
                            isExplore = position != 0;
                            headView.setText(bucketModel.bucketName);
                            if (imageList != null) {
                                imageList.clear();
                            }
                            // The grid is emptied and notified before the new bucket's batch is
                            // bound with isFirst true.
                            imageMapAdapter.notifyDataSetChanged();
                            bindImageGridView(MediaHelper.getImageAndVideoList(getActivity(), imageCursor, videoCursor, bucketModel.bucketId + "", isSelectVideoEnable), true);
                        }
                    });
                    return albumItem;
                }
            };
            albumListView.setAdapter(albumAdapter);
        }
    }

    private void popAlbum() {
        albumRLayout.setVisibility(View.VISIBLE);
        // Shows the panel first so the slide-up animation is visible.
        AnimUtil animUtil = new AnimUtil(getActivity(), R.anim.translate_up_current);
        animUtil.setLinearInterpolator();
        animUtil.startAnimation(albumRLayout);
    }

    private void hideAlbum() {
        AnimUtil animUtil = new AnimUtil(getActivity(), R.anim.translate_down);
        animUtil.setLinearInterpolator();
        animUtil.startAnimation(albumRLayout);
        albumRLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Joins the paths with commas and returns an empty string for no picks; for example, /a.jpg
     * and /b.jpg give "/a.jpg,/b.jpg".
     */
    private String getPathString(ArrayList<FileModel> list) {
        if (list.size() <= 0)
            return "";

        String text = list.get(0).getFilePath();

        for (int i = 1; i < list.size(); i++) {
            text += "," + list.get(i).getFilePath();
        }
        return text;
    }

    /**
     * 扫描外部存储以刷新媒体库
     */
    private void updateMediaImage() {
        // Asks the media scanner to scan the root of external storage and only logs each scanned
        // path and its uri.
        MediaScannerConnection.scanFile(
                getActivity(),
                new String[]{Environment.getExternalStorageDirectory()
                        .getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Closes whichever cursors are still open before the fragment is torn down.
        if (imageCursor != null && imageCursor.isClosed() == false)
            imageCursor.close();

        if (videoCursor != null && videoCursor.isClosed() == false)
            videoCursor.close();
        super.onDestroy();
    }


}
