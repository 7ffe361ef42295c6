/*
 * Local file and picture contract covering picture browser, picture selector and local choice
 * Intents, and launching the upload, choose, save, browse and send-to-chat flows.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.model.FileModel;

import java.util.List;

public interface IDiskApi {

    /**
     * Callback for a selected path; it receives the hosting Activity and returns a boolean to its
     * caller.
     */
    public interface OnSelectedListener {
        boolean onSelected(Activity act, String path);
    }

    /**
     * String keys shared as Intent extra names, so the sender and the receiver must both use these
     * constants.
     */
    String IMAGE_SELECTOR_EXTRA_FILEDATA = "fileData";
    String IMAGE_SELECTOR_EXTRA_PATHDATA = "pathData";
    String IMAGE_SELECTOR_EXTRA_IS_SELECT__VIDEO_ENABLE = "isSelectVideoEnable";

    Intent getPicBrowserIntent(Context context, List<FileModel> list);

    Intent getPicSelectorIntent(Context context);

    Intent getPicSelectorIntent(Context context, boolean isSelectVideoEnable);

    /**
     * 选择本地图片文件
     */
    void goLocalUpLoad(Context context, Activity act, int requestCode, int maxNum);


    /**
     * 选择本地文件
     */
    void goLocalChoice(Context context, Activity act, int requestCode, int maxNum);

    Intent getLocalChoiceIntent(Context context);

    /** 下载图片到本地 */
    void goLocalSave(Context context, int type, String path);

    /** 点图片浏览 */
    void goLocalBrowse(Context context, int zoomImages);

    /** 发送到聊天页 */
    void goLocalSendMsg(Context context, Activity act, int requestCode, String selectPath, int selectPosition);

    Intent generateNewLocalFileIntent(Context context, int requestCode);

    /**
     * Returns an Intent built from type, path and selectPosition rather than launching anything.
     */
    public Intent generateGoLocalIntent(Context context, int type, String path, int selectPosition);
}
