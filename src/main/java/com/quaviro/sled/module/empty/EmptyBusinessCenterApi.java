package com.quaviro.sled.module.empty;

import android.content.Context;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IBusinessCenterApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyBusinessCenterApi extends EmptyApi implements IBusinessCenterApi {

    @Override
    public void startBusinessCenter(Context context) {
    }

    @Override
    public BaseFragment getBusinessCenterFragment() {
        return null;
    }

    @Override
    public void getHasAtOrApproval(DMessageModel messageModel) {
    }
}
