package com.quaviro.sled.lockscreen;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.FaceLockScreenFragment;

/**
 * Face lock: FaceLockScreenFragment, which checks the camera face against the server.
 */
public class FaceLockScreen extends BaseLockScreen {

    @Override
    protected Intent createIntent(Context context, boolean canBack) {
        return NormalFragmentActivity.makeIntent(context, FaceLockScreenFragment.class);
    }
}
