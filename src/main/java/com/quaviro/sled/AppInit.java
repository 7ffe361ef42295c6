/*
 * Sets up the application once per process. init installs crash capture, the image loader and the
 * modules on the calling thread. Only in the main process, whose name equals
 * AppGlobal.packageName, it also loads login info, sends stored bug reports 25 seconds later and
 * registers the message and collection content types. The remaining startup steps (global
 * database, broadcast receivers, manifest-declared services, retry interceptor, plugin install)
 * run later on an RxJava computation thread through initDelay, so they may not be ready when init
 * returns. Shared state lives in public static fields and in static receiver fields that release
 * unregisters.
 */
package com.quaviro.sled;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Debug;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.quaviro.sled.SafeClient.SafeClientManager;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.BugSQLiteOpenHelper;
import com.quaviro.sled.db.GlobalDatabaseHolder;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteOpenHelperCompat;
import com.quaviro.sled.exception.DefaultUncaughtExceptionHandler;
import com.quaviro.sled.http.ConfigService;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.collection.BlogCollectionContent;
import com.quaviro.sled.model.collection.CollectionContentFactory;
import com.quaviro.sled.model.collection.DiskCollectionContent;
import com.quaviro.sled.model.collection.FileCollectionContent;
import com.quaviro.sled.model.collection.HrefCollectionContent;
import com.quaviro.sled.model.collection.ImageCollectionContent;
import com.quaviro.sled.model.collection.TextCollectionContent;
import com.quaviro.sled.model.collection.VideoCollectionContent;
import com.quaviro.sled.model.collection.VoiceCollectionContent;
import com.quaviro.sled.model.message.CamofMessageContent;
import com.quaviro.sled.model.message.CardMessageContent;
import com.quaviro.sled.model.message.Common1MessageContent;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.model.message.EventMessageContent;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.model.message.LocationMessageContent;
import com.quaviro.sled.model.message.MessageContentFactory;
import com.quaviro.sled.model.message.MixMessageContent;
import com.quaviro.sled.model.message.NewDiskShareMessageContent;
import com.quaviro.sled.model.message.RedPacketMessageContent;
import com.quaviro.sled.model.message.RemoteVideoMessageContent;
import com.quaviro.sled.model.message.ShakeMessageContent;
import com.quaviro.sled.model.message.ShareMessageContent;
import com.quaviro.sled.model.message.TextMessageContent;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.IModule;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.RePluginManager;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.service.ReportBugService;
import com.quaviro.sled.service.ServiceHelper;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.util.ZipUtils;
import com.quaviro.ugcupload.TXUGCUploader;
import com.quaviro.ugcupload.videoupload.TXUGCPublish;
import com.facebook.stetho.Stetho;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.extension.BGImageDecoder;
import com.nostra13.universalimageloader.extension.BGImageDownloader;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.raizlabs.android.dbflow.config.FlowLog;
import com.raizlabs.android.dbflow.config.FlowManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zalnelix.core.storage.FileStorage;
import me.zalnelix.core.storage.Storage;
import me.zalnelix.okhttp3.RetryRequestInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.dom4j.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import rx.extension.RxHelper;

/**
 * Every member is static, so all state here is per process and shared by every caller.
 */
@SuppressWarnings("all")
public class AppInit {

	/**
	 * Set by the first init call so later calls return at once; nothing here resets it, so release
	 * does not allow init to run again.
	 */
	public static AtomicBoolean hasInited = new AtomicBoolean();
    public static ImageLoaderConfiguration imageLoaderConfiguration;
    /**
     * Assigned as a side effect inside createImageLoaderConfiguration, together with
     * imageDownloader; each call to that method replaces both.
     */
    public static MemoryCache imageCache;
    public static BGImageDownloader imageDownloader;
    public static Md5FileNameGenerator fileNameGenerator;

    /**
     * Read when init and stepCatchException run; both the crash handler and the delayed bug-report
     * send also require the main process.
     */
    public static boolean CATCH_BUG = true;
    
    /**
     * initModule runs CMBaseApplication.initModuleAction before it iterates this list, so modules
     * added through addModule by that action are set up too.
     */
    public static List<IModule> modules = new ArrayList<IModule>();

    /**
     * The crash handler is installed first so that exceptions thrown by the later steps reach it;
     * the image loader and modules come next, and the deferred work starts last.
     */
    public static void init(final Application app){
        if(hasInited.get())
            return;
        hasInited.set(true);
    	stepCatchException(app);
        initImageLoader(app);
        initModule();

      	 // Other processes of the same app carry a suffix after the package name (for example
      	 // ":remote"), so they fail this comparison and skip the block.
      	 if(AppGlobal.packageName.equals(Util.getCurProcessName(app))){
             ModuleApiManager.getAuthApi().getLoginInfo();
         }
        
        if(CATCH_BUG) {
            if(AppGlobal.packageName.equals(Util.getCurProcessName(app))) {
                // A plain thread sleeps 25 * 1000 = 25000 ms before sending, keeping the network
                // work out of startup; an interrupt or a send failure is only printed.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(25 * 1000);
                            ReportBugService.send();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }.start();
            }
        }
        
        if(AppGlobal.packageName.equals(Util.getCurProcessName(app))) {
            // Content-type registration is done only here, so in other processes this code
            // registers none of these classes with the factories.
            Stetho.initializeWithDefaults(app);
            registMessageContents();
            registCollectionContents();
        }

        // The function is evaluated only when invoked, not now, so it reads the language setting
        // current at that moment.
        RequestContext.getLanguageFunc = new Method.Func<String>() {
            @Override
            public String invoke() {
                return ModuleApiManager.getSettingApi().getCurrentLanguage(BaseApplication.Instance);
            }
        };

        initTxugcUploader();
        // Returns at once; the work it schedules finishes later on another thread.
        initDelay(app);
    }

    /**
     * Runs the deferred steps in order on a computation thread. The first step that throws an
     * Exception ends the sequence, so a failure in initGlobalDb, for example, leaves the
     * receivers, services and interceptor after it unregistered. Both subscriber callbacks are
     * empty, so the printed stack trace is the only sign of failure.
     */
    protected static void initDelay(final Application app) {
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> observableEmitter) throws Exception {
                try {
                    initGlobalDb(BaseApplication.Instance);
                    initDev(app);
                    startServiceFromManifest(app);
                    initRetryRequestInterceptor(app);
                    RePluginManager.installOnPreStartAppAsync(app);
                    registInvokeActionParams(app);
                    ServiceHelper.startIfNotRunning(CMBaseApplication.Instance, ReportBugService.class);
                    SafeClientManager.getSafeClient().registerReceiver();
                    observableEmitter.onComplete();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    observableEmitter.onError(e);
                }
            }
        })
        .subscribeOn(Schedulers.computation())
        .subscribe(new Consumer<Void>() {

            // Never called, because the emitter only completes or reports an error and emits no
            // items.
            @Override
            public void accept(Void aVoid) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
    }

    /**
     * fileNameGenerator and the configuration are assigned before BGImageLoader.getInstance()
     * because that call builds the shared loader from the configuration field.
     */
    public static void initImageLoader(Context context) {
        fileNameGenerator = new Md5FileNameGenerator();
        imageLoaderConfiguration = createImageLoaderConfiguration(context);
        // Stock UIL has no ImageLoader.setInstance: getting BGImageLoader sets it and ImageLoader.getInstance() up with the configuration.
        BGImageLoader.getInstance();
    }

    /**
     * Besides returning the configuration, this replaces the static imageCache and
     * imageDownloader, so calling it again swaps those shared objects. LIFO processing loads the
     * most recently requested image first. A memory cache size of 0 lets the image-loader library
     * choose its default size from the app's memory class. The pool has 15 threads.
     */
    public static ImageLoaderConfiguration createImageLoaderConfiguration(Context context) {
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .defaultDisplayImageOptions(BGImageDownloader.makeDisplayOptionBuilder().build())
                .diskCache(DirectoryUtil.UNLIMITED_DISC_CACHE)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(imageCache = DefaultConfigurationFactory.createMemoryCache(context, 0))
                .imageDecoder(new BGImageDecoder())
                .imageDownloader(imageDownloader = new BGImageDownloader(context))
                .threadPoolSize(15)
                // (stock UIL has no setExpireTime: the 7-day expiry is in DirectoryUtil.UNLIMITED_DISC_CACHE)
                .build();
        return imageLoaderConfiguration;
    }

    /**
     * Installs the handler only when CATCH_BUG is set and this is the main process; other
     * processes keep their existing default handler.
     */
    protected static void stepCatchException(Application app){
    	if(CATCH_BUG) {
            if(! AppGlobal.packageName.equals(Util.getCurProcessName(CMBaseApplication.Instance))) {
                return;
            }
    		DefaultUncaughtExceptionHandler handler = new DefaultUncaughtExceptionHandler(CMBaseApplication.Instance){
                // Builds one report text with the tag, app version, project, device info, thread
                // and stack trace, then appends it to a dated log file and inserts it into the bug
                // database before passing the crash on to the base handler.
                public void uncaughtException(final Thread thread, final Throwable ex) {
                    final Map<String, String> deviceInfoMap = CMBaseApplication.getDeviceInfo();
                    
					StringBuilder reportMsg = new StringBuilder();
                    String createBy = null;
                    PackageInfo pkgInfo = null;
			        try {
			        	pkgInfo = CMBaseApplication.Instance.getPackageManager().getPackageInfo(CMBaseApplication.Instance.getPackageName(), PackageManager.GET_META_DATA);
			        } catch (PackageManager.NameNotFoundException e) {
			        	ThrowableExtension.printStackTrace(e);
			        }
                    String errorStackMessage = getStackMessage(ex);
                    
                    reportMsg.append("tag:" + ATCompileUtil.TAG);
			        if(pkgInfo != null){
						reportMsg.append("appVersion----------------\r\n");
                        reportMsg.append("VersionCode: " + pkgInfo.versionCode + "; VersionName: " + pkgInfo.versionName + "\r\n");
					}
					reportMsg.append("project----------------\r\n");
					reportMsg.append(ATCompileUtil.PROJECT.toString() + "\r\n");
					reportMsg.append("deviceInfo----------------\r\n");
					reportMsg.append(deviceInfoMap.toString() + "\r\n");
                    reportMsg.append("thread----------------\r\n");
					reportMsg.append(thread + "\r\n");
                    reportMsg.append("stackMessage----------------\r\n");
					reportMsg.append(errorStackMessage + "\r\n");
                    // createBy stays null when the user is not logged in or the auth lookup
                    // throws, and the insert below then receives null.
                    try {
                        IAuthApi authApi = ModuleApiManager.getAuthApi();
                        if(authApi.isLogin())
                            createBy = authApi.getLoginInfo().getUserId() + " | " + authApi.getLoginInfo().getUserModel().getName();
                    }catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    // Detection is a text match on the stack message; the heap dump goes to the
                    // fixed name memory.hprof under sdcardDir.
                    if(errorStackMessage.contains("OutOfMemoryError")) {
                        try {
                            Debug.dumpHprofData(AppGlobal.sdcardDir + "memory.hprof");
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }

					try {
		        		// The file name is built from the process name and the day, for example
		        		// "<sdcardDir>com.quaviro.sled-error-" plus yyyyMMdd plus ".log", so every
		        		// crash on the same day goes into one file.
		        		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		                String tmpFilePath = AppGlobal.sdcardDir + Util.getCurProcessName(CMBaseApplication.Instance)
		                		+ "-error-" + sdf.format(new Date()) + ".log";
		                File tmpFile = new File(tmpFilePath);
		                if (!tmpFile.exists()) {
		                    tmpFile.createNewFile();
		                }
		                // Opened in append mode; each report is preceded by a CRLF so that reports
		                // in the same file stay separated.
		                FileOutputStream out = new FileOutputStream(tmpFilePath, true);
		                out.write(("\r\n").getBytes());
		                out.write(reportMsg.toString().getBytes());
		            } catch (Throwable e) {
		            	ThrowableExtension.printStackTrace(e);
		            }

					// The same text that went into the log file is stored together with project,
					// tag, time and user, for ReportBugService to send.
					BugSQLiteOpenHelper.insert(reportMsg.toString(), ATCompileUtil.PROJECT.toString(), ATCompileUtil.TAG, new Date(), createBy);
			        superUncaughtException(thread, ex);
                }

				// Gives the nested callbacks, such as the dialog button listener, a way to reach
				// the base handler, because inside those anonymous classes super refers to a
				// different class.
				protected void superUncaughtException(Thread thread, Throwable ex){
					super.uncaughtException(thread, ex);
				}
				// Prints the stack trace, then shows a non-cancelable dialog on a new thread; the
				// base handler runs only when the user taps the button. Without a tracked current
				// activity it returns after printing.
				protected void alert(String errorMsg, final Thread thread, final Throwable ex){
					ThrowableExtension.printStackTrace(ex);
					if(CMBaseApplication.currentActivity == null){
						return;
					}
					new Thread(){
	                    @Override
	                    public void run() {
	                    	try {
	                    		// The new thread needs its own Looper to create and show the
	                    		// dialog, since the crashing thread may be the main thread;
	                    		// Looper.loop then blocks and keeps the dialog responsive.
	                    		Looper.prepare();
				        		new AlertDialog.Builder(CMBaseApplication.currentActivity)
						         	.setTitle(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.program_stop_run))
						         	.setCancelable(false)
						         	.setMessage(errorMsg)
						         	.setNeutralButton(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            superUncaughtException(thread, ex);
                                        }
				       		  		})
					         	.create().show();
	                    		Looper.loop();
		              		} catch (Throwable e) {
		                    	ThrowableExtension.printStackTrace(e);
		              		}
	                    }
					}.start();
				}
			};
			// Replaces the default handler for every thread in the process.
			Thread.setDefaultUncaughtExceptionHandler(handler);
    	}
    }

    /**
     * Parses the XML file named by the "f" extra and passes the document to ATCompileUtil.init. A
     * missing extra or an unreadable or malformed file is caught and printed.
     */
    protected static BroadcastReceiver atBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String filePath = intent.getStringExtra("f");
                try (FileInputStream fis = new FileInputStream(filePath)) {
                org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader();
                // external entities are never resolved
                reader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        // Returning an empty source rather than null matters, since under SAX null
                        // makes the parser open the systemId itself.
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = reader.read(fis);

                ATCompileUtil.init(doc);
                LogPrint.error("link_dev", "at success");
                }
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }
    };

    /**
     * Zips the app's private directory /data/data/<package> into the path given by the "f" extra;
     * any failure is printed.
     */
    protected static BroadcastReceiver dataExportBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String path = intent.getStringExtra("f");
                String dataPath = "/data/data/" + AppGlobal.packageName;
                ZipUtils.zip(dataPath, path);
                LogPrint.error("link_dev", "data export success");
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }
    };

    /**
     * An "o" extra equal to "1" turns log printing on and any other value turns it off; without
     * the extra, equals throws a NullPointerException, which is caught, and the flag keeps its
     * value.
     */
    protected static BroadcastReceiver openLogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String o = intent.getStringExtra("o");
                ATCompileUtil.LOG_PRINT_ENABLED = o.equals("1");
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }
    };

    /**
     * Lost and forbidden devices are unbound with local data cleared (first argument true); unbind
     * and password change only log out. For a binding on another device, the login alert is shown
     * and the account is cancelled at once, with no data cleared.
     */
    protected static BroadcastReceiver deviceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("action_device_lost_toast")) {
                    dealUnbindDevice(true, UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.current_user_removed_device));
                } else if (intent.getAction().equals("action_forbid_load_toast")) {
                    dealUnbindDevice(true, UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.current_user_forbid_device_login));
                } else if (intent.getAction().equals("action_unbind_toast")) {
                    dealUnbindDevice(false, UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.current_user_removed_device));
                } else if ("action_change_password_unbind_toast".equals(intent.getAction())) {
                    dealUnbindDevice(false, UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.password_modified_login_again));
                } else if (intent.getAction().equals("action_other_device_bind_toast")) {
                    ModuleApiManager.getAuthApi().showLoginAlertDialog(new Method.Func1<Context, AlertDialog>() {
                        @Override
                        public AlertDialog invoke(Context context) {
                            return new AlertDialog.Builder(context)
                                    .setPositiveButton(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setTitle(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.reminder))
                                    .setMessage(com.quaviro.sled.common.R.string.logout_while_other_device_bind)
                                    .create();
                        }
                    });
                    ModuleApiManager.getAuthApi().cancellation(CMBaseApplication.Instance);
                }
            }catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    };

    /**
     * Only modules added before initModule runs get their setup call.
     */
    public static void addModule(IModule module){
        modules.add(module);
    }

    /**
     * Each setup failure is printed and the loop goes on, so one failing module does not stop the
     * ones after it.
     */
    public static void initModule(){
        if(CMBaseApplication.initModuleAction != null)
            CMBaseApplication.initModuleAction.invoke();

        for(IModule module : modules){
            try {
                module.setup();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

    }

    /**
     * The three dev receivers and the action-params receiver go through unregisterQuietly, so
     * release still continues if initDelay failed before registering them.
     */
    public static void release(Application app){
        destoryDev(app);
        unregistInvokeActionParams(app);
        try {
            SafeClientManager.getSafeClient().unregisterReceiver();
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * These three receivers accept broadcasts only from senders holding android.permission.DUMP,
     * such as adb shell.
     */
    protected static void initDev(Application app){
        app.registerReceiver(atBroadcastReceiver, new IntentFilter("com.quaviro.sled.at"), android.Manifest.permission.DUMP, null);
        app.registerReceiver(dataExportBroadcastReceiver, new IntentFilter("com.quaviro.sled.data_export"), android.Manifest.permission.DUMP, null);
        app.registerReceiver(openLogBroadcastReceiver, new IntentFilter("com.quaviro.sled.open_log"), android.Manifest.permission.DUMP, null);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_lost_toast");
        filter.addAction("action_forbid_load_toast");
        filter.addAction("action_unbind_toast");
        filter.addAction("action_other_device_bind_toast");
        filter.addAction("action_change_password_unbind_toast");
        // The device-state receiver is registered through CMBaseApplication's local-broadcast
        // method, so destoryDev must remove it through the matching unregister method.
        CMBaseApplication.Instance.registerLocalBroadcastReceiver(deviceStateChangedReceiver, filter);
    }

    protected static void destoryDev(Application app){
        unregisterQuietly(app, atBroadcastReceiver);
        unregisterQuietly(app, dataExportBroadcastReceiver);
        unregisterQuietly(app, openLogBroadcastReceiver);
        CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(deviceStateChangedReceiver);
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered; catching it
     * lets the caller go on to the next receiver.
     */
    private static void unregisterQuietly(Application app, BroadcastReceiver receiver) {
        try {
            app.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Starts, on a computation thread, every service in this package whose intent filter declares
     * the action "com.quaviro.RUN_AT_INITIZLIZATION". A class that fails to load or start is
     * printed and the loop moves on to the rest.
     */
    public static void startServiceFromManifest(final Application app) {
        Observable.just(1).subscribeOn(Schedulers.computation()).subscribe(new Observer<Integer>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Integer integer) {
                try {
                    Intent intent = new Intent("com.quaviro.RUN_AT_INITIZLIZATION");
                    // Restricting the query to this package keeps services of other apps that
                    // declare the same action out of the list.
                    intent.setPackage(app.getPackageName());
                    List<ResolveInfo> resolveInfoList = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);
                    for(ResolveInfo resolveInfo : resolveInfoList){
                        try {
                            // An explicit intent is built from the class, since Android rejects
                            // starting a service with an implicit intent from API 21 on.
                            Class<?> serviceClazz = Class.forName(resolveInfo.serviceInfo.name);
                            Intent intentComp = new Intent(app, serviceClazz);
                            app.startService(intentComp);
                        } catch (Throwable e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * With isClearData true, the settings data is cleared on a new thread while the ActiveAndroid
     * and DBFlow model tables are emptied on the calling thread. In every case the toast,
     * cancellation and logout run on the UI handler 2000 ms later.
     */
    public static void dealUnbindDevice(boolean isClearData, final String toastStr) {
        if(isClearData) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Gives this thread a Looper so that code in clearData which creates a Handler
                    // here does not throw.
                    Looper.prepare();
                    ModuleApiManager.getSettingApi().clearData(CMBaseApplication.Instance);
                }
            }.start();
            // AppModel and MessageModel use ActiveAndroid's Delete while the D-prefixed models use
            // DBFlow's, so both Delete classes appear.
            new Delete().from(AppModel.class).execute();
            new Delete().from(MessageModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DUserModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DGroupModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DOrganizationModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DAccountModel.class).execute();
        }
        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CMBaseApplication.Instance, toastStr, Toast.LENGTH_LONG).show();
                // Whether the login screen is shown again after cancellation is decided by the
                // safe client's isBackLoginActiviy.
                ModuleApiManager.getAuthApi().cancellation(CMBaseApplication.Instance,
                        ModuleApiManager.getSafeClientApi().isBackLoginActiviy());
                ModuleApiManager.getSafeClientApi().Logout(null);
            }
        }, 2000);
    }

    /**
     * Maps numeric type codes to content classes. Several codes share a class: 1 and 98 map to
     * text, and 8 and 13 map to event.
     */
    protected static void registMessageContents(){
        MessageContentFactory.regist(1, TextMessageContent.class);
        MessageContentFactory.regist(98, TextMessageContent.class);
        MessageContentFactory.regist(2, ImageMessageContent.class);
        MessageContentFactory.regist(6, VoiceMessageContent.class);
        MessageContentFactory.regist(5, VideoMessageContent.class);
        MessageContentFactory.regist(3, FileMessageContent.class);
        MessageContentFactory.regist(7, LocationMessageContent.class);
        MessageContentFactory.regist(99, ComplexMessageContent.class);
        MessageContentFactory.regist(11, Common1MessageContent.class);
        MessageContentFactory.regist(96, MixMessageContent.class);
        MessageContentFactory.regist(10, ShareMessageContent.class);
        MessageContentFactory.regist(14, NewDiskShareMessageContent.class);
        MessageContentFactory.regist(8, EventMessageContent.class);
        MessageContentFactory.regist(13, EventMessageContent.class);
        MessageContentFactory.regist(16, ShakeMessageContent.class);
        MessageContentFactory.regist(19, CardMessageContent.class);
        MessageContentFactory.regist(18, RedPacketMessageContent.class);
        MessageContentFactory.regist(17, CamofMessageContent.class);
        MessageContentFactory.regist(15, VideoCallMessageContent.class);
        MessageContentFactory.regist(22, VoiceCallMessageContent.class);
        MessageContentFactory.regist(23, RemoteVideoMessageContent.class);
    }

    /**
     * Collection codes 1 through 8 each map to exactly one class.
     */
    protected static void registCollectionContents() {
        CollectionContentFactory.regist(1, TextCollectionContent.class);
        CollectionContentFactory.regist(2, VoiceCollectionContent.class);
        CollectionContentFactory.regist(3, ImageCollectionContent.class);
        CollectionContentFactory.regist(4, VideoCollectionContent.class);
        CollectionContentFactory.regist(5, HrefCollectionContent.class);
        CollectionContentFactory.regist(6, FileCollectionContent.class);
        CollectionContentFactory.regist(7, DiskCollectionContent.class);
        CollectionContentFactory.regist(8, BlogCollectionContent.class);
    }

    /**
     * Returns early when DBFlow already holds GlobalDatabaseHolder. Otherwise it creates an open
     * helper for the encrypted-compat "global" database at version 2. The helper is not stored,
     * and FlowManager receives its holder from checkInitDbFlow the first time one of the callbacks
     * below runs.
     */
    public static void initGlobalDb(final Application app) {
        if(FlowManager.isInited(GlobalDatabaseHolder.class))
            return;
        new SQLiteOpenHelperCompat(app, SQLiteDatabaseCompat.DEFAULT_TYPE, "global", 2, SQLiteDatabaseCompat.DBPWD) {

            GlobalDatabaseHolder databaseHolder;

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
            }

            // Under SQLiteOpenHelper semantics, onUpgrade runs before onOpen, so checkInitDbFlow
            // is needed here too. The holder's upgrade runs before the superclass's.
            @Override
            public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
                checkInitDbFlow(db);
                databaseHolder.onUpgrade(oldVersion, newVersion);
                super.onUpgrade(db, oldVersion, newVersion);
            }

            // The null check makes setup happen once per helper. On a first install onCreate
            // initialises FlowManager, and the onOpen that follows skips it.
            protected void checkInitDbFlow(SQLiteDatabaseCompat db) {
                if(databaseHolder == null){
                    FlowManager.initContext(app);
                    FlowLog.setMinimumLoggingLevel(FlowLog.Level.D);
                    databaseHolder = new GlobalDatabaseHolder(db);
                    FlowManager.init(databaseHolder);
                }
            }
        };

    }

    /**
     * Configures the shared retry interceptor with the global OkHttp client. Retries happen at
     * least 5000 ms apart, and pending state goes into a FileStorage under
     * <filesDir>/retryInterceptor_global.
     */
    public static void initRetryRequestInterceptor(Application app) {
        RetryRequestInterceptor.getInstance()
                .init(BaseApplication.Instance, new RetryRequestInterceptor.RetryConfig() {
                    @Override
                    public long minRetryDuration() {
                        return 5 * 1000;
                    }

                    @Override
                    public long life() {
                        return -1;
                    }

                    @Override
                    public int maxRetryTimes() {
                        return -1;
                    }

                    @Override
                    public boolean isRetryRequest(Request request) {
                        // Only a request whose header okhttpAutoRetry is exactly "1" is retried;
                        // an absent header or any other value is not.
                        if("1".equals(request.header("okhttpAutoRetry"))) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    protected Storage storage(Context context) {
                        return new FileStorage(new File(context.getFilesDir(), "retryInterceptor_global")
                                .getAbsolutePath(), 0);
                    }

                    @Override
                    protected OkHttpClient okHttpClient() {
                        return CMOkHttpClientFactory.getGlobalOkHttpClient();
                    }
                });
    }

    /**
     * Passes the "actionParams" extra to the discovery API on a computation thread rather than in
     * onReceive. An error is printed and then handed to EmptyThrowableAction.
     */
    static BroadcastReceiver invokeActionParamsBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> observableEmitter) throws Exception {
                    try {
                        final String actionParams = intent.getStringExtra("actionParams");
                        ModuleApiManager.getDiscoveryApi().invoke(BaseApplication.Instance, actionParams, null);
                        observableEmitter.onComplete();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        observableEmitter.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.computation())
            .subscribe(new EmptyNextAction(), new EmptyThrowableAction());
        }
    };

    /**
     * Uses the same DUMP sender restriction as the dev receivers; it is registered from initDelay
     * and removed by release.
     */
    protected static void registInvokeActionParams(Application app) {
        app.registerReceiver(invokeActionParamsBroadcastReceiver,
                new IntentFilter(CommonStatic.ACTION_INVOKE_ACTION_PARAMS), android.Manifest.permission.DUMP, null);
    }

    protected static void unregistInvokeActionParams(Application app) {
        unregisterQuietly(app, invokeActionParamsBroadcastReceiver);
    }

    protected static void initTxugcUploader() {
        TXUGCUploader.uploaderSignature = new TXUGCUploader.IUploaderSignature() {
            // Runs on each signing request. If a server config URL is set, it first points the
            // upload URL at /vod/upload on that server; the leading slash replaces the base URL's
            // path and keeps its scheme, host and port. It then fetches a fresh signature and
            // returns its "sign" field. A failed request or URL parse propagates as the declared
            // Throwable.
            @Override
            public String signature() throws Throwable {
                // the video cloud is the server the app is configured with (its server-config setting)
                if (!TextUtils.isEmpty(ATCompileUtil.SERVER_CONFIG_URL))
                    TXUGCPublish.setUploadUrl(new URL(new URL(ATCompileUtil.SERVER_CONFIG_URL), "/vod/upload").toString());
                return RxHelper.getNextFirstResult(ConfigService.Instance.tenantVideoSignature())
                        .getData().get("sign").getAsString();
            }
        };
    }
}
