/*
 * Application class that sets up startup differently for each process. In the two daemon
 * processes, attachBaseContext sets up only a daemon client. The main process, in onCreate,
 * registers a receiver for forced logout, starts a background message thread and starts services.
 * A marker file in the private files directory is created in attachBaseContext and deleted at the
 * end of the main process's onCreate, so it exists only during that span. getResources also forces
 * the font scale back to its default, so the system font size doesn't change the app's text.
 */
package com.quaviro.sled;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.StartLoadingActivity;
import com.quaviro.sled.activity.WelcomeActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.ContactPhoneStateListener;
import com.quaviro.sled.module.IModule;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.DaemonReceiver1;
import com.quaviro.sled.service.DaemonReceiver2;
import com.quaviro.sled.service.DaemonService1;
import com.quaviro.sled.service.DaemonService2;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.Util;
import com.lotuseed.android.Lotuseed;
import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class BGApplication extends CMBaseApplication {
	protected Handler messageProcessHandler;
	protected Looper messageProcessLooper;
	protected HandlerThread messageProcessThread;
	protected SingleDeviceBroadcastReceiver singleDeviceReceiver;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		
		// MultiDex must be installed before classes from secondary dex files load, so it runs
		// right after the base context is attached.
		MultiDex.install(this);
		afterAttachBaseContext();

		String processName = Util.getCurProcessName(this);

		// Daemon processes only need the daemon client
		if (Build.CPU_ABI != null && !Build.CPU_ABI.contains("x86")) {
			// On x86 devices, or when the ABI is unknown, daemon processes skip this branch and
			// carry on with the normal startup below.
			if (processName.equals(getPackageName() + ":daemon1") || processName.equals(getPackageName() + ":daemon2")) {
				DaemonClient mClient = new DaemonClient(createDaemonConfigurations());
				mClient.onAttachBaseContext(base);
				return;
			}
		}
		
		// Returning here skips both creating the marker file and opening the loading screen.
		if (isStartWaitProcess())
			return;
		
		try {
				// Created only if absent. An IOException is printed and startup continues.
				File temp = getStartWaitTempFile();
				if (temp.exists())
					;
				else
					temp.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The loading activity opens only when WelcomeActivity is the top activity of the current
		// task.
		if (!isWelcomeMainActivity())
			return;
		
		Intent launchActivity = new Intent(this, StartLoadingActivity.class);
		launchActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Needed because this starts an activity from the application context rather than from an
		// activity.
		launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launchActivity);
	}

	protected DaemonConfigurations createDaemonConfigurations() {
		// Each daemon process name is paired with its service and receiver class names. These
		// names must match the ":daemon1" and ":daemon2" checks in attachBaseContext and onCreate.
		DaemonConfigurations.DaemonConfiguration persistentConfig = new DaemonConfigurations.DaemonConfiguration(getPackageName() + ":daemon1", DaemonService1.class.getCanonicalName(), DaemonReceiver1.class.getCanonicalName());
		DaemonConfigurations.DaemonConfiguration daemonAssistantConfig = new DaemonConfigurations.DaemonConfiguration(getPackageName() + ":daemon2", DaemonService2.class.getCanonicalName(), DaemonReceiver2.class.getCanonicalName());

		return new DaemonConfigurations(persistentConfig, daemonAssistantConfig);
	}

	protected boolean isWelcomeMainActivity() {
		boolean isWelcome = false;
		try {
			ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Asks only for the most recent task. An empty list, or any Throwable, gives false.
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
			if (ArrayUtil.isEmpty(runningTaskInfos))
				return isWelcome;
			
			ComponentName componentName = runningTaskInfos.get(0).topActivity;
			isWelcome = componentName.getClassName().equals(WelcomeActivity.class.getName());
			
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		
		return isWelcome;
	}

	@Override
	public void onCreate() {
		// Set before the process check, so every process, daemon or main, has the instance.
		com.quaviro.sled.atcompile.BaseApplication.Instance = this;
		
		String processName = Util.getCurProcessName(this);
		// Only the process named exactly after the package goes past this check. Daemon, ":remote"
		// and any other processes return here without calling super.onCreate.
		if (processName.equals(getPackageName() + ":daemon1")
				|| processName.equals(getPackageName() + ":daemon2")
				|| processName.equals(getPackageName() + ":remote")) {
			return;
		} else if (processName.equals(getPackageName())) {

		} else {
			return;
		}
		
		// Assigned before super.onCreate, so the field is already set while the superclass starts
		// up.
		initModuleAction = new InitModuleAction();
        super.onCreate();

        singleDeviceReceiver= new SingleDeviceBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonStatic.ACTION_SINGLE_DEVICE);
        // Listens locally for the single-device action. The receiver is removed again in exit.
        BaseApplication.Instance.registerLocalBroadcastReceiver(singleDeviceReceiver, filter);
		messageProcessThread = new HandlerThread("MessageProgress");
		// The thread must be started before getLooper, which otherwise has no looper to return.
		messageProcessThread.start();
		messageProcessLooper = messageProcessThread.getLooper();
		messageProcessHandler = new Handler(messageProcessLooper);
		
		ContactPhoneStateListener.getInstance().start();
		
		Intent it = new Intent(CommonStatic.ACTION_APNS_START_SERVICE);
		// Setting the package keeps this implicit service intent inside this app, which newer
		// Android versions require to start a service.
		it.setPackage(getPackageName());
		startService(it);
		
		if (ATCompileUtil.LOTUSE_ENABLED) {
			Lotuseed.setDebugMode(true);
			Lotuseed.init(this);
		}
		// Uses the same ABI rule as attachBaseContext: the daemon service starts only on non-x86
		// devices with a known ABI.
		if (Build.CPU_ABI == null)
			;
		else if (Build.CPU_ABI.contains("x86"))
			;
		else
			startService(new Intent(this, DaemonService1.class));
		// Removing the marker here closes the startup span that began in attachBaseContext.
		getStartWaitTempFile().delete();
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		// Each time an activity resumes, hide is called on the shared contact phone-state
		// listener.
		ContactPhoneStateListener.getInstance().hide();
	}

	@Override
	public void exit() {
		// The receiver is null when onCreate returned before registering it, so there is nothing
		// to remove.
		if (singleDeviceReceiver == null)
			;
		else
			unregisterLocalBroadcastReceiver(singleDeviceReceiver);
		super.exit();
	}

	protected void initModule() {
		// Existing modules are cleared first, so calling this again doesn't add duplicates. The
		// modules are then added in the order ModuleApiManager gives them.
		if (AppInit.modules == null)
			;
		else if (AppInit.modules.isEmpty())
			;
		else
			AppInit.modules.clear();
		
		List<IModule> modules = ModuleApiManager.getModules();
        for (int i = 0; i < modules.size(); i++) {
            IModule module = modules.get(i);
            addModule(module);
        }
	}
	
	protected void addModule(IModule module) {
		AppInit.addModule(module);
	}

	public File getStartWaitTempFile() {
		// Gives the same path on every call, so creating and deleting it in separate callbacks
		// affects one file.
		return new File(getFilesDir(), "startWaitTemp");
	}

	@Override
	public void broughtToFront() {
		super.broughtToFront();
		// Starts WelcomeActivity with the launcher action and category and the brought-to-front
		// flag, so the app's existing task comes forward rather than a fresh start.
		Intent launch = new Intent();
		launch.setClass(this, WelcomeActivity.class);
		launch.setAction("android.intent.action.MAIN");
		launch.addCategory("android.intent.category.LAUNCHER");
		launch.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launch);
	}
	
	/**
	 * Wraps initModule as a Method.Action, so it can be passed as initModuleAction.
	 */
	protected class InitModuleAction implements Method.Action {

		@Override
		public void invoke() {
			initModule();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calling getResources here resets a non-default font scale before the superclass handles
		// the change.
		if (newConfig.fontScale != 1)//非默认值
			getResources();
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		// Any font scale other than 1, such as 1.3, is replaced. setToDefaults resets every field
		// of the configuration, not only fontScale, before the resources are updated.
		if (res.getConfiguration().fontScale != 1) {//非默认值
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();//设置默认
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
		return res;
	}
	
	protected class SingleDeviceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless a user is logged in.
			if (!ModuleApiManager.getAuthApi().isLogin())
				return;
			
			LoginActivity.ForceLogoutInfo forceLogoutInfo = new LoginActivity.ForceLogoutInfo();
			forceLogoutInfo.device = intent.getStringExtra("device");
			// A missing "time" extra gives null here. The device and time are stored in the static
			// LoginActivity.forceLogoutInfo before cancellation runs.
			forceLogoutInfo.time = (Date) intent.getSerializableExtra("time");
			LoginActivity.forceLogoutInfo = forceLogoutInfo;
			ModuleApiManager.getAuthApi().cancellation(BGApplication.this);
		}
	}
}
