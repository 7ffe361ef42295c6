/*
 * Provides the app's configuration XML. It prefers the logged-in enterprise's stored personal
 * config, wrapped as Setting/Config, and otherwise falls back to a bundled raw resource. The
 * parsed document and its Config element are cached in static fields. When
 * ATCompileUtil.RELOAD_CONFIG is set, the next getDocument call discards both and loads again.
 * After an app version upgrade, remote config and enterprise data are fetched on an IO thread,
 * then on the main thread the UI is rebuilt if the config changed.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.module.ModuleApiManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.filters.StringInputStream;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlConfig {


	public final static String ContactMenu = "Contact";
	public final static String DiscoveryMenu = "Discovery";
	public final static String MySelfMenu = "MySelf";
	public final static String LoginMenu = "Login";


	/**
	 * getDocument runs only while configNode is null, so a set RELOAD_CONFIG is acted on here only
	 * after configNode has been cleared elsewhere.
	 */
	public static Element getConfig(){
		if(configNode == null)
			configNode = (Element) getDocument().selectSingleNode("//Config");
		return configNode;
	}
	
	/**
	 * 配置文档，RELOAD_CONFIG 置位时清空并重新加载
     */
	public static Document getDocument(){
		// The flag is consumed once. It is cleared before loading, so the next call returns the
		// cached document.
		if(ATCompileUtil.RELOAD_CONFIG){
			doc = null;
			configNode = null;
			ATCompileUtil.RELOAD_CONFIG = false;
			doc = loadDocument();   //这里的loadDocument会拿到最新的配置
		}

		if(doc == null){
			doc = loadDocument();
			// The cached Config element belongs to the previous document and must be found again.
			configNode = null;
		}
		return doc;
	}
	
	public static Document loadDocument()
	{
		String eCode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();
		return loadDocument(eCode);
	}
	
	/**
	 * Any Throwable from the login check, the enterprise lookup or parsing is only printed, and
	 * the result falls back to the bundled settings.
	 */
	public static Document loadDocument(String eCode) {
		Document doc = null;
		try {
			if(ModuleApiManager.getAuthApi().isLogin())
			{
				DEnterpriseModel enterprise = DEnterpriseModel.getEnterpriseByECode(eCode);
				if(StringUtil.isNullOrWhiteSpace(enterprise.getIndiviConfig()) == false){
					// A stored fragment such as <Contact/> becomes
					// <Setting><Config><Contact/></Config></Setting>, so that getConfig's //Config
					// query finds it.
					String xml = String.format("<Setting><Config>%s</Config></Setting>", enterprise.getIndiviConfig());
					StringInputStream is = new StringInputStream(xml);
					SAXReader reader = new SAXReader();
					doc = reader.read(is);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(doc == null)
			doc = getAppSettingDocument4j();
		return doc;
	}

	/**
	 * app版本更新后，主动获取一次云端配置
	 */
	public static void updateEnterpriseConfigAfterAppVersionChange(final String userId, final int vCode, final int lastVCode, final Activity context){
        // Runs only when the version rose, for example vCode 12 with lastVCode 11.
        if(vCode > lastVCode){
            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                    try {
                        // A failed remote load is only printed, so the enterprise fetch still
                        // runs.
                        ServerConfigManager.loadRemote();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    try {
                        String ecode = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getECode();

                        //获取企业信息
                        DEnterpriseModel era = ModuleApiManager.getContactApi().getSelfEnterpriseSync(ecode);

                        // The new version is recorded only when the enterprise fetch returned a
                        // model.
                        if(era != null) {
                            SharedPrefManager.getInstance(context).setLastAppVersion(userId, vCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    // True is emitted whatever happened above, so the main-thread reload check
                    // always follows.
                    emitter.onNext(true);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean o) throws Exception {
                            XmlConfig.tryReloadUiConfigAndToast(context);
                        }
                    });
        }
	}

	/**
	 * Unlike loadDocument, this does no login check. On a successful parse it initialises
	 * ATCompileUtil and clears both the reload flag and the user's UI-changed marker. A parse
	 * failure returns null.
	 */
	public static Document tryLoadIndiviConfig(){
		Document doc = null;
		String eCode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();

		DEnterpriseModel enterprise = DEnterpriseModel.getEnterpriseByECode(eCode);
		if(TextUtils.isEmpty(enterprise.getIndiviConfig()) == false){
			String xml = String.format("<Setting><Config>%s</Config></Setting>", enterprise.getIndiviConfig());
			StringInputStream is = new StringInputStream(xml);
			SAXReader reader = new SAXReader();
			try {
				doc = reader.read(is);
				ATCompileUtil.init(doc);
				ATCompileUtil.RELOAD_CONFIG = false;
				SharedPrefManager.getInstance(CMBaseApplication.Instance).setEnterpriseUIHasChange(CMBaseApplication.Instance, false
						, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
			} catch (DocumentException e) {
				e.printStackTrace();
			}

		}
		return doc;
	}
	public static void tryReloadUiConfigAndToast(final Activity activity) {

		// A single item delivered on the main thread, so the reload runs there.
		Observable.just(0)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Integer>() {
			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onError(Throwable e) {
				LogPrint.debug("");
			}

			@Override
			public void onComplete() {

			}

			@Override
			public void onNext(Integer o) {
				// && binds tighter than ||. A reload happens if the flag is set, or if a user is
				// logged in and their UI-changed marker is set.
				boolean reloadUI = ATCompileUtil.RELOAD_CONFIG
						|| ModuleApiManager.getAuthApi().isLogin()
						&& SharedPrefManager.getInstance(BaseApplication.Instance).getEnterpriseUIHasChange(BaseApplication.Instance
						, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
				if (reloadUI) {
					// The marker is cleared first, so a repeated call does not reload again.
					SharedPrefManager.getInstance(BaseApplication.Instance).setEnterpriseUIHasChange(BaseApplication.Instance, false
							, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
					Toast.makeText(BaseApplication.Instance, UITools.getLocaleTextResource(R.string.update_ui_config), Toast.LENGTH_LONG).show();
					// getDocument consumes RELOAD_CONFIG and builds the fresh document.
					Document doc = XmlConfig.getDocument();
					ATCompileUtil.initConfigNode(doc);
					if (ModuleApiManager.getAuthApi().isLogin()) {
						// Every tracked activity is finished and the main screen is started with
						// no visible transition, so the whole UI is rebuilt from the new config.
						for (Activity activity1 : ActivityManager.getActivities()) {
							activity1.finish();
						}
						ActivityManager.clear();
						Intent intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(activity);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.scale_none, R.anim.scale_none);
					} else {
						ModuleApiManager.getAuthApi().goLoginActivity(activity);
					}
				}
			}
		});
	}
	private static Document appSettingDocument;
	/**
	 * The bundled settings are parsed once and cached. A parse error returns null without caching,
	 * so a later call tries again. The stream is closed in finally whether or not parsing
	 * succeeds.
	 */
	public static Document getAppSettingDocument4j(){
		try
		{
			if(appSettingDocument == null)
			{
				Resources res = BaseApplication.Instance.getResources();
				InputStream is = res.openRawResource(R.raw._appsetting);
				try {
					SAXReader reader = new SAXReader();
					appSettingDocument = reader.read(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (DocumentException e)
		{
			e.printStackTrace();
			return null;
		}
		return appSettingDocument;
	}

	//加载本地配置
	public static void tryLoadConfig() {
		try
		{
			Document doc = null;
			doc = tryLoadIndiviConfig();

			if(doc == null) {
				doc = getAppSettingDocument4j();
			}

			ATCompileUtil.initConfigNode(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Element getMenuNode(String Module) {
		return getMenuNode(Module, false, "");
	}
	
	public static Element getMenuNode(String Module, String key) {
		return getMenuNode(Module, true, key);
	}
	
	public static Element getMenuNode(String module, boolean isChild, String key)
	{
		Element result;
		if(!isChild)
			result = (Element) getConfig().selectSingleNode(
					module + "/Menu[@type='main']");
		else
			result = (Element) getConfig().selectSingleNode(
					module + "/Menu[@type='child' and @key='" + key + "']");
		return result;
		
	}


	public static void saveColor(String color){
		// Stored in ACache under the key "commonBg".
		ACache.get(CMBaseApplication.Instance).put("commonBg", color);
	}

	/**
	 * Derived from doc, so it is reset to null whenever doc is replaced.
	 */
	protected static Element configNode = null;
	protected static Document doc = null;
	
}
