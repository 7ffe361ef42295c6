package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [OpenSubMenu]: opens the service market screen titled "title"; "categoryId" (or "id") is passed
 * on as the extra "categoryId".
 */
public class SubMenuActionInvoker extends BaseActionInvoker {
    public SubMenuActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        Intent intent = ModuleApiManager.getDiscoveryApi().makeServiceCategoryActivityIntent(context, params.getProperty("title"));
        if (intent == null)
            return;
        String categoryId = params.getProperty("categoryId", params.getProperty("id"));
        if (categoryId != null)
            intent.putExtra("categoryId", categoryId);
        context.startActivity(intent);
    }
}
