/*
 * Keeps login cookies fetched from the auth API in local storage and copies them into the WebView
 * cookie store. isInterceptUrl tells callers whether a URL falls under a configured auth domain.
 * syncWebviewCookies reads the stored cookies through loadCookieModels, which calls
 * saveCookiesFromService only when storage is empty. Each cookie is written to the CookieManager
 * keyed by its domain, followed by an extra redirect cookie for that domain.
 */
package com.quaviro.sled.webview;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.quaviro.sled.model.DLoginCookieModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.ModuleApiManager;

import io.reactivex.Observable;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apaches.commons.lang.ArrayUtils;

import rx.extension.RxHelper;

public class LoginCookiesManager {
    /**
     * Formats expiry dates in the HTTP cookie date form. Locale.US keeps day and month names in
     * English, and the UTC zone matches the literal GMT suffix.
     */
    public static SimpleDateFormat COOKIE_EXPIRES_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    static {
        COOKIE_EXPIRES_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Plain substring match: a URL is intercepted when any configured entry occurs anywhere in it,
     * so a null or empty config list always yields false.
     */
    public static boolean isInterceptUrl(String url){
        boolean result = false;
        String[] domainRequireAuthUrls = SystemConfigModel.getDomainRequireAuthUrls();
        if(!ArrayUtils.isEmpty(domainRequireAuthUrls)){
            for(String domain : domainRequireAuthUrls){
                if(url.contains(domain))
                    return true;
            }
            return result;
        }
        return result;
    }

    public static void saveCookiesFromService() throws Throwable {
        Observable<List<DLoginCookieModel>> observable = ModuleApiManager.getAuthApi().getLoginCookiesRemote();
        List<DLoginCookieModel> cookieModelList = RxHelper.getNextFirstResult(observable);

        // Deletion runs only after the remote fetch has returned, so a failed fetch throws before
        // this line and leaves the stored cookies in place.
        DLoginCookieModel.deleteAll();
        for(DLoginCookieModel cookieModel : cookieModelList){
            cookieModel.save();
        }
    }

    public static List<DLoginCookieModel> loadCookieModels() throws Throwable {
        List<DLoginCookieModel> cookieModels = DLoginCookieModel.getList();
        // Storage acts as a cache: the remote call is made only when nothing is stored, and the
        // returned list can still be empty if the service sent none.
        if(cookieModels.isEmpty()){
            saveCookiesFromService();
            cookieModels = DLoginCookieModel.getList();
        }
        return cookieModels;
    }

    public void syncWebviewCookies() throws Throwable {
        List<DLoginCookieModel> cookieModels = loadCookieModels();
        if(cookieModels.isEmpty())
            return;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookieValue = null;

        for(DLoginCookieModel loginCookieModel : cookieModels){
            cookieValue = loginCookieModel.getName() + "=" + loginCookieModel.getValue();
            if(!TextUtils.isEmpty(loginCookieModel.getDomain())){
                cookieValue += ("; domain="+loginCookieModel.getDomain());
            }

            if(!TextUtils.isEmpty(loginCookieModel.getPath())){
                cookieValue += ("; path="+loginCookieModel.getPath());
            }

            // A past expiry makes the WebView drop any cookie with this name, domain and path, so
            // the fresh value below replaces it rather than sitting beside an older copy.
            cookieValue += "; expires=Sat, 28 Jul 2000 20:33:16 GMT";
            cookieManager.setCookie(loginCookieModel.getDomain(), cookieValue);

            CookieSyncManager.getInstance().sync();

            cookieValue = loginCookieModel.getName() + "=" + loginCookieModel.getValue();
            if(!TextUtils.isEmpty(loginCookieModel.getDomain())){
                cookieValue += ("; domain="+loginCookieModel.getDomain());
            }

            if(!TextUtils.isEmpty(loginCookieModel.getPath())){
                cookieValue += ("; path="+loginCookieModel.getPath());
            }

            // Without an expiry the cookie is written as a session cookie.
            if(loginCookieModel.getExpires() != null){
                cookieValue += "; expires=" + LoginCookiesManager.COOKIE_EXPIRES_FORMAT.format(loginCookieModel.getExpires());
            }

            cookieManager.setCookie(loginCookieModel.getDomain(), cookieValue);
            // An extra cookie per domain stores the app link under redirect_to_on_authorize_fail,
            // URL-encoded so its colon and slashes stay valid inside a cookie value.
            cookieValue = "redirect_to_on_authorize_fail="+ URLEncoder.encode("link://refreshLoginCookies")+ "; domain=" + loginCookieModel.getDomain();
            cookieManager.setCookie(loginCookieModel.getDomain(), cookieValue);
        }

        CookieSyncManager.getInstance().sync();
    }
}
