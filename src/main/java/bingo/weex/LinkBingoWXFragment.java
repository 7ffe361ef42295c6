/*
 * Hosts Weex pages. Class loading builds one shared BingoWXEngine and registers the app's modules
 * and components. Each new fragment then registers any more listed in an optional raw XML
 * resource. generateInstance creates a LinkWXSDKInstance carrying the AppModel set beforehand,
 * with this fragment as its render listener. That routes the view, render and exception callbacks
 * back here. When an exception is neither a network error nor a JavaScript call failure,
 * onException reloads the page after one second, up to retryCount times.
 */
package bingo.weex;

import android.content.res.Resources;
import android.view.View;

import bingo.LinkApkPlugin.LinkApkModule;
import bingo.weex.component.LinkAppComponent;
import bingo.weex.component.LinkBlogItemComponent;
import bingo.weex.component.LinkWatermarkComponent;
import bingo.weex.module.LinkModule;
import bingo.weex.module.NativeBroadCastModule;
import bingo.weex.module.ScheduleModule;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.common.BuildConfig;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.videocomponent.VideoEx;
import com.quaviro.weex.core.BingoWXEngine;
import com.quaviro.weex.core.BingoWXFragment;
import com.jzxiang.pickerview.PickerModule;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class LinkBingoWXFragment extends BingoWXFragment {

    /**
     * Shared by all fragments and set only in the static block; it stays null if the BingoWXEngine
     * constructor throws.
     */
    static BingoWXEngine engine;
    protected AppModel appModel;
    /**
     * Retries left for this fragment; each retryable exception spends one.
     */
    protected int retryCount = 2;
    public LinkBingoWXFragment(){
        super();
        // The static block has already run by now, so loadExtraPlugins can register on engine. It
        // does so on every construction, so the same names are registered again for each fragment.
        loadExtraPlugins();
    }

    static{
        // Any Throwable is printed and swallowed, so one failing registration skips all the ones
        // after it, and the class still loads.
        try {
            engine = new BingoWXEngine(BaseApplication.Instance);
            engine.init();
            engine.registerModule("LinkModule", LinkModule.class);
            engine.registerModule("ScheduleModule", ScheduleModule.class);
            engine.registerModule("LinkApkModule", LinkApkModule.class);
            engine.registerModule("NativeBroadCast", NativeBroadCastModule.class);
            engine.registerModule("NavigatorExModule", LinkNavigatorModule.class);
            engine.registerComponent("videoex", VideoEx.class);
            engine.registerModule("picker", PickerModule.class);

            WXSDKEngine.registerComponent("LinkBlogItem", LinkBlogItemComponent.class);
            WXSDKEngine.registerComponent("LinkWatermark", LinkWatermarkComponent.class);
            WXSDKEngine.registerComponent("LinkApp", LinkAppComponent.class);
            // The map component is loaded by name through reflection, and only when the build flag
            // is set; its failure is printed and ignored.
            if(BuildConfig.includeBaiduNavi){
                try {
                    Class<? extends WXComponent> clazz = (Class<? extends WXComponent>)Class.forName("com.quaviro.mapnavi.MapNaviComponent");
                    WXSDKEngine.registerComponent("MapNavi", clazz);
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public WXSDKInstance generateInstance() {
        // appModel should be set through setAppModel first. Otherwise the instance gets null, and
        // its TokenManager is built with a null client id.
        LinkWXSDKInstance instance = new LinkWXSDKInstance(getActivity());
        instance.setAppModel(appModel);
        instance.registerRenderListener(this);
        instance.onActivityCreate();
        instance.setTrackComponent(true);
        return instance;
    }

    protected void loadExtraPlugins(){
         try {
             Resources res = BaseApplication.Instance.getResources();
             // A result of 0 means the app has no raw resource named weex_plugins, so nothing
             // extra is registered.
             int pluginResId = res.getIdentifier("weex_plugins", "raw", AppGlobal.packageName);
             if(pluginResId==0)
                 return;

             InputStream is = res.openRawResource(pluginResId);
             SAXReader reader = new SAXReader();
             Document xmlDoc;
             try {
                 xmlDoc = reader.read(is);
             } finally {
                 is.close();
             }
             // Expects elements like <modules><module name="..."
             // value="fully.qualified.Class"/></modules>, with components in the same shape. A
             // missing attribute or an unknown class throws, and the outer catch then ends all
             // remaining registration.
             List<Node> moduleNodeList = xmlDoc.selectNodes("//modules/module");
             for(Node node : moduleNodeList){
                 Element element = (Element)node;
                 String name = element.attribute("name").getValue();
                 String clsName = element.attribute("value").getValue();
                 Class<? extends WXModule> cls = (Class<? extends WXModule>) Class.forName(clsName);
                 engine.registerModule(name,cls);
             }
             List<Node> componentNodeList = xmlDoc.selectNodes("//components/component");
             for(Node node : componentNodeList){
                 Element element = (Element)node;
                 String name = element.attribute("name").getValue();
                 String clsName = element.attribute("value").getValue();
                 Class<? extends WXComponent> cls = (Class<? extends WXComponent>) Class.forName(clsName);
                 WXSDKEngine.registerComponent(name, cls);
             }
         } catch (Throwable e) {
             e.printStackTrace();
         }
    }

    /**
     * Only instances generated after this call receive the model.
     */
    public void setAppModel(AppModel appModel) {
        this.appModel = appModel;
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        super.onViewCreated(instance, view);
        LogPrint.debug(String.format("onViewCreated:%s,%s",instance,view));

    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        super.onRenderSuccess(instance, width, height);
        LogPrint.debug(String.format("onRenderSuccess:%s,%s,%s",instance,width,height));

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
        super.onRefreshSuccess(instance, width, height);
        LogPrint.debug(String.format("onRefreshSuccess:%s,%s,%s",instance,width,height));

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, final String msg) {
        LogPrint.error(String.format("weex onException:%s,%s,%s",instance,errCode,msg));
        super.onException(instance, errCode,msg);

        // Network errors and JavaScript call exceptions are logged but never retried.
        if(errCode.equals("wx_network_error") || msg.contains("__WEEX_CALL_JAVASCRIPT__Exception"))
            return;

        // With the initial value 2, the first two retryable exceptions each schedule a reload, and
        // any later ones only log.
        if(retryCount <= 0)
            return;
        retryCount --;
        // Waits one second, then reloads on the main thread; errors from the timer stream go to
        // EmptyThrowableAction.
        Observable.timer(1, TimeUnit.SECONDS).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        LogPrint.warning("weex retry load");
                        loadWeexPage(true);
                    }
                }, new EmptyThrowableAction());
    }
}
