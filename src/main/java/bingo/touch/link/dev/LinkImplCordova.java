/*
 * Hosts a Cordova web view that exposes the signed-in login id and an app code as runtime
 * variables and serves access tokens from a TokenManager built for the app's client id. When the
 * web view is created it also registers the Cordova plugins listed in the raw cordova_plugins XML
 * of one fixed RePlugin plugin, each loaded through that plugin's own class loader. setAppCode has
 * to run before getAccessToken or refreshSSOToken, because tokenManager is only assigned there.
 */
package bingo.touch.link.dev;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import bingo.lightapp.TokenManager;
import bingo.touch.newcore.BTFragment;
import bingo.touch.newcore.BTFragmentListener;
import bingo.touch.newcore.ExCordovaInterface;
import bingo.touch.newcore.ImplCordova;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginEntry;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LinkImplCordova extends ImplCordova implements ExCordovaInterface {

    protected String appCode;
    protected String clientId;
    protected AppModel appModel;
    protected TokenManager tokenManager;
    protected Context context;

    public LinkImplCordova(Context context, CordovaInterface activity, BTFragmentListener btFragmentListener) {
        super(activity, btFragmentListener);
        this.context = context;
    }

    public void onCreate() {
        if(ModuleApiManager.getAuthApi().isLogin()) {
            String loginId = ModuleApiManager.getAuthApi().getLoginInfo().getLoginId();
            // Appends the configured suffix unless it is empty or already there: with suffix
            // "@corp", "user1" becomes "user1@corp" and "user1@corp" stays the same.
            if (!TextUtils.isEmpty(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX) && !loginId.endsWith(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX))
                loginId += ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX;
            this.setRuntimeVariable("loginId", loginId);
        }
    }

    public void onDestory() {

    }

    @Override
    public BTFragment getBTFragment() {
        return getBtFragment();
    }

    @Override
    public void refreshSSOToken() {
        // A failed refresh is only printed and never reaches the caller.
        try {
            tokenManager.refreshAccessToken();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public String getAccessToken() {
        return tokenManager.getAccessToken();
    }

    public void recreateWebView(){
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
        // If no app matches the code, clientId is null.
        this.appModel = AppModel.getByCode(appCode);
        if(appModel != null) {
            this.clientId = appModel.getClientId();
        } else {
            this.clientId = null;
        }
        // A new token manager is built on each call, even when clientId is null.
        this.tokenManager = new TokenManager(this.clientId);
        setRuntimeVariable("appCode", appCode);

    }

    @Override
    protected void onWebviewCreated(CordovaWebView webView) {
        super.onWebviewCreated(webView);
        // Any failure in this block, such as a missing plugin or resource, is swallowed, so the
        // web view goes on without these extra plugins.
        try{
            String pluginName = "com.example.devuser.cordova_plugin_test";

            RePlugin.fetchContext(pluginName);
            PluginInfo pi = RePlugin.getPluginInfo(pluginName);
            ClassLoader classLoader = RePlugin.fetchClassLoader(pluginName);
            Resources res = RePlugin.fetchResources(pluginName);

            // getIdentifier returns 0 when the resource is missing, and openRawResource then
            // throws, which ends up in the outer catch.
            int cordovaPluginResId = res.getIdentifier("cordova_plugins", "raw", pi.getPackageName());
            InputStream is = res.openRawResource(cordovaPluginResId);

            SAXReader reader = new SAXReader();
            // Do not resolve external entities referenced by the plugin XML
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document xmlDoc;
            try {
                xmlDoc = reader.read(is);
            } finally {
                // The stream is closed whether or not parsing succeeds.
                is.close();
            }
            // Each plugin element gives the service name in its name attribute and the plugin
            // class in its value attribute; if either attribute is missing, the exception ends
            // registration for the remaining elements.
            List<Node> pluginNodeList = xmlDoc.selectNodes("//plugins/plugin");
            for (Node node : pluginNodeList) {
                Element element = (Element) node;
                String name = element.attribute("name").getValue();
                final String clsName = element.attribute("value").getValue();
                // Registered with no class name and without load-on-start, so the plugin is only
                // built on first use, by the override below, through the plugin's class loader.
                webView.pluginManager.addService(new PluginEntry(name, null, false) {
                    @Override
                    public CordovaPlugin createPlugin(CordovaWebView webView, CordovaInterface ctx) {
                        try {
                            Class<?> cls = classLoader.loadClass(clsName);
                            CordovaPlugin plugin = (CordovaPlugin) cls.newInstance();
                            plugin.initialize(ctx, webView);
                            return plugin;
                        }catch(Throwable e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        return null;
                    }
                });
            }
        }catch(Throwable e) { }
    }
}
