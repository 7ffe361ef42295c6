/*
 * Implements IDiscoveryApi with no behavior: each invoke overload, the action name lookup, the
 * Intent builders and tryAddECodeForOpenApp return null, isAction and isActionExist return false,
 * and the start, sync, icon and favorite calls return without effect. Nothing is stored, so
 * favoriting a service changes no later answer.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IDiscoveryApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyDiscoveryApi extends EmptyApi implements IDiscoveryApi {

    @Override
    public String getActionName(String action) {
        return null;
    }

    /**
     * All five invoke overloads return null without throwing and run no action; the parameter maps
     * are not read and any listener passed in is not called.
     */
    @Override
    public Object invoke(Context activity, String serviceId,String actionParamString,Map<String, String> defaultParams) throws Exception {
        return null;
    }

    @Override
    public Object invoke(Context activity, String action,Map<String, String> defaultParams,Object extra) throws Exception {
        return null;
    }

    @Override
    public Object invoke(Context activity, String action,Map<String, String> defaultParams,Object extra, onActionInvokeListener listener) throws Exception {
        return null;
    }

    @Override
    public Object invoke(Context activity, ActionInvokeContext actionInvokeContext) throws Exception {
        return null;
    }

    @Override
    public void startService(Context context,ServiceModel serviceModel) {
    }

    @Override
    public void startService(Context context,ServiceModel serviceModel, HashMap<String, String> extraParams) {
    }

    @Override
    public void syncService() throws Throwable {
    }

    /**
     * false for every action, so isAction and isActionExist agree and no string is treated as an
     * action.
     */
    @Override
    public boolean isAction(String action) {
        return false;
    }

    @Override
    public boolean isActionExist(String action) {
        return false;
    }

    @Override
    public void syncLinkExtend() throws Throwable {
    }

    @Override
    public void setServiceIcon(ImageView imgView, String action) {
    }

    @Override
    public void setServiceIcon(ImageView imgView, ServiceModel serviceModel) {
    }

    @Override
    public Object invoke(Context activity, String action,Map<String, String> defaultParams) throws Exception {
        return null;
    }

    /**
     * Returns null, not the scanned text unchanged, so a caller that keeps this result in place of
     * its input loses the original value.
     */
    @Override
    public String tryAddECodeForOpenApp(String scanCodeResult) {
        return null;
    }

    /**
     * No selector opens, so neither the selector listener nor the show filter is called.
     */
    @Override
    public void startServiceSelectorActivity(Context context, String searchHint, Method.Action2<BaseActivity,ServiceModel> selectorListener, Method.Func1<ServiceModel, Boolean> serviceShowFilter) {
    }

    /**
     * The flag is recorded neither locally nor remotely; both favorite methods return without
     * throwing.
     */
    @Override
    public void favoriteService(ServiceModel serviceModel,boolean isFavorite) throws Exception {
    }

    @Override
    public void favoriteServiceRemote(String serviceId,boolean isFavorite) throws Exception {
    }

    @Override
    public Intent makeServiceCategoryActivityIntent(Context context, String categoryId) {
        return null;
    }

    @Override
    public Intent generateUnfavoriteServiceSelectorActivityIntent(Context context, String categoryId) {
        return null;
    }

    @Override
    public Intent makeServiceMarketDesktopActivityIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeServiceMarketDesktopForAllActivityIntent(Context context) {
        return null;
    }

    @Override
    public void startServiceListActivity(Context context) {
    }
}
