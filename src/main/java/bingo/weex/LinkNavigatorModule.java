/*
 * Makes the navigator module open pages in WeexPageActivity, building the Intent from the
 * instance's context.
 */
package bingo.weex;

import android.content.Intent;

import com.quaviro.weex.module.NavigatorExModule;

public class LinkNavigatorModule extends NavigatorExModule {
    @Override
    public Intent getIntent() {
        Intent intent = new Intent(mWXSDKInstance.getContext(), WeexPageActivity.class);

        return intent;
    }
}
