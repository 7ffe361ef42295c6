package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IBingoTouchApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyBingoTouchApi extends EmptyApi implements IBingoTouchApi {

    @Override
    public void startBTDevelopActivity(Context context, String title) {
    }

    @Override
    public void startActivityForResult(Context activity, Intent intent, Method.Action3<Integer,Integer,Intent> callbackListener) {
    }

    @Override
    public boolean updateTabBadge(Activity activity, String number) {
        return false;
    }
}
