package com.quaviro.sled.module.empty;

import android.content.Context;
import java.util.ArrayList;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real ITeamWorkApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyTeamWorkApi extends EmptyApi implements ITeamWorkApi {

    @Override
    public void startMySelfWork(Context context) {
    }

    @Override
    public void startMySelfWork(Context context, String companyFormId, ArrayList<String> createdFormIds) {
    }

    @Override
    public void startTodoListActivity(Context context) {
    }

    @Override
    public void startForm(Context context, String linkUrl, String title) {
    }
}
