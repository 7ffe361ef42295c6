/*
 * Implements IDisk2Api with no behavior: the upload, sort and config updates do nothing,
 * createShare and every Intent builder return null, and checkIsSameDiskConfig returns false. No
 * state is kept, so a saved file or a created share is never seen later.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import java.io.File;
import java.util.List;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IDisk2Api is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyDisk2Api extends EmptyApi implements IDisk2Api {

    /**
     * The file is neither read nor sent and no error is reported, so a caller cannot tell from
     * here that nothing was uploaded.
     */
    @Override
    public void saveFileToServer(String filePath, File file) {
    }

    @Override
    public void updateCategorySort() {
    }

    @Override
    public void updateConfig() {
    }

    /**
     * Returns null for any disk and selection, empty lists included, and shareTitle is not used.
     */
    @Override
    public DiskShareModel createShare(DiskModel disk, List<String> selectList, String shareTitle) {
        return null;
    }

    @Override
    public Intent makeDirDetailIntent(Context context, DiskModel diskModel, boolean flag) {
        return null;
    }

    @Override
    public Intent makeSelectDirectoryOnlySelfIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeSelectDirectoryIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeMainIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeDetailIntent(Context context, DiskModel diskModel, String action) {
        return null;
    }

    @Override
    public Intent makeDetailIntent(Context context, DiskModel diskModel, DiskShareModel diskShareModel) {
        return null;
    }

    @Override
    public Intent makeSharedFileListIntent(Context context, DiskShareModel diskShareModel, boolean isReadOnly) {
        return null;
    }

    @Override
    public Intent makeSharedFileListIntent(Context context, DiskShareModel diskShareModel) {
        return null;
    }

    /**
     * isSingleSelect, the preselected models and acceptMaxSize are ignored; both overloads return
     * null.
     */
    @Override
    public Intent makeSelectIntent(Context context, boolean isSingleSelect, List<DiskModel> diskModels, int acceptMaxSize) {
        return null;
    }

    @Override
    public Intent makeSelectIntent(Context context) {
        return null;
    }

    /**
     * false for any list, empty or null, without throwing despite the declared Throwable.
     */
    @Override
    public boolean checkIsSameDiskConfig(List<String> selectList) throws Throwable {
        return false;
    }
}
