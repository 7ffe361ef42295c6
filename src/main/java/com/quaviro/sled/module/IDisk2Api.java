/*
 * Network disk contract covering saving files to the server, refreshing category sort and config,
 * creating shares from a selected list, and building Intents for the disk screens. Most of its
 * methods return an Intent for the caller to start.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;

import java.io.File;
import java.util.List;

public interface IDisk2Api {

    /**
     * 保存文件到服务器
     *
     * @param filePath
     * @param file
     */
    void saveFileToServer(String filePath, File file);

    /**
     * 更新分类排序
     */
    void updateCategorySort();

    /**
     * 更新配置信息
     */
    void updateConfig();

    /**
     * 创建分享
     *
     * @param disk
     * @param selectList
     * @param shareTitle
     * @return
     */
    DiskShareModel createShare(DiskModel disk, List<String> selectList, String shareTitle);

    Intent makeDirDetailIntent(Context context, DiskModel diskModel, boolean flag);

    Intent makeSelectDirectoryOnlySelfIntent(Context context);

    Intent makeSelectDirectoryIntent(Context context);

    Intent makeMainIntent(Context context);

    Intent makeDetailIntent(Context context, DiskModel diskModel, String action);

    /**
     * The detail Intent can be built with an action string or with a DiskShareModel alongside the
     * DiskModel.
     */
    Intent makeDetailIntent(Context context, DiskModel diskModel, DiskShareModel diskShareModel);

    Intent makeSharedFileListIntent(Context context, DiskShareModel diskShareModel, boolean isReadOnly);

    Intent makeSharedFileListIntent(Context context, DiskShareModel diskShareModel);

    Intent makeSelectIntent(Context context, boolean isSingleSelect, List<DiskModel> diskModels, int acceptMaxSize);

    /**
     * The short overload takes no selection options, so single-select, preselected models and the
     * maximum size are not set by the caller.
     */
    Intent makeSelectIntent(Context context);

    /**
     * The only method here that declares Throwable; it takes the selected list of strings and
     * returns a boolean.
     */
    boolean checkIsSameDiskConfig(List<String> selectList) throws Throwable;
}
