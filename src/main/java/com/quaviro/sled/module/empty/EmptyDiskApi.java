/*
 * Implements IDiskApi with no behavior: every picture, selector and local-file Intent builder
 * returns null, and the go methods start nothing.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.quaviro.sled.model.FileModel;
import java.util.List;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IDiskApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyDiskApi extends EmptyApi implements IDiskApi {

    @Override
    public Intent getPicBrowserIntent(Context context, List<FileModel> list) {
        return null;
    }

    @Override
    public Intent getPicSelectorIntent(Context context) {
        return null;
    }

    /**
     * The video flag changes nothing; both picture selector overloads return null.
     */
    @Override
    public Intent getPicSelectorIntent(Context context, boolean isSelectVideoEnable) {
        return null;
    }

    /**
     * No activity opens, so no result comes back for requestCode and maxNum has no effect.
     */
    @Override
    public void goLocalUpLoad(Context context, Activity act, int requestCode, int maxNum) {
    }

    @Override
    public void goLocalChoice(Context context, Activity act, int requestCode, int maxNum) {
    }

    @Override
    public Intent getLocalChoiceIntent(Context context) {
        return null;
    }

    @Override
    public void goLocalSave(Context context, int type, String path) {
    }

    @Override
    public void goLocalBrowse(Context context, int zoomImages) {
    }

    /**
     * selectPath and selectPosition are not read, and act receives no result.
     */
    @Override
    public void goLocalSendMsg(Context context, Activity act, int requestCode, String selectPath, int selectPosition) {
    }

    @Override
    public Intent generateNewLocalFileIntent(Context context, int requestCode) {
        return null;
    }

    /**
     * Null for any type, path or position, the same as generateNewLocalFileIntent.
     */
    @Override
    public Intent generateGoLocalIntent(Context context, int type, String path, int selectPosition) {
        return null;
    }
}
