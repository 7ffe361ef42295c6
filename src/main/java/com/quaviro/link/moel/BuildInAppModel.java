/*
 * Supplies the fixed set of apps bundled with the client and how each one is launched.
 * getBuildInModels builds a static list once, configures each entry through AppModel setters, tags
 * it with a project and hands callers a copy, while isBuildInApp matches against that list by
 * code. Each subclass supplies startApp: the email entry hands off to the email module, BingoTouch
 * entries install their package on first launch and then open it, and Android entries launch an
 * installed package by its code. isExistsApp chooses how to check installation by the model's
 * framework type.
 */
package com.quaviro.link.moel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import bingo.touch.link.BTInstallTask;
import bingo.touch.link.BTSharedPreferences;
import bingo.touch.link.CallbackObject;
import bingo.touch.link.TaskListener;
import bingo.touch.link.TaskObject;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.PackageUtil;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;

import java.util.ArrayList;
import java.util.List;

/**
 * 内建的应用模型对像
 */
public abstract class BuildInAppModel extends AppModel {
    private static final long serialVersionUID = -4897925363032241756L;

    /**
     * Built-in models start with an empty version code; getBuildInModels overwrites it for the
     * BingoTouch and Android entries, and the email entry keeps it empty.
     */
    public BuildInAppModel() {
        //设置空版本号
        this.setVersionCode("");
    }

    /**
     * Project the entry is tagged with (GUIZHOU or ZGF in the built-in list); this class only
     * stores it.
     */
    protected ATCompileUtil.ATProject project;

    public ATCompileUtil.ATProject getProject() {
        return project;
    }

    public void setProject(ATCompileUtil.ATProject project) {
        this.project = project;
    }

    /**
     * Cached list created on the first getBuildInModels call and reused by every later call.
     */
    protected static List<BuildInAppModel> buildInModels;

    /**
     * 获取内建应用列表
     */
    public static List<BuildInAppModel> getBuildInModels() {
        // The list is filled only on the first call, and later calls reuse these same entry
        // objects.
        if (buildInModels == null) {
            buildInModels = new ArrayList<BuildInAppModel>();

            // Entries are added in display order: OA, email, notice, then the two Android apps.
            // This order becomes their order value below.
            BuildInAppModel appModel = new BuildInAppModel.BingoTouchAppModel();
            appModel.setProject(ATCompileUtil.ATProject.GUIZHOU);
            appModel.setAppId("guizhou:bingotouch.gmuip.oa");
            appModel.setAppFrameworkType(2);
            appModel.setCode("bingotouch.gmuip.oa");
            appModel.setName("OA");
            appModel.setVersionName("V0.9.2");
            appModel.setVersionCode("V0.9.2");
            appModel.setAppUrl("modules/DB_portallist.html");
            appModel.setDownloadUrl("raw://_guizhou_app_oa");
            appModel.setIcon("drawable://_guizhou_ic_app_oa_2");
            buildInModels.add(appModel);

            appModel = new GzEmailAppModel();
            appModel.setProject(ATCompileUtil.ATProject.GUIZHOU);
            buildInModels.add(appModel);

            appModel = new BingoTouchAppModel();
            appModel.setProject(ATCompileUtil.ATProject.GUIZHOU);
            appModel.setAppId("guizhou:bingotouch.gmuip.notice");
            appModel.setCode("bingotouch.gmuip.notice");
            appModel.setName(UITools.getLocaleTextResource(R.string.notice));
            appModel.setVersionName("V0.9.1");
            appModel.setVersionCode("V0.9.1");
            appModel.setAppUrl("Index.html");
            appModel.setDownloadUrl("raw://_guizhou_app_notice");
            appModel.setIcon("drawable://_guizhou_ic_app_notice_2");
            buildInModels.add(appModel);

            // Android entries need only a package name as code, because startApp and
            // getIconDrawable look the package up by that code.
            appModel = new BuildInAppModel.AndroidAppModel();
            appModel.setProject(ATCompileUtil.ATProject.ZGF);
            appModel.setVersionCode("V1.0.0");
            appModel.setCode("com.android.email");
            appModel.setName(UITools.getLocaleTextResource(R.string.mail));
            buildInModels.add(appModel);

            appModel = new BuildInAppModel.AndroidAppModel();
            appModel.setProject(ATCompileUtil.ATProject.ZGF);
            appModel.setVersionCode("V1.0.0");
            appModel.setCode("com.android.calendar");
            appModel.setName(UITools.getLocaleTextResource(R.string.schedule));
            buildInModels.add(appModel);

            // Each entry's order is its list index, so OA gets 0, the email entry 1 and the
            // calendar entry 4; inserting an entry shifts every later order.
            int len = buildInModels.size();
            for (int i = 0; i < len; i++) {
                BuildInAppModel m = buildInModels.get(i);
                m.setOrder(i);
            }

        }

        // Returns a new ArrayList each time so callers can add, remove or sort without altering
        // the cache. The model objects inside are the same instances, so setters called on them
        // change the cached entries too.
        return new ArrayList<BuildInAppModel>(buildInModels);
    }


    /**
     * Matches on code only, ignoring appId, project and framework type, so any model whose code
     * equals a built-in entry's code counts as built-in.
     */
    public static boolean isBuildInApp(AppModel appModel) {
        for (BuildInAppModel buildInAppModel : getBuildInModels()) {
            if (appModel.getCode().equals(buildInAppModel.getCode()))
                return true;
        }

        return false;
    }


    /**
     * All three subclasses open their app through CMBaseActivity.currentActivity or the
     * application instance, so a current activity must be set before this is called.
     */
    public abstract void startApp();

    /**
     * 判断本地是否已存在该应用
     */
    public static boolean isExistsApp(Context context, AppModel appModel) {
        boolean isExists = false;
        // Framework types 1 and 7 are checked against the installed package named by the
        // correlated app code, and type 2 through BTSharedPreferences by the model's own code. Any
        // other type reports false.
        switch (appModel.getAppFrameworkType()) {
            case 1:
            case 7:
                //本地应用，判断关联的安装包是否存在
                isExists = PackageUtil.isExistsApp(context, appModel.getCorrelateAppCode());
                break;

            case 2:
                isExists = BTSharedPreferences.checkExistApp(context, appModel.getCode());
                break;
        }

        return isExists;
    }

    /**
     * 贵州版邮件应用
     */
    public static class GzEmailAppModel extends BuildInAppModel {
        /**
         * Its appId, code, name and icon are fixed here, so getBuildInModels only assigns the
         * project.
         */
        public GzEmailAppModel() {
            setAppId("guizhou:com.quaviro.sled.email");
            setCode("com.quaviro.sled.email");
            setName(UITools.getLocaleTextResource(R.string.mail));
            setIcon("drawable://_guizhou_ic_app_email_2");
        }

        @Override
        public void startApp() {
            // Delegates entirely to the email module, with no existence check or install step.
            ModuleApiManager.getEmailApi().startGzEMail(CMBaseActivity.currentActivity);
        }
    }

    /**
     * 内建BingoTouch应用
     */
    public static class BingoTouchAppModel extends BuildInAppModel {
        public BingoTouchAppModel() {
            // Type 2 routes isExistsApp to the BTSharedPreferences check, which decides between
            // installing and opening in startApp.
            setAppFrameworkType(2);
        }

        /**
         * Set while an install task runs. getBuildInModels hands out the same instances, so the
         * flag is seen by every holder of this entry and blocks a second install.
         */
        protected boolean installing = false;

        @Override
        public void startApp() {
            // A tap during install only shows a toast, and no second task is queued.
            if (installing) {
                Toast.makeText(CMBaseActivity.currentActivity, UITools.getLocaleTextResource(R.string.initializing), Toast.LENGTH_SHORT).show();
            } else {
                if (!isExistsApp(CMBaseActivity.currentActivity, this)) {
                    installing = true;

                    // The task is described from this model's own fields, and the download URL
                    // passes through HttpRequestClient.getFileUrl first.
                    TaskObject taskObject = new TaskObject();
                    taskObject.setAppId(BingoTouchAppModel.this.getCode());
                    taskObject.setAppName(BingoTouchAppModel.this.getName());
                    taskObject.setAppVersion(BingoTouchAppModel.this.getVersionName());
                    taskObject.setAppVersionCode(BingoTouchAppModel.this.getVersionCode());
                    taskObject.setStartPage(BingoTouchAppModel.this.getAppUrl());
                    taskObject.setDownloadUrl(HttpRequestClient.getFileUrl(BingoTouchAppModel.this.getDownloadUrl()));
                    taskObject.setSize(BingoTouchAppModel.this.getSize());

                    BTInstallTask task = new BTInstallTask(CMBaseActivity.currentActivity, taskObject, new TaskListener() {
                        @Override
                        public void onTaskBegin() {
                            Toast.makeText(CMBaseActivity.currentActivity, UITools.getLocaleTextResource(R.string.app_initializing), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onTaskFinish(CallbackObject obj) {
                            //TODO 启动失败处理
                            installing = false;
                            // The flag is cleared and startApp runs again. If the app now exists,
                            // that call takes the else branch and opens it. If not, nothing
                            // happens, and a later tap starts a new install.
                            if (isExistsApp(CMBaseActivity.currentActivity, BingoTouchAppModel.this)) {
                                startApp();
                            }
                        }

                        @Override
                        public void onTaskProgress(Integer... progress) {

                        }

                    });
                    task.execute();
                } else {
                    // Already installed, so it opens through AppUtil.startAppCore with null as the
                    // third argument.
                    AppUtil.startAppCore(CMBaseActivity.currentActivity, this, null);
                }
            }
        }

    }

    /**
     * 安卓原生app 应用
     */
    public static class AndroidAppModel extends BuildInAppModel {

        public AndroidAppModel() {
            // Type 1 makes isExistsApp check the package named by the correlated app code, not the
            // code that startApp launches.
            setAppFrameworkType(1);
        }

        @Override
        public void startApp() {
            Intent intent = null;
            //打开指定app
            PackageManager packageManager = CMBaseApplication.Instance.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, which leads to the toast below.
            intent = packageManager.getLaunchIntentForPackage(getCode());
            if (intent == null) {
                Toast.makeText(CMBaseApplication.Instance, UITools.getLocaleTextResource(R.string.not_relative_app), Toast.LENGTH_LONG).show();
            } else {
                CMBaseActivity.currentActivity.startActivity(intent);
            }
        }

        /**
         * Loads the icon of the installed package named by the code. Any failure, such as the
         * package not being installed, is logged and yields null, so callers must handle a null
         * drawable.
         */
        public Drawable getIconDrawable() {
            try {
                PackageManager pm = CMBaseActivity.currentActivity.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(getCode(), PackageManager.GET_ACTIVITIES);
                return packageInfo.applicationInfo.loadIcon(pm);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }
    }
}
