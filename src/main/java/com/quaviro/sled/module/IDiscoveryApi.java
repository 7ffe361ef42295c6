/*
 * Service discovery contract covering resolving and invoking action strings, starting, syncing,
 * favoriting and picking services, and building Intents for the service market screens. Each
 * invoke overload returns a plain Object and declares Exception. The richest overload takes an
 * ActionInvokeContext bean, which bundles the parameter string, the default parameters, an extra
 * object, a bound ServiceModel and an onActionInvokeListener.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public interface IDiscoveryApi {
    /**
     * Hooks around an invocation; only onInvokeBefore returns a value to the invoker, while
     * onInvokeAfter returns nothing.
     */
    interface onActionInvokeListener{
        boolean onInvokeBefore(String actionName, Properties params);
        void onInvokeAfter(String actionName, Properties params);
    }

    public String getActionName(String action);

    /**
     * There are five invoke overloads. This one keys on a service id and a raw parameter string,
     * while the others take an action string or the context bean.
     */
    public Object invoke(Context activity, String serviceId,String actionParamString,Map<String, String> defaultParams) throws Exception;

    public Object invoke(Context activity, String action,Map<String, String> defaultParams,Object extra) throws Exception;

    public Object invoke(Context activity, String action,Map<String, String> defaultParams,Object extra, onActionInvokeListener listener) throws Exception;

    public Object invoke(Context activity, ActionInvokeContext actionInvokeContext) throws Exception;

    public void startService(Context context,ServiceModel serviceModel);
    public void startService(Context context,ServiceModel serviceModel, HashMap<String, String> extraParams);

    /**
     * Both sync calls declare Throwable rather than Exception.
     */
    public void syncService() throws Throwable;
    public boolean isAction(String action);
    public boolean isActionExist(String action);

    public void syncLinkExtend() throws Throwable;

    public void setServiceIcon(ImageView imgView, String action);
    public void setServiceIcon(ImageView imgView, ServiceModel serviceModel);

    public Object invoke(Context activity, String action,Map<String, String> defaultParams) throws Exception;

    /**
     * 传入原始地址, 返回补全的 可以用于打开扩展应用的地址.
     * @param scanCodeResult
     */
    public String tryAddECodeForOpenApp(String scanCodeResult);

    /**
     * The selector reports the picked ServiceModel together with the hosting BaseActivity, and
     * serviceShowFilter maps each ServiceModel to a Boolean.
     */
    public void startServiceSelectorActivity(Context context, String searchHint, Method.Action2<BaseActivity,ServiceModel> selectorListener,
                                             Method.Func1<ServiceModel, Boolean> serviceShowFilter);

    /**
     * Favoriting takes a whole ServiceModel here but only a service id in favoriteServiceRemote,
     * and both declare Exception.
     */
    public void favoriteService(ServiceModel serviceModel,boolean isFavorite) throws Exception;

    public void favoriteServiceRemote(String serviceId,boolean isFavorite) throws Exception;

    /**
     * These methods return Intents for the caller to start.
     */
    public Intent makeServiceCategoryActivityIntent(Context context, String categoryId);

    public Intent generateUnfavoriteServiceSelectorActivityIntent(Context context, String categoryId);

    public Intent makeServiceMarketDesktopActivityIntent(Context context);

    public Intent makeServiceMarketDesktopForAllActivityIntent(Context context);

    public void startServiceListActivity(Context context);

    /**
     * Static nested bean with only the default constructor, so any field left unset reaches
     * invoke(Context, ActionInvokeContext) as null.
     */
    public static class ActionInvokeContext{
        protected String actionParamString;
        protected Map<String, String> defaultParams;
        protected Object extra;
        protected ServiceModel bindServiceModel;
        protected onActionInvokeListener listener;

        public String getActionParamString() {
            return actionParamString;
        }

        public void setActionParamString(String actionParamString) {
            this.actionParamString = actionParamString;
        }

        public Map<String, String> getDefaultParams() {
            return defaultParams;
        }

        public void setDefaultParams(Map<String, String> defaultParams) {
            this.defaultParams = defaultParams;
        }

        public Object getExtra() {
            return extra;
        }

        public void setExtra(Object extra) {
            this.extra = extra;
        }

        public ServiceModel getBindServiceModel() {
            return bindServiceModel;
        }

        public void setBindServiceModel(ServiceModel bindServiceModel) {
            this.bindServiceModel = bindServiceModel;
        }

        public onActionInvokeListener getListener() {
            return listener;
        }

        public void setListener(onActionInvokeListener listener) {
            this.listener = listener;
        }
    }
}
