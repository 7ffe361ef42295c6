/*
 * Holds the state of one light-app task as plain fields with getters and setters, which callers
 * fill in and pass between the steps of a task. Only the cancel flag is volatile, so a cancel set
 * on one thread is seen by work that polls isCancel() on another.
 */
package bingo.touch.link;

import java.util.HashMap;

import org.apache.http.client.CookieStore;

/**
 * Everything a light-app task (install, uninstall, run) needs: the app's identity and version, where it
 * comes from and goes to, how to start it, and whether the download was cancelled.
 */
public class TaskObject {
	private String appId;
	private String appName;
	private String appTitle;
	private String appVersion;
	private String appVersionCode;
	private String startPage;
	private String downloadUrl;
	private int size;
	/**
	 * volatile makes a write from one thread visible to reads on other threads without locking; no
	 * other field here has that guarantee.
	 */
	private volatile boolean cancel;
	private String appDir;
	private String tempFileName;
	/**
	 * Extra start parameters as name/value pairs; the map is stored and returned as given, so
	 * changes made through the getter show in this task.
	 */
	private HashMap<String, String> param;
	private boolean debug;
	/**
	 * The OAuth session's cookie store travels with the task; it is held as given, not copied.
	 */
	private CookieStore oauthCookieObject;
	private String iconUri;
	private String taskAffinityId;
	private boolean runOnTaskAffinity;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppTitle() {
		return appTitle;
	}

	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(String appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public String getStartPage() {
		return startPage;
	}

	public void setStartPage(String startPage) {
		this.startPage = startPage;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/** Size of the package in bytes (0 when unknown). */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isCancel() {
		return cancel;
	}

	/**
	 * Setting true only raises the flag; stopping any work is left to whoever polls isCancel().
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getAppDir() {
		return appDir;
	}

	public void setAppDir(String appDir) {
		this.appDir = appDir;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public void setTempFileName(String tempFileName) {
		this.tempFileName = tempFileName;
	}

	public HashMap<String, String> getParam() {
		return param;
	}

	public void setParam(HashMap<String, String> param) {
		this.param = param;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public CookieStore getOauthCookieObject() {
		return oauthCookieObject;
	}

	public void setOauthCookieObject(CookieStore oauthCookieObject) {
		this.oauthCookieObject = oauthCookieObject;
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	public String getTaskAffinityId() {
		return taskAffinityId;
	}

	public void setTaskAffinityId(String taskAffinityId) {
		this.taskAffinityId = taskAffinityId;
	}

	public boolean isRunOnTaskAffinity() {
		return runOnTaskAffinity;
	}

	public void setRunOnTaskAffinity(boolean runOnTaskAffinity) {
		this.runOnTaskAffinity = runOnTaskAffinity;
	}
}
