package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.Disk2UploadThread;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.fragment.Disk2DetailFragment;
import com.quaviro.sled.fragment.Disk2MainFragment;
import com.quaviro.sled.fragment.Disk2SelectDirectoryFragment;
import com.quaviro.sled.fragment.Disk2SelectDirectorySelfOnlyFragment;
import com.quaviro.sled.fragment.Disk2SelectFragment;
import com.quaviro.sled.fragment.Disk2SharedFileMainFragment;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.XmlConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The network disk ("Disk2") API installed by Disk2Module: the disk screens are fragments hosted by
 * NormalFragmentActivity, the work goes through DiskSdkClient, and uploads queue on Disk2UploadThread.
 */
public class Disk2Api extends EmptyApi implements IDisk2Api {

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "Disk2";
    }

    /** Queues the upload of file into the disk folder filePath (a path or a folder id). */
    @Override
    public void saveFileToServer(String filePath, File file) {
        UploadDiskModel model = UploadDiskModel.getSingle(file.getAbsolutePath(), filePath);
        if (model == null) {
            model = new UploadDiskModel();
            model.setLocalPath(file.getAbsolutePath());
            model.setLastModified(file.lastModified());
            model.setTargetDir(filePath);
        }
        model.setName(file.getName());
        model.setSize(file.length());
        model.save();
        Disk2UploadThread.startUploadTask(model);
    }

    @Override
    public void updateCategorySort() {
        Disk2Util.getCategorySort(null, null);
    }

    @Override
    public void updateConfig() {
        updateCategorySort();
    }

    /** Blocking: a share of the file to the given user ids; null when the server refuses. */
    @Override
    public DiskShareModel createShare(DiskModel disk, List<String> selectList, String shareTitle) {
        try {
            return DiskSdkClient.getInstance().createShareCore(disk, selectList, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A folder (of a share, the caller adds "shareLink") as a list screen. */
    @Override
    public Intent makeDirDetailIntent(Context context, DiskModel diskModel, boolean flag) {
        Intent intent = NormalFragmentActivity.makeIntent(context, Disk2SharedFileMainFragment.class);
        intent.putExtra("model", diskModel);
        intent.putExtra("isShowSaveBtn", flag);
        return intent;
    }

    @Override
    public Intent makeSelectDirectoryOnlySelfIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, Disk2SelectDirectorySelfOnlyFragment.class);
    }

    @Override
    public Intent makeSelectDirectoryIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, Disk2SelectDirectoryFragment.class);
    }

    @Override
    public Intent makeMainIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, Disk2MainFragment.class);
    }

    /** The detail screen of a disk file; action is the share link it was reached by, if any. */
    @Override
    public Intent makeDetailIntent(Context context, DiskModel diskModel, String action) {
        Intent intent = NormalFragmentActivity.makeIntent(context, Disk2DetailFragment.class);
        if (diskModel != null) {
            intent.putExtra("diskModel", diskModel);
            intent.putExtra("diskId", diskModel.getId());
        }
        if (action != null)
            intent.putExtra("shareLink", action);
        return intent;
    }

    @Override
    public Intent makeDetailIntent(Context context, DiskModel diskModel, DiskShareModel diskShareModel) {
        Intent intent = makeDetailIntent(context, diskModel, diskShareModel == null ? null : diskShareModel.getLink());
        if (diskShareModel != null)
            intent.putExtra("shareModel", diskShareModel);
        return intent;
    }

    /** A received share; a share that is not read-only may be saved into one's own disk. */
    @Override
    public Intent makeSharedFileListIntent(Context context, DiskShareModel diskShareModel, boolean isReadOnly) {
        Intent intent = NormalFragmentActivity.makeIntent(context, Disk2SharedFileMainFragment.class);
        intent.putExtra("model", diskShareModel);
        intent.putExtra("isShowSaveBtn", !isReadOnly);
        return intent;
    }

    @Override
    public Intent makeSharedFileListIntent(Context context, DiskShareModel diskShareModel) {
        return makeSharedFileListIntent(context, diskShareModel, false);
    }

    @Override
    public Intent makeSelectIntent(Context context, boolean isSingleSelect, List<DiskModel> diskModels, int acceptMaxSize) {
        Intent intent = NormalFragmentActivity.makeIntent(context, Disk2SelectFragment.class);
        intent.putExtra(Disk2SelectFragment.MULTIPLE_CHOOSE_FLAG, !isSingleSelect);
        intent.putExtra(Disk2SelectFragment.MAX_SIZE_FLAG, acceptMaxSize);
        if (diskModels != null)
            intent.putExtra(Disk2SelectFragment.SELECTED_DISK_FILE_MULTIPLE_CHOOSE_FLAG, new ArrayList<DiskModel>(diskModels));
        return intent;
    }

    @Override
    public Intent makeSelectIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, Disk2SelectFragment.class);
    }

    /** True when every enterprise of eCodes uses this disk server (its config names no other). */
    @Override
    public boolean checkIsSameDiskConfig(List<String> selectList) throws Throwable {
        for (String eCode : selectList) {
            String url = ATCompileUtil.getConfigString(XmlConfig.loadDocument(eCode), "Server", "Disk", ATCompileUtil.DISK_URL);
            if (!ATCompileUtil.DISK_URL.equals(url))
                return false;
        }
        return true;
    }
}
