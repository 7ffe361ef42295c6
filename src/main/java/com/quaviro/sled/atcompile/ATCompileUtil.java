/*
 * Holds the app's settings as static fields with built-in defaults and overwrites them from dom4j
 * XML documents. init reads server addresses, feature switches, login, app, message and microblog
 * settings, then calls initConfigNode for colours and screen options; initConfigNode can also run
 * alone. Every value goes through lookup: the Config element, then a section child, then the key
 * as a child element or an attribute. The typed readers fall back to the field's current value, so
 * documents applied one after another layer their settings. The remaining helpers rewrite URLs
 * using the loaded addresses and replacement lists.
 */
package com.quaviro.sled.atcompile;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Build-time ("AT compile") settings of the app, read from the app-setting XML (res/raw/_appsetting)
 * and from an enterprise's own config ("&lt;Setting&gt;&lt;Config&gt;...&lt;/Config&gt;&lt;/Setting&gt;").
 * <p>
 * A value is looked up as {@code //Config/<Section>/<Key>}: either a child element's text
 * ({@code <Global><HasGuide>true</HasGuide></Global>}) or an attribute of the section
 * ({@code <Global HasGuide="true"/>}). A key that a document does not name keeps its current value,
 * so an enterprise config only overrides what it sets. Server addresses default to this machine
 * ({@code Server/Host}, default http://localhost:8080) until the server config sets them.
 * Lists ({@code <Section><Key><item a="1" b="2"/></Key></Section>}) become maps of the item's
 * attributes and child elements.
 */
public class ATCompileUtil {

	/**
	 * enumOf matches these names case-insensitively against Global/Project; SZGA also switches on
	 * tryCompatUrlForSZGA.
	 */
	public enum ATProject { DEFAULT, GUIZHOU, ZGF, SZGA, GZMTR }

	public enum AuthType { DEFAULT, WITHOUT_UP, CUSTOM }

	public enum LoginEncryptType { NONE, SM2 }

	public enum ForgetPwdType { EMAIL, STEP }

	public enum QuickServiceGridShowMode { SHOW, HIDE, HIDE_BUT_EDIT_PAGE_SHOW_HOME }

	public enum UserPhotoStretchMode { DEFAULT, AUTO_FILL }

	/** Placeholder in web URLs replaced by UAM_URL (tryReplaceUamHold). */
	public static final String UAM_HOLD = "{UAM_URL}";

	/**
	 * The server URLs below are built from this value. When init sees a new Server/Host, rebase
	 * moves every URL that still starts with the old value onto the new one.
	 */
	public static String HOST = "http://localhost:8080";

	/** Sent as the "version" header and in bug reports. */
	public static String TAG = com.quaviro.sled.BuildConfig.VERSION_NAME;
	public static ATProject PROJECT = ATProject.DEFAULT;

	public static volatile boolean RELOAD_CONFIG = false;

	public static String DEFAULT_SERVER_CONFIG_URL = "";
	/**
	 * Takes DEFAULT_SERVER_CONFIG_URL in init only while still empty, so an address set earlier is
	 * kept.
	 */
	public static String SERVER_CONFIG_URL = "";

	/**
	 * Each starts as HOST plus a path. For example, with HOST written as H, this is H + "/sso".
	 */
	public static String SSO_URL = HOST + "/sso";
	public static String UAM_URL = HOST + "/uam";
	public static String UAM_API_URL = HOST + "/uam/api";
	public static String FILE_STORAGE_URL = HOST + "/store";
	public static String DISK_URL = HOST + "/disk";
	public static String BLOG_URL = HOST + "/blog";
	public static String UNITY_TODO_URL = HOST + "/todo";
	public static String LOCATION_SHARE_URL = HOST + "/location";
	public static String SPECIAL_URL = HOST + "/special";
	/**
	 * Not built from HOST, so a new Server/Host leaves it unchanged; only Server/EmbTcp sets it.
	 */
	public static String EMB_URI = "tcp://localhost:9000";
	/** Android check-update URL. */
	public static String UPDATE_XML = HOST + "/app/android/check";
	/** Android app download URL. */
	public static String APP_UPGRADE = HOST + "/app/android/download";

	public static boolean APP_ENABLED = true;
	public static boolean DISK_ENABLED = true;
	public static boolean MICROBLOG_ENABLED = true;
	public static boolean SIGNIN_ENABLED = false;
	public static boolean IGNORE_DOMAIN = false;
	public static boolean IS_FLYTEK_ENABLED = false;
	public static boolean IS_GZMTR_EXTERNAL = false;
	public static boolean LOG_NETWORK_ERROR = false;
	public static boolean LOG_PRINT_ENABLED = true;
	public static boolean LOTUSE_ENABLED = false;
	public static ForgetPwdType FORGET_PWD_TYPE = ForgetPwdType.EMAIL;
	/**
	 * Null means no configured locale; getSysDefaultLocale then falls back to the system's.
	 */
	public static Locale SYS_DEFAULT_LOCALE = null;

	/** Host replacements applied by checkReplaceUrl: each item has "from" and "to". */
	public static List<HashMap<String, String>> REPLACE_URLS = new ArrayList<>();
	/** Intranet-to-extranet replacements for the SZGA project: each item has "from" and "to". */
	public static List<HashMap<String, String>> SZGA_URLS = new ArrayList<>();

	/**
	 * Its fields are split between the readers: init reads some, while HAS_COVER, HAS_GUIDE and
	 * other display switches are read only in initConfigNode.
	 */
	public static class ATGlobal {
		public static String FILE_ROOT_DIRECTORY = "quaviro";
		public static boolean HAS_COVER = false;
		public static boolean HAS_DEVICE_SECURITY = false;
		public static boolean HAS_GUIDE = true;
		public static boolean IS_ALLOW_SAVE_FILE = true;
		public static boolean IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE = false;
		public static boolean IS_LOCATION_SUPPORT_MOVE = true;
		public static boolean IS_SUPPORT_OPEN_ORIGINAL_IMAGE = true;
		/** Genuine-package (signing certificate) check of BaseActivity; on unless a config turns it off. */
		public static boolean IS_VALID_KEY_STORE = true;
		public static boolean IS_VALID_PERMISSION = true;
		public static boolean MUST_RELOGIN = false;
		public static boolean STATUS_BAR_COLOR_ENABLED = true;
		public static boolean USER_BEHAVIOR_ENABLED = false;
	}

	public static class ATLogin {
		public static boolean IS_ALLOW_SAVE_PWD = true;
		public static LoginEncryptType LOGIN_ENCRYPT_TYPE = LoginEncryptType.NONE;
		public static String LOGIN_NAME_SUFFIX = "";
		public static String SSO_CLIENT_ID = "";
		public static String SSO_CLIENT_SECRET = "";
	}

	public static class ATApp {
		public static List<HashMap<String, String>> BUILT_IN_APPS = new ArrayList<>();
		public static boolean IS_CHECK_NATIVE_APP_VERSION = true;
		public static boolean IS_ENABLE_APP_DOWN_GRADE = false;
		/** Vendor push settings: "type" (miui, flyme, emui), "appId", "appKey". */
		public static List<HashMap<String, String>> SYSTEM_PUSH = new ArrayList<>();
	}

	public static class ATColor {
		/**
		 * VERSION goes up only when initConfigNode reads a CommonBg that differs from this value.
		 */
		public static int COMMON_BG = 0xff2e8ae6;
		/** Bumped when the theme colours change, so screens redraw their theme. */
		public static int VERSION = 0;
	}

	public static class ATContact {
		public static boolean HAS_ACCOUNT = true;
		public static boolean IS_SUPPORT_USER_LAST_FONT_IMAGE = false;
		public static boolean ShortcutHasUnreadCount = false;
		public static UserPhotoStretchMode USER_PHOTO_STRETCH_MODE = UserPhotoStretchMode.DEFAULT;
	}

	public static class ATMessageCenter {
		public static int CHAT_COMMON_DESC_COLOR = 0xff999999;
		public static int CHAT_COMMON_TITLE_COLOR = 0xff333333;
		public static boolean CHAT_HAS_INVIVATION_MENU = false;
		public static int CHAT_OTHER_TEXT_COLOR = 0xff333333;
		public static int CHAT_SELF_TEXT_COLOR = 0xffffffff;
		public static boolean HAS_QTH = false;
		public static boolean IS_NEED_RECEIPT_FOR_ALL_MSG = false;
		public static boolean IS_SHOW_TARGET_OFFLINE_TIP = true;
		/** Name of the message-encryptor plugin, "" for none. */
		public static String MESSAGE_ENCRYPTOR = "";
		/** Ring files by level: "level", "file" (a file under assets). */
		public static List<HashMap<String, String>> NOTIFICATION_RING = new ArrayList<>();
		public static QuickServiceGridShowMode QUICK_SERVICE_GRID_SHOW_MODE = QuickServiceGridShowMode.SHOW;
	}

	public static class ATMicroBlog {
		public static int BLOG_TEXT_COMMENT_MAX_LENGTH = 500;
		public static int BLOG_TEXT_COMMENT_MIN_LENGTH = 1;
		public static int BLOG_TEXT_MAX_LENGTH = 2000;
		public static int BLOG_TEXT_MIN_LENGTH = 1;
		public static boolean MESSAGE_WITH_CASUAL = false;
	}

	/** Reads every setting the document names (server addresses included). */
	public static synchronized void init(Document doc) {
		// A null document leaves every setting unchanged.
		if (doc == null)
			return;
		// The host is read first, and the old HOST is remembered, so each URL still under it moves
		// with its path intact. With old H and new N, "H/disk" becomes "N/disk". A URL already
		// pointing elsewhere stays as is.
		String host = str(doc, "Server", "Host", null);
		if (!TextUtils.isEmpty(host)) {
			// Trailing slashes are stripped because the stored paths begin with "/"; "N/" would
			// otherwise give "N//sso".
			host = trimSlash(host);
			String old = HOST;
			HOST = host;
			SSO_URL = rebase(SSO_URL, old, host);
			UAM_URL = rebase(UAM_URL, old, host);
			UAM_API_URL = rebase(UAM_API_URL, old, host);
			FILE_STORAGE_URL = rebase(FILE_STORAGE_URL, old, host);
			DISK_URL = rebase(DISK_URL, old, host);
			BLOG_URL = rebase(BLOG_URL, old, host);
			UNITY_TODO_URL = rebase(UNITY_TODO_URL, old, host);
			LOCATION_SHARE_URL = rebase(LOCATION_SHARE_URL, old, host);
			SPECIAL_URL = rebase(SPECIAL_URL, old, host);
			UPDATE_XML = rebase(UPDATE_XML, old, host);
			APP_UPGRADE = rebase(APP_UPGRADE, old, host);
		}
		DEFAULT_SERVER_CONFIG_URL = str(doc, "Server", "ServerConfigUrl", DEFAULT_SERVER_CONFIG_URL);
		if (TextUtils.isEmpty(SERVER_CONFIG_URL))
			SERVER_CONFIG_URL = DEFAULT_SERVER_CONFIG_URL;
		// Explicit keys are read after the rebase, so they win over it. A missing key keeps the
		// rebased value. The setter trims the value, and a key present with empty text sets the
		// URL to "".
		setSsoUrl(str(doc, "Server", "Sso", SSO_URL));
		setUamUrl(str(doc, "Server", "Uam", UAM_URL));
		setUamApiUrl(str(doc, "Server", "UamApi", UAM_API_URL));
		setFileStorageUrl(str(doc, "Server", "FileStorage", FILE_STORAGE_URL));
		setDiskUrl(str(doc, "Server", "Disk", DISK_URL));
		setBlogUrl(str(doc, "Server", "Blog", BLOG_URL));
		setUnityTodoUrl(str(doc, "Server", "UnityTodo", UNITY_TODO_URL));
		setLocationShareUrl(str(doc, "Server", "LocationShare", LOCATION_SHARE_URL));
		setSpecialUri(str(doc, "Server", "Special", SPECIAL_URL));
		setEmbUri(str(doc, "Server", "EmbTcp", EMB_URI));
		setCheckUpdateUrl(str(doc, "Server", "CheckUpdate", UPDATE_XML));
		setAppDownloadUrl(str(doc, "Server", "AppDownload", APP_UPGRADE));
		// An existing ReplaceUrls element replaces the whole list, even when it has no items; a
		// missing one keeps the earlier list.
		REPLACE_URLS = list(doc, "Server", "ReplaceUrls", REPLACE_URLS);
		SZGA_URLS = list(doc, "Server", "SzgaUrls", SZGA_URLS);

		TAG = str(doc, "Global", "Tag", TAG);
		// A missing or unknown project name keeps the current PROJECT.
		PROJECT = enumOf(ATProject.class, str(doc, "Global", "Project", null), PROJECT);
		APP_ENABLED = bool(doc, "Global", "AppEnabled", APP_ENABLED);
		DISK_ENABLED = bool(doc, "Global", "DiskEnabled", DISK_ENABLED);
		MICROBLOG_ENABLED = bool(doc, "Global", "MicroblogEnabled", MICROBLOG_ENABLED);
		SIGNIN_ENABLED = bool(doc, "Global", "SigninEnabled", SIGNIN_ENABLED);
		IGNORE_DOMAIN = bool(doc, "Global", "IgnoreDomain", IGNORE_DOMAIN);
		IS_FLYTEK_ENABLED = bool(doc, "Global", "FlytekEnabled", IS_FLYTEK_ENABLED);
		IS_GZMTR_EXTERNAL = bool(doc, "Global", "GzmtrExternal", IS_GZMTR_EXTERNAL);
		LOG_NETWORK_ERROR = bool(doc, "Global", "LogNetworkError", LOG_NETWORK_ERROR);
		LOG_PRINT_ENABLED = bool(doc, "Global", "LogPrintEnabled", LOG_PRINT_ENABLED);
		LOTUSE_ENABLED = bool(doc, "Global", "LotuseEnabled", LOTUSE_ENABLED);
		// Read from the Login section, not Global.
		FORGET_PWD_TYPE = enumOf(ForgetPwdType.class, str(doc, "Login", "ForgetPwdType", null), FORGET_PWD_TYPE);
		// Only a non-empty value is applied, so a document without DefaultLocale does not clear a
		// locale set earlier.
		String locale = str(doc, "Global", "DefaultLocale", null);
		if (!TextUtils.isEmpty(locale))
			SYS_DEFAULT_LOCALE = parseLocale(locale);

		ATGlobal.FILE_ROOT_DIRECTORY = str(doc, "Global", "FileRootDirectory", ATGlobal.FILE_ROOT_DIRECTORY);
		ATGlobal.HAS_DEVICE_SECURITY = bool(doc, "Global", "HasDeviceSecurity", ATGlobal.HAS_DEVICE_SECURITY);
		ATGlobal.IS_VALID_KEY_STORE = bool(doc, "Global", "IsValidKeyStore", ATGlobal.IS_VALID_KEY_STORE);
		ATGlobal.IS_VALID_PERMISSION = bool(doc, "Global", "IsValidPermission", ATGlobal.IS_VALID_PERMISSION);
		ATGlobal.MUST_RELOGIN = bool(doc, "Global", "MustRelogin", ATGlobal.MUST_RELOGIN);
		ATGlobal.USER_BEHAVIOR_ENABLED = bool(doc, "Global", "UserBehaviorEnabled", ATGlobal.USER_BEHAVIOR_ENABLED);

		ATLogin.IS_ALLOW_SAVE_PWD = bool(doc, "Login", "IsAllowSavePwd", ATLogin.IS_ALLOW_SAVE_PWD);
		ATLogin.LOGIN_ENCRYPT_TYPE = enumOf(LoginEncryptType.class, str(doc, "Login", "EncryptType", null), ATLogin.LOGIN_ENCRYPT_TYPE);
		ATLogin.LOGIN_NAME_SUFFIX = str(doc, "Login", "LoginNameSuffix", ATLogin.LOGIN_NAME_SUFFIX);
		ATLogin.SSO_CLIENT_ID = str(doc, "Login", "SsoClientId", ATLogin.SSO_CLIENT_ID);
		ATLogin.SSO_CLIENT_SECRET = str(doc, "Login", "SsoClientSecret", ATLogin.SSO_CLIENT_SECRET);

		ATApp.BUILT_IN_APPS = list(doc, "App", "BuiltInApps", ATApp.BUILT_IN_APPS);
		ATApp.IS_CHECK_NATIVE_APP_VERSION = bool(doc, "App", "IsCheckNativeAppVersion", ATApp.IS_CHECK_NATIVE_APP_VERSION);
		ATApp.IS_ENABLE_APP_DOWN_GRADE = bool(doc, "App", "IsEnableAppDownGrade", ATApp.IS_ENABLE_APP_DOWN_GRADE);
		ATApp.SYSTEM_PUSH = list(doc, "App", "SystemPush", ATApp.SYSTEM_PUSH);

		ATMessageCenter.MESSAGE_ENCRYPTOR = str(doc, "MessageCenter", "MessageEncryptor", ATMessageCenter.MESSAGE_ENCRYPTOR);
		ATMessageCenter.NOTIFICATION_RING = list(doc, "MessageCenter", "NotificationRing", ATMessageCenter.NOTIFICATION_RING);

		ATMicroBlog.BLOG_TEXT_COMMENT_MAX_LENGTH = integer(doc, "MicroBlog", "CommentMaxLength", ATMicroBlog.BLOG_TEXT_COMMENT_MAX_LENGTH);
		ATMicroBlog.BLOG_TEXT_COMMENT_MIN_LENGTH = integer(doc, "MicroBlog", "CommentMinLength", ATMicroBlog.BLOG_TEXT_COMMENT_MIN_LENGTH);
		ATMicroBlog.BLOG_TEXT_MAX_LENGTH = integer(doc, "MicroBlog", "TextMaxLength", ATMicroBlog.BLOG_TEXT_MAX_LENGTH);
		ATMicroBlog.BLOG_TEXT_MIN_LENGTH = integer(doc, "MicroBlog", "TextMinLength", ATMicroBlog.BLOG_TEXT_MIN_LENGTH);
		ATMicroBlog.MESSAGE_WITH_CASUAL = bool(doc, "MicroBlog", "MessageWithCasual", ATMicroBlog.MESSAGE_WITH_CASUAL);

		// Runs last, on the same document, so one init call covers both groups of settings.
		initConfigNode(doc);
	}

	/** Reads the look-and-feel settings (colours, what the screens show). */
	public static synchronized void initConfigNode(Document doc) {
		if (doc == null)
			return;
		// Compared before storing, so screens see a VERSION change only when the colour really
		// changed.
		int commonBg = color(doc, "Color", "CommonBg", ATColor.COMMON_BG);
		if (commonBg != ATColor.COMMON_BG) {
			ATColor.COMMON_BG = commonBg;
			ATColor.VERSION++;
		}
		ATGlobal.HAS_COVER = bool(doc, "Global", "HasCover", ATGlobal.HAS_COVER);
		ATGlobal.HAS_GUIDE = bool(doc, "Global", "HasGuide", ATGlobal.HAS_GUIDE);
		ATGlobal.IS_ALLOW_SAVE_FILE = bool(doc, "Global", "IsAllowSaveFile", ATGlobal.IS_ALLOW_SAVE_FILE);
		ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE = bool(doc, "Global", "IsDisableAccountMessageDisseminate", ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE);
		ATGlobal.IS_LOCATION_SUPPORT_MOVE = bool(doc, "Global", "IsLocationSupportMove", ATGlobal.IS_LOCATION_SUPPORT_MOVE);
		ATGlobal.IS_SUPPORT_OPEN_ORIGINAL_IMAGE = bool(doc, "Global", "IsSupportOpenOriginalImage", ATGlobal.IS_SUPPORT_OPEN_ORIGINAL_IMAGE);
		ATGlobal.STATUS_BAR_COLOR_ENABLED = bool(doc, "Global", "StatusBarColorEnabled", ATGlobal.STATUS_BAR_COLOR_ENABLED);

		ATContact.HAS_ACCOUNT = bool(doc, "Contact", "HasAccount", ATContact.HAS_ACCOUNT);
		ATContact.IS_SUPPORT_USER_LAST_FONT_IMAGE = bool(doc, "Contact", "IsSupportUserLastFontImage", ATContact.IS_SUPPORT_USER_LAST_FONT_IMAGE);
		ATContact.ShortcutHasUnreadCount = bool(doc, "Contact", "ShortcutHasUnreadCount", ATContact.ShortcutHasUnreadCount);
		ATContact.USER_PHOTO_STRETCH_MODE = enumOf(UserPhotoStretchMode.class, str(doc, "Contact", "UserPhotoStretchMode", null), ATContact.USER_PHOTO_STRETCH_MODE);

		ATMessageCenter.CHAT_COMMON_DESC_COLOR = color(doc, "MessageCenter", "ChatCommonDescColor", ATMessageCenter.CHAT_COMMON_DESC_COLOR);
		ATMessageCenter.CHAT_COMMON_TITLE_COLOR = color(doc, "MessageCenter", "ChatCommonTitleColor", ATMessageCenter.CHAT_COMMON_TITLE_COLOR);
		ATMessageCenter.CHAT_HAS_INVIVATION_MENU = bool(doc, "MessageCenter", "ChatHasInvitationMenu", ATMessageCenter.CHAT_HAS_INVIVATION_MENU);
		ATMessageCenter.CHAT_OTHER_TEXT_COLOR = color(doc, "MessageCenter", "ChatOtherTextColor", ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
		ATMessageCenter.CHAT_SELF_TEXT_COLOR = color(doc, "MessageCenter", "ChatSelfTextColor", ATMessageCenter.CHAT_SELF_TEXT_COLOR);
		ATMessageCenter.HAS_QTH = bool(doc, "MessageCenter", "HasQth", ATMessageCenter.HAS_QTH);
		ATMessageCenter.IS_NEED_RECEIPT_FOR_ALL_MSG = bool(doc, "MessageCenter", "IsNeedReceiptForAllMsg", ATMessageCenter.IS_NEED_RECEIPT_FOR_ALL_MSG);
		ATMessageCenter.IS_SHOW_TARGET_OFFLINE_TIP = bool(doc, "MessageCenter", "IsShowTargetOfflineTip", ATMessageCenter.IS_SHOW_TARGET_OFFLINE_TIP);
		ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE = enumOf(QuickServiceGridShowMode.class,
				str(doc, "MessageCenter", "QuickServiceGridShowMode", null), ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE);
	}

	/**
	 * Every setter stores null as "" and trims other values.
	 */
	public static void setSsoUrl(String url) { SSO_URL = url == null ? "" : url.trim(); }
	public static void setUamUrl(String url) { UAM_URL = url == null ? "" : url.trim(); }
	public static void setUamApiUrl(String url) { UAM_API_URL = url == null ? "" : url.trim(); }
	public static void setFileStorageUrl(String url) { FILE_STORAGE_URL = url == null ? "" : url.trim(); }
	public static void setDiskUrl(String url) { DISK_URL = url == null ? "" : url.trim(); }
	public static void setBlogUrl(String url) { BLOG_URL = url == null ? "" : url.trim(); }
	public static void setUnityTodoUrl(String url) { UNITY_TODO_URL = url == null ? "" : url.trim(); }
	public static void setLocationShareUrl(String url) { LOCATION_SHARE_URL = url == null ? "" : url.trim(); }
	public static void setSpecialUri(String url) { SPECIAL_URL = url == null ? "" : url.trim(); }
	public static void setEmbUri(String uri) { EMB_URI = uri == null ? "" : uri.trim(); }
	public static void setCheckUpdateUrl(String url) { UPDATE_XML = url == null ? "" : url.trim(); }
	public static void setAppDownloadUrl(String url) { APP_UPGRADE = url == null ? "" : url.trim(); }

	/** A setting of the document ({@code //Config/<section>/<key>}), def when it is not named. */
	public static String getConfigString(Document doc, String section, String key, String def) {
		// A null document gives def. Otherwise str's rules hold: an element present with empty
		// text gives "", not def.
		if (doc == null)
			return def;
		return str(doc, section, key, def);
	}

	/** The configured default locale, or the system's when none is set. */
	public static Locale getSysDefaultLocale() {
		return SYS_DEFAULT_LOCALE != null ? SYS_DEFAULT_LOCALE : Locale.getDefault();
	}

	/** Replaces the UAM placeholder in a web URL with the current UAM address. */
	public static String tryReplaceUamHold(String url) {
		// Every occurrence is replaced by the current UAM_URL; "{UAM_URL}/login" becomes UAM_URL +
		// "/login". A URL without the placeholder comes back unchanged.
		if (url == null || !url.contains(UAM_HOLD))
			return url;
		return url.replace(UAM_HOLD, UAM_URL);
	}

	/** Applies the configured host replacements (Server/ReplaceUrls) to a URL. */
	public static String checkReplaceUrl(String url) {
		// Only the first matching rule in REPLACE_URLS is applied.
		return replaceWith(url, REPLACE_URLS);
	}

	/** In the SZGA project, rewrites intranet addresses to the reachable ones (Server/SzgaUrls). */
	public static String tryCompatUrlForSZGA(String url) {
		// Outside the SZGA project the URL is returned as given.
		if (PROJECT != ATProject.SZGA)
			return url;
		return replaceWith(url, SZGA_URLS);
	}

	/**
	 * Text for a configured label: "@string/name" (or "string/name") is looked up in the app's
	 * strings, anything else is returned as it is.
	 */
	public static String getString(String text) {
		if (text == null)
			return null;
		String name = null;
		if (text.startsWith("@string/"))
			name = text.substring("@string/".length());
		else if (text.startsWith("string/"))
			name = text.substring("string/".length());
		// Text without either prefix, or any text before the application instance exists, is
		// returned unchanged.
		if (name == null || BaseApplication.Instance == null)
			return text;
		Resources res = BaseApplication.Instance.getResources();
		int id = res.getIdentifier(name, "string", BaseApplication.Instance.getPackageName());
		// An id of 0 means no such string resource, so "@string/missing" comes back literally.
		return id == 0 ? text : res.getString(id);
	}

	/** The text of each node matching xpath. */
	public static List<String> getItemArrays(String xpath, Document doc) {
		List<String> result = new ArrayList<>();
		if (doc == null)
			return result;
		// Blank nodes are skipped and the others trimmed, so the result never holds empty entries.
		for (Object o : select(doc, xpath)) {
			String text = ((Node) o).getText();
			if (text != null && text.trim().length() > 0)
				result.add(text.trim());
		}
		return result;
	}

	/** Each element matching xpath as a map of its attributes and child elements' text. */
	public static List<HashMap<String, String>> getMapList(String xpath, Document doc) {
		List<HashMap<String, String>> result = new ArrayList<>();
		if (doc == null)
			return result;
		for (Object o : select(doc, xpath)) {
			// Matches that are not elements, such as attributes or text nodes, are dropped.
			if (o instanceof Element)
				result.add(toMap((Element) o));
		}
		return result;
	}

	/**
	 * Matches element names joined by single slashes, with an optional leading "//", such as
	 * "//Config/App/item" or "Config/App". Paths with "@", "*", "[...]" or ".." do not match and
	 * go to dom4j's selectNodes.
	 */
	private static final java.util.regex.Pattern SIMPLE_PATH = java.util.regex.Pattern.compile("(//)?[A-Za-z_][\\w.-]*(/[A-Za-z_][\\w.-]*)*");

	/**
	 * Nodes matching an XPath. A plain element path ("//Config/A/item" or "Config/A/item") is walked
	 * directly; anything else goes to dom4j's XPath engine (jaxen).
	 */
	protected static List<?> select(Document doc, String xpath) {
		if (xpath == null || !SIMPLE_PATH.matcher(xpath).matches())
			return doc.selectNodes(xpath);
		// For "//Config/A/item", anywhere is true and names becomes Config, A, item.
		boolean anywhere = xpath.startsWith("//");
		String[] names = (anywhere ? xpath.substring(2) : xpath).split("/");
		List<Element> current = new ArrayList<>();
		Element root = doc.getRootElement();
		if (root == null)
			return current;
		// First step: with "//", every element named names[0] in the tree, root included, in
		// document order. Otherwise the root itself if it has that name, else the root's direct
		// children with it. For example, "Config/A" under a Setting root starts from Setting's
		// Config children.
		if (anywhere)
			collect(root, names[0], current);
		else if (names[0].equals(root.getName()))
			current.add(root);
		else
			for (Iterator<?> it = root.elementIterator(names[0]); it.hasNext(); )
				current.add((Element) it.next());
		// Each further name steps only to direct children; once a step finds nothing, the result
		// stays empty.
		for (int i = 1; i < names.length; i++) {
			List<Element> next = new ArrayList<>();
			for (Element e : current)
				for (Iterator<?> it = e.elementIterator(names[i]); it.hasNext(); )
					next.add((Element) it.next());
			current = next;
		}
		return current;
	}

	/**
	 * A depth-first walk that checks a parent before its children, so matches come out in document
	 * order.
	 */
	protected static void collect(Element e, String name, List<Element> out) {
		if (name.equals(e.getName()))
			out.add(e);
		for (Iterator<?> it = e.elementIterator(); it.hasNext(); )
			collect((Element) it.next(), name, out);
	}

	/**
	 * Attributes go in first and child texts after them, trimmed; a child with the same name as an
	 * attribute overwrites it, and among repeated children the last wins. Deeper nesting
	 * contributes only the child's own text.
	 */
	protected static HashMap<String, String> toMap(Element e) {
		HashMap<String, String> map = new HashMap<>();
		for (Iterator<?> it = e.attributeIterator(); it.hasNext(); ) {
			Attribute a = (Attribute) it.next();
			map.put(a.getName(), a.getValue());
		}
		for (Iterator<?> it = e.elementIterator(); it.hasNext(); ) {
			Element c = (Element) it.next();
			map.put(c.getName(), c.getTextTrim());
		}
		return map;
	}

	protected static String replaceWith(String url, List<HashMap<String, String>> replacements) {
		if (TextUtils.isEmpty(url) || replacements == null)
			return url;
		// The first rule whose "from" is a prefix of the URL wins, so rule order matters. With
		// from "A" and to "B", "A/x" becomes "B/x". Rules with an empty "from" or a missing "to"
		// are skipped; an empty "to" simply removes the prefix.
		for (HashMap<String, String> r : replacements) {
			String from = r.get("from");
			String to = r.get("to");
			if (!TextUtils.isEmpty(from) && to != null && url.startsWith(from))
				return to + url.substring(from.length());
		}
		return url;
	}

	/** The Config element (under the Setting root); found without XPath, so reading settings needs no XPath engine. */
	protected static Element configOf(Document doc) {
		// The search order is a root named Config, then the root's Config child, then the first
		// child of the root that itself has a Config child.
		Element root = doc == null ? null : doc.getRootElement();
		if (root == null)
			return null;
		if ("Config".equals(root.getName()))
			return root;
		Element config = root.element("Config");
		if (config != null)
			return config;
		for (Iterator<?> it = root.elementIterator(); it.hasNext(); ) {
			Element child = ((Element) it.next()).element("Config");
			if (child != null)
				return child;
		}
		return null;
	}

	protected static Element sectionOf(Document doc, String section) {
		Element config = configOf(doc);
		return config == null ? null : config.element(section);
	}

	/**
	 * A child element's text wins over an attribute of the same name. Null comes back only when
	 * the section or both forms are missing; an empty element gives "".
	 */
	protected static String lookup(Document doc, String section, String key) {
		Element sec = sectionOf(doc, section);
		if (sec == null)
			return null;
		Element e = sec.element(key);
		String text = e != null ? e.getText() : sec.attributeValue(key);
		return text == null ? null : text.trim();
	}

	/**
	 * Unlike the other readers, an empty value is returned as "" rather than replaced by def.
	 */
	protected static String str(Document doc, String section, String key, String def) {
		String v = lookup(doc, section, key);
		return v == null ? def : v;
	}

	/**
	 * "TRUE", "1" and "Yes" give true; any other non-empty text, such as "0" or "off", gives false
	 * rather than def; empty gives def.
	 */
	protected static boolean bool(Document doc, String section, String key, boolean def) {
		String v = lookup(doc, section, key);
		if (TextUtils.isEmpty(v))
			return def;
		return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v);
	}

	/**
	 * Unparsable text such as "12x" falls back to def instead of throwing.
	 */
	protected static int integer(Document doc, String section, String key, int def) {
		String v = lookup(doc, section, key);
		if (TextUtils.isEmpty(v))
			return def;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A missing "#" is added, so "ff0000" is read as "#ff0000"; a value Color.parseColor rejects
	 * gives def.
	 */
	protected static int color(Document doc, String section, String key, int def) {
		String v = lookup(doc, section, key);
		if (TextUtils.isEmpty(v))
			return def;
		try {
			return Color.parseColor(v.startsWith("#") ? v : "#" + v);
		} catch (Throwable e) {
			return def;
		}
	}

	/**
	 * The name is trimmed and compared case-insensitively, so " sm2 " gives SM2; no match gives
	 * def.
	 */
	protected static <E extends Enum<E>> E enumOf(Class<E> type, String name, E def) {
		if (TextUtils.isEmpty(name))
			return def;
		for (E e : type.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(name.trim()))
				return e;
		}
		return def;
	}

	/**
	 * Only children named "item" become entries; with the key present but holding no items, the
	 * result is an empty list, not def.
	 */
	protected static List<HashMap<String, String>> list(Document doc, String section, String key, List<HashMap<String, String>> def) {
		Element sec = sectionOf(doc, section);
		Element node = sec == null ? null : sec.element(key);
		if (node == null)
			return def;
		List<HashMap<String, String>> result = new ArrayList<>();
		for (Iterator<?> it = node.elementIterator("item"); it.hasNext(); )
			result.add(toMap((Element) it.next()));
		return result;
	}

	/**
	 * "zh-CN" and "zh_CN" both give language zh and country CN, "en" gives language only, and any
	 * further parts are ignored.
	 */
	protected static Locale parseLocale(String s) {
		String[] parts = s.replace('-', '_').split("_");
		if (parts.length >= 2)
			return new Locale(parts[0], parts[1]);
		return new Locale(parts[0]);
	}

	/**
	 * Null becomes "", and any number of trailing slashes is removed: "N//" becomes "N".
	 */
	protected static String trimSlash(String url) {
		if (url == null)
			return "";
		url = url.trim();
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	/**
	 * A null URL, or one not starting with oldHost, is returned unchanged.
	 */
	protected static String rebase(String url, String oldHost, String newHost) {
		if (url != null && url.startsWith(oldHost))
			return newHost + url.substring(oldHost.length());
		return url;
	}
}
