package com.quaviro.link.business;

import android.net.Uri;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * App market queries (paged OData queries of the market service; Android apps only).
 * Each call blocks: run it off the main thread.
 */
public class AppBusiness {

    protected static String buildUrl(String query, String extra, int top, int skip) {
        StringBuilder url = new StringBuilder("odata/$query?q=");
        url.append(query);
        url.append("&$inlinecount=allpages&x$verbose=1&supportPlat=2");
        url.append("&$top=").append(top);
        url.append("&$skip=").append(skip);
        if (extra != null)
            url.append(extra);
        return url.toString();
    }

    protected static List<AppModel> queryApps(String url) throws Exception {
        JSONObject result = HttpRequestClient.doRequest(url);
        List<AppModel> apps = new ArrayList<AppModel>();
        JSONArray resultsArray = result == null ? null : result.optJSONArray("results");
        if (resultsArray == null)
            return apps;
        for (int i = 0, len = resultsArray.length(); i < len; i++) {
            AppModel appModel = new AppModel();
            ModelHelper.fill(appModel, resultsArray.getJSONObject(i));
            apps.add(appModel);
        }
        return apps;
    }

    /**
     * All market apps, a page of top rows after skip.
     */
    public static List<AppModel> getAppList(int top, int skip) throws Exception {
        return queryApps(buildUrl("market.getApps", null, top, skip));
    }

    /**
     * The market app of that id (the market's list is read page by page), or null.
     */
    public static AppModel getAppById(String appId) throws Exception {
        for (int skip = 0; ; skip += 50) {
            List<AppModel> apps = getAppList(50, skip);
            for (AppModel app : apps)
                if (appId.equals(app.getAppId()))
                    return app;
            if (apps.size() < 50)
                return null;
        }
    }

    /**
     * The most installed apps.
     */
    public static List<AppModel> getAppTopList(int top, int skip) throws Exception {
        return queryApps(buildUrl("market.getAppTops", null, top, skip));
    }

    /**
     * Apps whose name matches the keywords.
     */
    public static List<AppModel> getAppListByKeywords(String keywords, int top, int skip) throws Exception {
        String extra = "&keywords=" + Uri.encode(keywords == null ? "" : keywords.trim());
        return queryApps(buildUrl("market.getAppsByKeywords", extra, top, skip));
    }
}
