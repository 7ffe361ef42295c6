/*
 * Keeps the app's single logged-in session in static state. A static initializer loads the
 * preference manager and attempts an automatic login as soon as the class is loaded. Every login
 * path ends in setCurrentUser. It switches ActiveAndroid and DBFlow to a per-user database, copies
 * messages out of a legacy "-jm" database when one exists, starts the user's HTTP retry thread and
 * finally builds the LoginInfo that isLogin tests. logout undoes this: it disables auto-login,
 * clears the LoginInfo and the stored token, returns to the global database and calls every
 * module's logout. Slower follow-up work for both login and logout runs on RxJava computation
 * threads.
 */
package com.quaviro.sled.authentication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.DatabaseHelper;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.AppInit;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.CMActiveAndroidListener;
import com.quaviro.sled.db.MyDatabaseHolder;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteOpenHelperCompat;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.HttpRetry;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.IModule;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.RecordLocationService;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.thirdparty.ActionParamInvoker;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.view.ViewUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.raizlabs.android.dbflow.config.FlowLog;
import com.raizlabs.android.dbflow.config.FlowManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;
import me.zalnelix.core.storage.FileStorage;
import me.zalnelix.core.storage.Storage;
import me.zalnelix.okhttp3.RetryRequestInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AuthManager {

    /**
     * Assigned once in the static initializer before tryAutoLogin runs, because tryAutoLogin and
     * the methods it calls read it.
     */
    protected static SharedPrefManager spm;
    /**
     * Non-null exactly while a user is logged in. isLogin tests it, setCurrentUser replaces it and
     * logout sets it to null.
     */
    protected static LoginInfo currentLoginInfo;


    /**
     * Restores a saved session, and only in the main process, meaning the one whose name equals
     * the package name; any other process gets a RuntimeException. A restore needs the auto-login
     * flag "1", a non-empty stored user id and a non-empty access token. Otherwise nothing
     * happens.
     */
    public static void tryAutoLogin(boolean isNeedBackLoginActivity) {
        if(!AppGlobal.packageName.equals(Util.getCurProcessName(BaseApplication.Instance))) {
            throw new RuntimeException("only in the main process");
        }
        // With the MUST_RELOGIN build flag set and a version count of 0, auto-login is switched
        // off and no restore is attempted.
        if(ATCompileUtil.ATGlobal.MUST_RELOGIN && AppSharedPreferences.getCurVerCount() == 0) {
            spm.setLoginAutoLogin("0");
        } else {
            if ("1".equals(spm.getLoginAutoLogin()) && !TextUtils.isEmpty(spm.getLoginUserId()) && !spm.isEmptyAccessToken()) {
                try {
                    // Rebuilds the session from the user id, name and password stored in
                    // preferences and broadcasts login success, so the checks below see the fresh
                    // LoginInfo.
                    AuthManager.loginSuccess(true);
                    // The restored session is dropped by logout if the server config is not
                    // initialized, the user model is null, the contact module reports no base data
                    // for this user, or the user's ECode is "sole.com".
                    if(!ServerConfigManager.isInited() || AuthManager.getLoginInfo().getUserModel() == null || !AuthManager.hasBaseData(spm.getLoginUserId()) || "sole.com".equals(AuthManager.getLoginInfo().getUserModel().getECode())) {
                        logout(isNeedBackLoginActivity);
                    } else {
                        spm.setLoginAutoLogin("1");
                    }
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                    // Any failure during the restore logs out without opening the login screen. A
                    // failing logout is only printed, so this method itself does not throw here.
                    try {
                        logout(false);
                    } catch (Throwable e1) {
                        ThrowableExtension.printStackTrace(e1);
                    }
                }
            }
        }

    }

    static {
        // Loading this class runs the auto-login attempt. In a non-main process, the
        // RuntimeException from tryAutoLogin makes class initialization fail.
        spm = SharedPrefManager.getInstance(CMBaseApplication.Instance);
        AuthManager.tryAutoLogin(false);
    }

    public static boolean isLogin() {
        return currentLoginInfo != null;
    }

    public static LoginInfo getLoginInfo() {
        return currentLoginInfo;
    }

    /**
     * Replaces the session object directly, without the database, retry-thread or preference work
     * that setCurrentUser does.
     */
    public static void setLoginInfo(LoginInfo loginInfo) {
        currentLoginInfo = loginInfo;
    }

    /**
     * Only the stored password changes; the current LoginInfo keeps the password it was built
     * with.
     */
    public static void setPassword(String pwd) {
        SharedPrefManager.getInstance(BaseApplication.Instance).setLoginPwd(pwd);
    }

    /**
     * Sets up the given user, then sends an ordered ACTION_LOGIN_SUCCESS broadcast from the
     * current activity, so currentActivity must be non-null. Unlike loginSuccess(boolean), this
     * leaves the auto-login flag unchanged.
     */
    public static void loginSuccess(String userId, String loginName, String loginPwd) {
        setCurrentUser(userId, loginName, loginPwd);

        Intent intent = new Intent(CommonStatic.ACTION_LOGIN_SUCCESS);
        CMBaseApplication.currentActivity.sendOrderedBroadcast(intent,null);
    }

    /**
     * Always sets auto-login to "1". When is_send is true, it rebuilds the session from stored
     * credentials and broadcasts from the application instance, so it needs no activity
     * (tryAutoLogin calls it at startup).
     */
    public static void loginSuccess(boolean is_send) {
        spm.setLoginAutoLogin("1");
        if(is_send){
            setCurrentUser(spm.getLoginUserId(),spm.getLoginName(),spm.getLoginPwd());
            Intent intent = new Intent(CommonStatic.ACTION_LOGIN_SUCCESS);
            CMBaseApplication.Instance.sendOrderedBroadcast(intent,null);
        }

    }

    /**
     * The database is switched only when nobody is logged in or the user id differs. Logging in
     * again as the same user keeps the open database but still redoes everything from
     * setCurrentUserDelay onward.
     */
    protected static void setCurrentUser(final String user_id, String login_name, String login_pwd) {
        if(!isLogin() || !getLoginInfo().getUserId().equals(user_id)) {
            // An initialized ActiveAndroid still holds the previous user's or the global database.
            // It is disposed together with DBFlow, and the global database is re-initialized
            // before the new user's database opens.
            if(ActiveAndroid.isInitialized()) {
                ActiveAndroid.dispose();
                FlowManager.destroy();
                AppInit.initGlobalDb(BaseApplication.Instance);
            }
            // The database name is derived from the user id and DEFAULT_TYPE, so each user id gets
            // its own file. The listener attaches DBFlow to the same connection.
            ActiveAndroid.initialize(BaseApplication.Instance,
                    SQLiteDatabaseCompat.DEFAULT_TYPE,
                    SQLiteDatabaseCompat.getDbNameByType(user_id, SQLiteDatabaseCompat.DEFAULT_TYPE),
                    1024,
                    true,
                    new CMActiveAndroidListener() {
                // Built lazily by checkInitDbFlow. Whichever of onCreate, onOpen or onUpgrade
                // fires first initializes DBFlow with this connection; later calls reuse it.
                MyDatabaseHolder databaseHolder;
                @Override
                public void onCreate(SQLiteDatabaseCompat db) {
                    super.onCreate(db);
                    checkInitDbFlow(db);
                    databaseHolder.onCreate();
                }

                @Override
                public void onOpen(SQLiteDatabaseCompat db) {
                    super.onOpen(db);
                    checkInitDbFlow(db);
                    databaseHolder.onOpen();
                    try {
                        // Runs on every open. "if not exists" makes repeats no-ops, and any
                        // failure is only printed, so opening continues.
                        db.execSQL("create index if not exists idx_blog_news_tip_message_t1 on BlogNewsTipMessage(msgId asc)");
                    } catch (Throwable ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                    try {
                        // A getColumnIndex of -1 means the column is absent, so it is added. The
                        // table is queried again before the second check so that a fresh cursor is
                        // used; each failure in this block is printed and ignored.
                        Cursor cr = db.query("InteractionNode", null, null, null, null, null, null);
                        if(cr.getColumnIndex("type") == -1) {
                            db.execSQL("alter table InteractionNode add column type integer");
                        }
                        cr.close();

                        cr = db.query("InteractionNode", null, null, null, null, null, null);
                        if(cr.getColumnIndex("shortName") == -1) {
                            db.execSQL("alter table InteractionNode add column shortName text");
                        }
                        cr.close();
                    } catch (Throwable ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
                    // DBFlow's holder upgrades before the ActiveAndroid superclass upgrade runs.
                    checkInitDbFlow(db);
                    databaseHolder.onUpgrade(oldVersion, newVersion);
                    super.onUpgrade(db, oldVersion, newVersion);
                }

                // Only the first call does anything. It binds DBFlow to the database handed to
                // whichever callback arrived first.
                protected void checkInitDbFlow(SQLiteDatabaseCompat db) {
                    if(databaseHolder == null) {
                        FlowManager.initContext(BaseApplication.Instance);
                        FlowLog.setMinimumLoggingLevel(FlowLog.Level.D);
                        databaseHolder = new MyDatabaseHolder(db);
                        FlowManager.init(databaseHolder);
                    }
                }
            });
            Cache.openDatabase();

            // Migrate the latest messages of each conversation from the legacy database, then drop it
            File oldDbFile = BaseApplication.Instance.getDatabasePath(user_id + "-jm");
            if(oldDbFile.exists()) {
                // All of this helper's callbacks are empty, so opening the legacy file runs no
                // schema code. Its version is taken from DatabaseHelper.getDbVersion.
                SQLiteOpenHelperCompat helper = new SQLiteOpenHelperCompat(CMBaseApplication.Instance,
                        oldDbFile.getAbsolutePath(),
                        DatabaseHelper.getDbVersion(CMBaseApplication.Instance)) {
                    @Override
                    public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {}
                    @Override
                    public void onCreate(SQLiteDatabaseCompat db) {}
                    @Override
                    public void onOpen(SQLiteDatabaseCompat db) {}
                };

                SQLiteDatabaseCompat db = helper.getWritableDatabase();
                // GROUP BY gives one row per talk_with_id, skipping msg_type -1; these rows only
                // list the conversations to copy.
                String sqlString = "select * from new_message where msg_type!=-1 GROUP BY talk_with_id";
                Cursor cr;

                cr = db.rawQuery(sqlString, null);
                // All conversation rows are read into a list and the cursor is closed before the
                // per-conversation queries are run.
                List<DMessageModel> groupbyData = new ArrayList<>();
                while (cr.moveToNext()) {
                    DMessageModel groupbyModel = FlowManager.getModelAdapter(DMessageModel.class)
                            .loadFromCursor(cr);
                    groupbyData.add(groupbyModel);
                }
                cr.close();
                for (DMessageModel groupbyModel : groupbyData) {
                    // For each conversation, up to 20 newest messages by send_time are loaded,
                    // marked visible and saved through the DBFlow setup registered above. For
                    // example, a conversation with 35 messages keeps its 20 latest.
                    sqlString = "select * from new_message where msg_type!=-1 and talk_with_id=? order by send_time desc limit 20";
                    cr = db.rawQuery(sqlString, new String[]{String.valueOf(groupbyModel.getTalkWithId())});
                    while (cr.moveToNext()) {
                        DMessageModel msgModel = FlowManager.getModelAdapter(DMessageModel.class)
                                .loadFromCursor(cr);
                        msgModel.setVisible(true);
                        msgModel.save();
                    }
                    cr.close();
                }
                helper.close();
                // Deleting the legacy file means the next login skips this migration. The user's
                // base-data flag in the contact module is reset afterwards.
                oldDbFile.delete();
                ModuleApiManager.getContactApi().resetHasBaseDataFlag(user_id);
            }
        }
        // Runs for both a new user and a repeated login by the same user.
        setCurrentUserDelay(user_id);

        SharedPrefManager.getInstance(CMBaseApplication.Instance).setLastLoginName(login_name);

        // The retry thread is started for this user id; logout stops it.
        HttpRetry.startRetryThread(user_id);

        // LoginInfo is replaced only after the database and retry setup. The admin flag and
        // permission string come from preferences, not from the arguments.
        currentLoginInfo = new LoginInfo();
        currentLoginInfo.setUserId(user_id);
        currentLoginInfo.setLoginId(login_name);
        currentLoginInfo.setPassWord(login_pwd);
        currentLoginInfo.setAdmin(SharedPrefManager.getInstance(BaseApplication.Instance).isAdmin());
        currentLoginInfo.setPermissionInfoString(SharedPrefManager.getInstance(BaseApplication.Instance).getPermissionInfo());
        LoginInfo.setIsLogin(true);

        EnterpriseUtil.reloadDiskUrl();
    }

    /**
     * On a computation thread, this sets up the retry interceptor for the user, registers
     * ActionParamInvoker and checks the location-recording service. Errors are printed and
     * emitted, but both subscriber callbacks are empty, so only the side effects matter.
     */
    protected static void setCurrentUserDelay(final String user_id) {
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                try {
                    RetryRequestInterceptor.getInstance()
                            .init(BaseApplication.Instance, new RetryRequestInterceptor.RetryConfig() {
                                @Override
                                public long minRetryDuration() {
                                    // Queued requests are retried no sooner than 5000 ms apart.
                                    return 5000L;
                                }

                                @Override
                                public long life() {
                                    return -1L;
                                }

                                @Override
                                public int maxRetryTimes() {
                                    return -1;
                                }

                                @Override
                                public boolean isRetryRequest(Request request) {
                                    // Only requests that carry the header okhttpAutoRetry with
                                    // value "1" are retried; all other requests pass through.
                                    if ("1".equals(request.header("okhttpAutoRetry")))
                                        return true;
                                    else
                                        return false;
                                }

                                @Override
                                protected Storage storage(Context context) {
                                    // Pending retries are stored in a per-user file,
                                    // "retryInterceptor_<userId>" under the app's files directory,
                                    // so different users' queues stay apart.
                                    return new FileStorage(new File(context.getFilesDir(), "retryInterceptor_"+user_id).getAbsolutePath(),
                                            0);
                                }

                                @Override
                                protected OkHttpClient okHttpClient() {
                                    return CMOkHttpClientFactory.getGlobalOkHttpClient();
                                }
                            });
                    ActionParamInvoker.regist(BaseApplication.Instance);
                    RecordLocationService.checkRecordLocationService();
                    emitter.onComplete();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<Void>() {
                               @Override
                               public void accept(Void aVoid) throws Exception {

                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
    }

    public static void logout() {
        // The no-argument form also opens the login screen.
        logout(true);
    }

    public static void logout(boolean isNeedBackLoginActivity) {
        // Prints the current call stack on every logout.
        ThrowableExtension.printStackTrace(new Throwable());
        HttpRequestClient.logout();
        spm.setLoginAutoLogin("0");

        String curProcessName = Util.getCurProcessName(CMBaseApplication.Instance);
        // The login activity is opened only when requested, only in the main process, and only if
        // the current activity is not already the auth module's login activity class.
        if(isNeedBackLoginActivity && curProcessName.equals(AppGlobal.packageName)) {
            if (CMBaseApplication.currentActivity == null ||
                    !(ModuleApiManager.getAuthApi().getLoginActivityClass()).isInstance(CMBaseApplication.currentActivity))
                ModuleApiManager.getAuthApi().goLoginActivity(CMBaseApplication.Instance);
        }

        Intent sintent = new Intent(CommonStatic.ACTION_LOGOUT);
        CMBaseApplication.Instance.sendLocalBroadcast(sintent);

        currentLoginInfo = null;
        LoginInfo.setIsLogin(false);

        SystemConfigModel.reset();
        // Same disposal as in setCurrentUser, so after logout the global database is the one in
        // use.
        if(ActiveAndroid.isInitialized()) {
            ActiveAndroid.dispose();
            FlowManager.destroy();
            AppInit.initGlobalDb(BaseApplication.Instance);
        }
        HttpRetry.stopRetryThread();
        ChatConversationManager.getInstance().reset();

        // Sets the launcher badge count to 0.
        ShortcutBadger.applyCount(BaseApplication.Instance, 0);
        // Every registered module is told about the logout.
        for(IModule module : ModuleApiManager.getModules()) {
            module.logout();
        }
        // The access token is cleared. The auto-login flag set to "0" above also stops
        // tryAutoLogin from restoring this session.
        SharedPrefManager.getInstance(BaseApplication.Instance).saveAccessToken(null,0);
        ActionParamInvoker.unregist(BaseApplication.Instance);
        logoutDelay();
    }

    /**
     * On a computation thread, re-checks the location-recording service now that login state is
     * cleared. Errors are printed and emitted to an empty error callback.
     */
    protected static void logoutDelay() {
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                try {

                    RecordLocationService.checkRecordLocationService();
                    emitter.onComplete();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<Void>() {
                               @Override
                               public void accept(Void aVoid) throws Exception {

                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
    }

    public static boolean hasBaseData(String userId) {
        // The contact module decides this. tryAutoLogin logs out when it returns false.
        return ModuleApiManager.getContactApi().hasBaseData(userId);
    }

    /**
     * Shows an error dialog and logs out, if a user is currently logged in.
     * @param errorMsg
     */
    public static void logoutAndshowErrorDialog(final String errorMsg){
        // Posted to the UI handler so the dialog is built on the main thread whatever thread calls
        // this.
        BaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A factory rather than a dialog: showLoginAlertDialog supplies the Context the
                // dialog is built with.
                Method.Func1<Context, AlertDialog> createDialog = new Method.Func1<Context, AlertDialog>() {
                    @Override
                    public AlertDialog invoke(Context context) {
                        View view = LayoutInflater.from(context).inflate(com.quaviro.sled.common.R.layout.confirm_dialog2, null);
                        // With cancel and centre hidden, OK is the only visible button.
                        view.findViewById(com.quaviro.sled.common.R.id.btn_cancel).setVisibility(View.GONE);
                        view.findViewById(com.quaviro.sled.common.R.id.btn_centre).setVisibility(View.GONE);
                        TextView title = (TextView) view.findViewById(com.quaviro.sled.common.R.id.title_name);
                        title.setText(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.reminder));
                        final TextView textView = (TextView) view.findViewById(com.quaviro.sled.common.R.id.text_view);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(errorMsg);
                        // Not cancelable, so back and outside taps do not close it. Only OK or the
                        // long press below dismiss it.
                        final AlertDialog dialog = new AlertDialog.Builder(context)
                                .setCancelable(false)
                                .setView(view).create();
                        view.findViewById(com.quaviro.sled.common.R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Holding the message text for 5 * 1000L = 5000 ms also dismisses the
                        // dialog.
                        ViewUtil.setLongClick(textView, 5 * 1000L, new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                dialog.dismiss();
                                return true;
                            }
                        });
                        return dialog;
                    }
                };

                IAuthApi authApi = ModuleApiManager.getAuthApi();
                // Nothing happens unless the auth API reports a login. The dialog is requested
                // first, then logout goes through the auth API instead of calling this class
                // directly.
                if (authApi.isLogin()){
                    authApi.showLoginAlertDialog(createDialog);
                    authApi.logout();
                }
            }
        });
    }

}
