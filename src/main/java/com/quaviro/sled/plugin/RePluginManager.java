/*
 * Copies plugin archives bundled in the app's "replugins" assets folder into an sdcard staging
 * directory, then installs each staged archive with RePlugin when it is not yet installed or its
 * versionCode is newer. After that it installs every file in the sdcard "replugins" directory
 * without any version check. The async entry runs this on the computation scheduler and then sends
 * the RE_PLUGIN_MANAGER_IS_INITED local broadcast. isInited and the saved preference are set only
 * when no step threw. The static installLock keeps two runs from copying into or deleting from the
 * same directories at once.
 */
package com.quaviro.sled.plugin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

public class RePluginManager
{
    /**
     * Prefixed with the app's package name so the action string is specific to this app.
     */
    public static final String RE_PLUGIN_MANAGER_IS_INITED = AppGlobal.packageName + ".action.RE_PLUGIN_MANAGER_IS_INITED";
    private static final String TAG = "RePluginManager";
    /**
     * Cleared when each async run starts; set true only after a run in which no copy or install
     * threw.
     */
    public static boolean isInited = false;

    /**
     * Held for the whole of installOnPreStartApp, so concurrent calls run one after another.
     */
    protected static ReentrantLock installLock = new ReentrantLock();

    /**
     * The path is built by plain concatenation, so AppGlobal.sdcardDir must already end with a
     * separator; FileUtil.checkDirFile runs on every call.
     */
    protected static File getSdcardPluginsDir()
    {
        File file = new File(AppGlobal.sdcardDir + "replugins");
        FileUtil.checkDirFile(file);
        return file;
    }

    protected static File getSdcardPluginsAssetsDir()
    {
        File file = new File(AppGlobal.sdcardDir + "replugins_assets");
        FileUtil.checkDirFile(file);
        return file;
    }

    /**
     * Returns at once; the work, the 500 ms pause and the broadcast all run on a computation
     * thread, and any error reaching the subscriber goes to an action that does nothing with it.
     */
    public static void installOnPreStartAppAsync(final Application app)
    {
        isInited = false;
        Observable.create(new ObservableOnSubscribe<Object>()
        {
            @Override
            public void subscribe(ObservableEmitter<Object> observableEmitter) throws Exception
            {
                LogPrint.debug(TAG, "installOnPreStartAppAsync onStart");
                installOnPreStartApp(app);
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
                // Sent even when installation failed, because installOnPreStartApp catches
                // everything itself; listeners should read isInited rather than assume success.
                BaseApplication.Instance.sendLocalBroadcast(new Intent(RE_PLUGIN_MANAGER_IS_INITED));//发送初始化完成通知
                LogPrint.debug(TAG, "installOnPreStartAppAsync onCompleted");
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.computation()).subscribe(new EmptyNextAction(), new EmptyThrowableAction());

    }

    protected static void installOnPreStartApp(final Application app)
    {
        // The lock is released in the finally block, so an early return after a failure still
        // unlocks it.
        installLock.lock();
        try
        {
            String pluginsAssetsPath = "replugins";
            AssetManager assetManager = app.getResources().getAssets();
            String[] assetsPlugins = assetManager.list(pluginsAssetsPath);
            // A plugin that failed keeps the start unrecorded, so the next start tries again.
            boolean failed = false;
            for (String pluginFileName : assetsPlugins)
            {
                try
                {
                    String destinationFilePath = getSdcardPluginsAssetsDir().getAbsolutePath() + "/" + pluginFileName;
                    File destinationFile = new File(destinationFilePath);
                    // The old copy is removed first so the new asset content replaces it
                    // completely.
                    if (destinationFile.exists())
                        destinationFile.delete();
                    //复制assets文件到临时文件
                    InputStream inputStream = assetManager.open(pluginsAssetsPath + "/" + pluginFileName);
                    InputStreamUtil.saveToFile(inputStream, destinationFilePath);
                }
                catch (Throwable e)
                {
                    // A failed copy does not stop the loop; the other assets are still copied and
                    // installed.
                    failed = true;
                    ThrowableExtension.printStackTrace(e);
                }
            }
            // The staging directory can also hold files left over from earlier runs, because a
            // file is deleted only when its step finishes without throwing.
            File[] pluginAssetsFiles = getSdcardPluginsAssetsDir().listFiles();
            if (pluginAssetsFiles != null)
            {
                for (File file : pluginAssetsFiles)
                {
                    try
                    {
                        LogPrint.debug(TAG, "installOnPreStartAppAsync pluginFile：" + file.getName());
                        // When the archive cannot be parsed this returns null, the next line
                        // throws, and the catch marks the run failed while leaving the file in
                        // place for a retry.
                        PackageInfo packageInfo = app.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        PluginInfo pluginInfo = RePlugin.getPluginInfo(packageInfo.packageName);
                        LogPrint.debug(TAG, "packageInfo.versionCode：" + packageInfo.versionCode);
                        //不存在则安装，或assets版本大于本地已安装版本，则安装
                        if (pluginInfo == null || packageInfo.versionCode > pluginInfo.getVersion())
                        {
                            LogPrint.debug(TAG, "RePlugin.install");
                            // Example: installed version 3 and asset versionCode 4 gives an
                            // install; versionCode 3 skips it and the file is simply deleted.
                            pluginInfo = RePlugin.install(file.getAbsolutePath());
                            if (pluginInfo == null)
                            {
                                // A null install result is only logged: the run is not marked
                                // failed and the staged file is still deleted.
                                LogPrint.debug(TAG, "installOnPreStartApp plugin install fail! -> " + file.getAbsolutePath());
                            }
                        }
                        file.delete();
                    }
                    catch (Throwable e)
                    {
                        failed = true;
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

            // These files are installed on every run with no version check and are never deleted
            // here, so they are reinstalled on each start.
            File[] pluginFiles = getSdcardPluginsDir().listFiles();
            if (pluginFiles != null)
            {
                for (File file : pluginFiles)
                {
                    try
                    {
                        LogPrint.debug(TAG, "RePlugin.install");
                        PluginInfo pluginInfo = RePlugin.install(file.getAbsolutePath());
                        if (pluginInfo == null)
                        {
                            LogPrint.debug(TAG, "installOnPreStartApp plugin install fail! -> " + file.getAbsolutePath());
                        }
                    }
                    catch (Throwable e)
                    {
                        failed = true;
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
            if (failed)
                return;
            isInited = true;
            SharedPrefManager.getInstance(app);
            SharedPrefManager.saveRePluginIsInited(app, AppGlobal.versionName);
        }
        catch (Throwable e)
        {
            // Reached, for example, when listing the assets throws; isInited then stays false and
            // nothing is saved.
            ThrowableExtension.printStackTrace(e);
        }
        finally
        {
            installLock.unlock();
        }
    }
}
