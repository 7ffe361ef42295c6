/*
 * Shows the expected use: on creation, a background thread asks the factory for a manager for the
 * current system. If one exists, it initializes the manager with this activity as listener, which
 * logs the push id on success.
 */
package com.quaviro.push;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class DemoActivity extends Activity implements AbstractPushManager.PushManagerListener{
	AbstractPushManager pushManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread(){
			@Override
			public void run() {
				super.run();
				pushManager = PushManagerFactory.createPushManager();
				if(pushManager != null){
					pushManager.init(getApplication(),DemoActivity.this);
				}
			}
		}.start();
	}

	@Override
	public void onInitSuccess() {
		String pushId = pushManager.getPushId();
		Log.d("pushId", pushId);
	}

	@Override
	public void onInitFail() {

	}
}
