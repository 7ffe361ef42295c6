/*
 * Resolves the app's display language from a stored preference, falls back to the system default,
 * and caches the result in mCurLocale. changeLocaleLanguage applies that locale to a Context's
 * resources. getLocaleTextResource and the getString overloads look up strings through a Context
 * built for the chosen locale, without altering the shared configuration. The getString overloads
 * absorb failures and return an empty string instead.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Locale;

import org.apaches.commons.lang.ArrayUtils;

public class UITools {
    /**
     * Cached locale; once set, changeLocaleLanguage and getCurrentLocaleLanguage stop reading the
     * preference until it is set back to null.
     */
    public static Locale mCurLocale = null;

    public static void changeLocaleLanguage(Context context) {
        if (context == null) {
            return;
        }
        Locale locale = mCurLocale;
        if (mCurLocale == null) {
            locale = getLocaleLanguage(context);
            mCurLocale = locale;
        }
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    public static Locale getCurrentLocaleLanguage(Context context) {
        if (mCurLocale != null) {
            return mCurLocale;
        }
        return getLocaleLanguage(context);
    }

    public static Locale getLocaleLanguage(Context context) {
        Locale storeLocale = SharedPrefManager.getInstance(context).getStoreLanguage();
        // Locale.ROOT in the preference means no language was chosen, so the system default is
        // used.
        if (Locale.ROOT.equals(storeLocale)) {
            storeLocale = ATCompileUtil.getSysDefaultLocale();
        }
        return storeLocale;
    }

    public static String getLocaleTextResource(int resId, Object... objects) {
        return getLocaleTextResource(resId, getCurrentLocaleLanguage(BaseApplication.Instance), objects);
    }

    public static String getLocaleTextResource(int resId, Locale locale, Object... objects) {
        String retVal = "";
        try {
            Resources currentResources = BaseApplication.Instance.getResources();
            // Works on a copy so changing its locale does not alter the application's own
            // resources.
            Configuration currentConfiguration = new Configuration(currentResources.getConfiguration());
            if (locale != null) {
                currentConfiguration.locale = locale;
            } else {
                if (mCurLocale != null) {
                    currentConfiguration.locale = mCurLocale;
                } else {
                    currentConfiguration.locale = getLocaleLanguage(BaseApplication.Instance);
                }
            }
            Resources resources = BaseApplication.Instance.createConfigurationContext(currentConfiguration).getResources();
            // With no format arguments, getString is called without them, so the stored text is
            // returned unformatted.
            if (ArrayUtils.isEmpty(objects)) {
                retVal = resources.getString(resId);
            } else {
                retVal = resources.getString(resId, objects);
            }
            return retVal;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reached only after an exception; looks the string up in the application's current
        // resources, ignoring the requested locale.
        retVal = BaseApplication.Instance.getString(resId);
        return retVal;
    }

    public static String getString(int resId, Object... objects){
        String retVal = "";
        try {
            retVal = getLocaleTextResource(resId, objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retVal;
    }

    public static String getString(String resName, Object... objects) {
        String retVal = "";
        try {
            // getIdentifier yields 0 for an unknown name; the lookups in getLocaleTextResource
            // then throw, getString(int) catches the exception and the result is "".
            int resId = BaseApplication.Instance.getResources().getIdentifier(resName,"string", BaseApplication.Instance.getPackageName());
            retVal = getString(resId, objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retVal;
    }

    public static boolean isSameLanguage(Locale locale1, Locale locale2){
        if(locale1 == null || locale2 == null){
            return false;
        }

        // Only the language part is compared, so en_US and en_GB count as the same; a null
        // argument gives false.
        if(locale1.getLanguage().equals(locale2.getLanguage())){
            return true;
        }
        return false;
    }
}
