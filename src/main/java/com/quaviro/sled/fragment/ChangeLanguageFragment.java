package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.SyncService;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;

import java.util.Locale;

/**
 * Chooses the app language (or following the system). The choice is stored, the server's data is
 * synced again in it (SyncService) and the app's screens are started again so that every text is
 * reloaded in it.
 */
public class ChangeLanguageFragment extends SimplePageFragment {
    protected static final Object[][] LANGUAGES = new Object[][] {
            { "跟随系统", Locale.ROOT },
            { "简体中文", Locale.SIMPLIFIED_CHINESE },
            { "繁體中文", Locale.TRADITIONAL_CHINESE },
            { "English", Locale.ENGLISH },
    };

    @Override
    protected String getDefaultTitle() {
        return "多语言";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        Locale stored = SharedPrefManager.getInstance(context).getStoreLanguage();
        for (Object[] language : LANGUAGES) {
            final Locale locale = (Locale) language[1];
            boolean selected = stored != null && stored.equals(locale);
            createRow(context, list, (String) language[0], selected ? "\u2713" : null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLanguage(locale);
                }
            });
        }
        return scroll[0];
    }

    protected void changeLanguage(Locale locale) {
        Activity activity = getActivity2();
        if (activity == null) return;
        SharedPrefManager.getInstance(activity).setStoreLanguage(locale);
        UITools.mCurLocale = null;
        UITools.changeLocaleLanguage(BaseApplication.Instance);
        UITools.changeLocaleLanguage(activity);
        // The server's names (service accounts, app messages, services) come in the new language.
        if (ModuleApiManager.getAuthApi().isLogin())
            activity.startService(new Intent(activity, SyncService.class).setAction(SyncService.SYNC_CHANGE_LANGUAGE));
        // Restarts the app's task from its launcher screen so every page shows the new language.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }
}
