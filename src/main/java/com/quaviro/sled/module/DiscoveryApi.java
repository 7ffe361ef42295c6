/*
 * Adapts the discovery interface to ActionInvokerManager and the service model. Every invoke
 * overload and startService builds or passes on an action and hands it to the manager, while
 * syncService and the favourite methods read and write ServiceModel rows locally and through
 * DcServiceApi. Action text is recognised by getActionName, which isAction and isActionExist build
 * on. The market methods only build NormalFragmentActivity intents, except the selector, which
 * first pushes its callbacks onto static stacks of DcServiceSelectorFragment and then starts the
 * screen.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.DcAppCategoryMainFragment;
import com.quaviro.sled.http.DcServiceApi;
import com.quaviro.sled.fragment.DcServiceMarketDesktopSearchFragment;
import com.quaviro.sled.fragment.DcServiceSelectorFragment;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.empty.EmptyDiscoveryApi;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.util.Method;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.extension.RxHelper;

/**
 * Discovery API installed by DiscoveryModule: runs action strings ("[ActionName]\nkey=value...")
 * through ActionInvokerManager, opens services by their action params and syncs the link extend
 * data, and opens the service market screens (DcAppCategoryMainFragment, DcServiceSelectorFragment,
 * DcServiceMarketDesktopSearchFragment).
 */
public class DiscoveryApi extends EmptyDiscoveryApi {

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "Discovery";
    }

    /**
     * "[OpenApp]\nappCode=x" gives "OpenApp"; null when the text is no action.
     */
    @Override
    public String getActionName(String action) {
        // Null input gives null instead of throwing, so isAction reports false for it.
        if (action == null)
            return null;
        String text = action.trim();
        int end = text.indexOf(']');
        // In the example, after trimming, the first ']' is at index 8, so substring(1, 8) is the
        // name. An end below 2 rejects text with no ']' (-1) and the empty name "[]" (1).
        if (!text.startsWith("[") || end < 2)
            return null;
        return text.substring(1, end);
    }

    @Override
    public boolean isAction(String action) {
        return getActionName(action) != null;
    }

    @Override
    public boolean isActionExist(String action) {
        String name = getActionName(action);
        // Text that is not bracketed is looked up as a bare action name, so "OpenApp" and
        // "[OpenApp]" are checked the same way.
        return ActionInvokerManager.isActionExist(name != null ? name : action);
    }

    @Override
    public Object invoke(Context activity, String serviceId, String actionParamString, Map<String, String> defaultParams) throws Exception {
        IDiscoveryApi.ActionInvokeContext actionInvokeContext = new IDiscoveryApi.ActionInvokeContext();
        actionInvokeContext.setActionParamString(actionParamString);
        actionInvokeContext.setDefaultParams(defaultParams);
        // A null or empty serviceId leaves the context without a bound service; otherwise the
        // model is loaded by id.
        if (!TextUtils.isEmpty(serviceId))
            actionInvokeContext.setBindServiceModel(ServiceModel.getById(serviceId));
        return ActionInvokerManager.invoke(activity, actionInvokeContext);
    }

    @Override
    public Object invoke(Context activity, String action, Map<String, String> defaultParams, Object extra) throws Exception {
        // This overload and the three-argument one forward to the manager with null for the
        // missing listener, and the three-argument one also passes null for extra.
        return ActionInvokerManager.invoke(activity, action, defaultParams, extra, null);
    }

    @Override
    public Object invoke(Context activity, String action, Map<String, String> defaultParams, Object extra, IDiscoveryApi.onActionInvokeListener listener) throws Exception {
        return ActionInvokerManager.invoke(activity, action, defaultParams, extra, listener);
    }

    @Override
    public Object invoke(Context activity, IDiscoveryApi.ActionInvokeContext actionInvokeContext) throws Exception {
        return ActionInvokerManager.invoke(activity, actionInvokeContext);
    }

    @Override
    public Object invoke(Context activity, String action, Map<String, String> defaultParams) throws Exception {
        return ActionInvokerManager.invoke(activity, action, defaultParams, null, null);
    }

    @Override
    public void startService(Context context, ServiceModel serviceModel) {
        startService(context, serviceModel, null);
    }

    @Override
    public void startService(Context context, ServiceModel serviceModel, HashMap<String, String> extraParams) {
        // A null model is ignored. Failures of the invoke below are printed and swallowed, so the
        // caller never sees them.
        if (serviceModel == null)
            return;
        IDiscoveryApi.ActionInvokeContext actionInvokeContext = new IDiscoveryApi.ActionInvokeContext();
        actionInvokeContext.setActionParamString(serviceModel.getActionParams());
        actionInvokeContext.setDefaultParams(extraParams);
        actionInvokeContext.setBindServiceModel(serviceModel);
        try {
            ActionInvokerManager.invoke(context, actionInvokeContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the local services with the server's list; the local favourite, order and use
     * counts of a service that is still there are kept.
     */
    @Override
    public void syncService() throws Throwable {
        List<ServiceModel> remote = RxHelper.getNextFirstResult(DcServiceApi.Instance.getServiceList()).getData();
        // A null list leaves the local table untouched, while an empty list deletes every local
        // service.
        if (remote == null)
            return;
        // Set before the transaction and cleared in the finally block, so it is reset even when a
        // save throws.
        ServiceModel.isWriteDB = true;
        ActiveAndroid.beginTransaction();
        try {
            // The local rows are read into a map by id before the delete, because after it their
            // favourite and usage fields could no longer be copied.
            Map<String, ServiceModel> local = new HashMap<>();
            for (ServiceModel model : ServiceModel.getAllList())
                local.put(model.getId(), model);
            new Delete().from(ServiceModel.class).execute();
            for (ServiceModel model : remote) {
                ServiceModel old = local.get(model.getId());
                if (old != null) {
                    model.setFavorite(old.isFavorite());
                    model.setLocalOrder(old.getLocalOrder());
                    model.setUsedCount(old.getUsedCount());
                    model.setLastUsedTime(old.getLastUsedTime());
                }
                model.save();
            }
            // Without this call endTransaction rolls back, so a failure part-way through keeps the
            // old rows.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
            ServiceModel.isWriteDB = false;
        }
    }

    @Override
    public void syncLinkExtend() throws Throwable {
        LinkExtendSync.sync();
    }

    /**
     * Marks the service as favourite (appended at the end of the home grid) or not, locally.
     */
    @Override
    public void favoriteService(ServiceModel serviceModel, boolean isFavorite) throws Exception {
        if (serviceModel == null)
            return;
        if (isFavorite) {
            serviceModel.setFavorite(true);
            // New favourites go after the current highest order: with a maximum of 5, the service
            // gets 6.
            serviceModel.setLocalOrder(ServiceModel.getMaxOrder() + 1);
            serviceModel.save();
        } else {
            ServiceModel.unFavorite(serviceModel.getId());
        }
    }

    /** Marks the service as the user's favourite on the server, or no longer; throws when it was not done. */
    @Override
    public void favoriteServiceRemote(String serviceId, boolean isFavorite) throws Exception {
        DataResult2<Object> result = RxHelper.getNextFirstResult(DcServiceApi.Instance.favoriteService(serviceId, isFavorite));
        // A null result and a failed one both throw; with a null result the exception carries a
        // null message.
        if (result == null || !result.isSuccess())
            throw new CustomException(result == null ? null : result.getMessage());
    }

    /** The service's icon from the file store, the default icon until it is loaded or when it has none. */
    @Override
    public void setServiceIcon(ImageView imgView, ServiceModel serviceModel) {
        // The default is set first so that a reused view does not show the previous service's icon
        // while the new one loads.
        imgView.setImageResource(com.quaviro.sled.common.R.drawable.ic_service_default);
        if (serviceModel != null && !TextUtils.isEmpty(serviceModel.getIcon()))
            ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(serviceModel.getIcon()), imgView);
    }

    @Override
    public String tryAddECodeForOpenApp(String scanCodeResult) {
        return ActionInvokerManager.tryAddECodeForOpenApp(scanCodeResult);
    }

    // ---- service market screens

    /**
     * The service market (categories). Callers pass the screen title.
     */
    @Override
    public Intent makeServiceCategoryActivityIntent(Context context, String categoryId) {
        Intent intent = NormalFragmentActivity.makeIntent(context, DcAppCategoryMainFragment.class);
        // No extra is put for a null or empty value.
        if (!TextUtils.isEmpty(categoryId))
            intent.putExtra("title", categoryId);
        return intent;
    }

    /**
     * The apps of the service market on this device.
     */
    @Override
    public Intent makeServiceMarketDesktopActivityIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, DcServiceMarketDesktopSearchFragment.class);
    }

    @Override
    public Intent makeServiceMarketDesktopForAllActivityIntent(Context context) {
        // Both desktop variants open the same screen.
        return makeServiceMarketDesktopActivityIntent(context);
    }

    @Override
    public void startServiceSelectorActivity(Context context, String searchHint, Method.Action2<BaseActivity, ServiceModel> selectorListener,
                                             Method.Func1<ServiceModel, Boolean> serviceShowFilter) {
        // The listener and the filter are pushed before the screen starts, one of each per call
        // even when null, so each call adds one entry to both stacks.
        DcServiceSelectorFragment.onSelectedListenerStack.push(selectorListener);
        DcServiceSelectorFragment.dataFilterFuncStack.push(serviceShowFilter);
        Intent intent = NormalFragmentActivity.makeIntent(context, DcServiceSelectorFragment.class);
        if (!TextUtils.isEmpty(searchHint))
            intent.putExtra("title", searchHint);
        // Started from the given context as it is; no FLAG_ACTIVITY_NEW_TASK is added here.
        context.startActivity(intent);
    }
}
