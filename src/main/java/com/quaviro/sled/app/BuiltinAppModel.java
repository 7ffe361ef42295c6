/*
 * Starts a built-in app by passing itself to AppUtil with the activity recorded as current.
 */
package com.quaviro.sled.app;

import com.quaviro.link.moel.BuildInAppModel;
import com.quaviro.sled.activity.BaseActivity;

public class BuiltinAppModel extends BuildInAppModel {

	@Override
	public void startApp() {
		AppUtil.startApp(BaseActivity.currentActivity, this);
	}
}
