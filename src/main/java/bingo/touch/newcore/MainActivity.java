/*
 * Hosts the app's fragment of Cordova web views and forwards lifecycle events, activity results,
 * new intents, plugin requests and messages to an ImplCordova instance. That instance is built in
 * onCreate, and the fragment is then taken from it and attached to the layout's container. The
 * back key is debounced, and when at most one page is left it takes two presses within three
 * seconds to finish the activity.
 */
package bingo.touch.newcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.quaviro.sled.util.UITools;

import java.util.Stack;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaPlugin;

public class MainActivity extends FragmentActivity implements ExCordovaInterface {
	
	/**
	 * Assigned in onCreate. Every delegating method below dereferences it, so none of them may run
	 * before onCreate.
	 */
	public ImplCordova cordovaContext;
	/**
	 * Set from cordovaContext in onCreate. onKeyUp reads its spinnerDialog, webviewManager and
	 * root, and BTListener.onAppStart uses it, so it must be assigned before either runs.
	 */
	public BTFragment fragment = null;
	
	public class BTListener implements BTFragmentListener{
		
		@Override
		public void onAppStart() {
			fragment.showSplashScreen(R.drawable.splash, 3000);
		}
		
		@Override
		public void onAppStarted(CordovaWebView webview) {
		}
		
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// The listener and this activity go into ImplCordova first, and the saved state is handed
		// over before the fragment is fetched from it.
		cordovaContext = new ImplCordova(this, new BTListener());
		cordovaContext.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragment = cordovaContext.getBtFragment();
		fragment.loadUrl("", null);
		fragmentTransaction.add(R.id.fragment_container, fragment);
		// Adds the transaction to the back stack under the name "fragment1".
		fragmentTransaction.addToBackStack("fragment1");
		fragmentTransaction.commit();

	}
	
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		cordovaContext.startActivityForResult(command, intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		cordovaContext.setActivityResultCallback(plugin);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The superclass handles the result first, then Cordova sees it.
		super.onActivityResult(requestCode, resultCode, intent);
		cordovaContext.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return cordovaContext.onMessage(id, data);
	}

	@Override
	public ExecutorService getThreadPool() {
		return cordovaContext.getThreadPool();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		// Cordova sees the new intent before the superclass does.
		cordovaContext.onNewIntent(intent);
        super.onNewIntent(intent);
    }
	
	@Override
	public BTFragment getBTFragment() {
		return cordovaContext.getBtFragment();
	}

	@Override
	public ImplCordova getImplCordova() {
		return cordovaContext.getImplCordova();
	}

	/**
	 * Static, so every instance shares it. backFlag below belongs to each instance and counts
	 * pending exit presses.
	 */
	private static long lastClickTime = 0;   
	
	private int backFlag = 0;
	
	/**
	 * Returns true when less than 1000 ms have passed since the last accepted call, and it only
	 * moves the timestamp when it returns false. With an accepted call at 5000, a call at 5600
	 * gives true; a call at 6200 gives false (1200 ms) and sets the timestamp to 6200.
	 */
	public static boolean isFastDoubleClick() {   
	    long time = System.currentTimeMillis();   
	    long timeD = time - lastClickTime;   
	    if ( 0 < timeD && timeD < 1000 ) {   
	        return true;   
	    }   
	    lastClickTime = time;   
	    return false;   
	}   
	
	/**
	 * This runs for every key-up. An open loading dialog takes priority, and its dismissal
	 * consumes the event; keys other than back then go straight to Cordova.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 如果有loading则首先取消loading
		if(fragment.spinnerDialog != null){
			fragment.spinnerDialog.dismiss();
			fragment.spinnerDialog = null;
			return true;
		}
		if(keyCode != KeyEvent.KEYCODE_BACK){
			return cordovaContext.onKeyUp(keyCode, event);
		}
		// A back press within a second of the last accepted one is left unconsumed.
		if(MainActivity.isFastDoubleClick()){
			return false;
		}
		
		Stack<PageInfo> pageStack = fragment.webviewManager.pageStack;
		if(pageStack.size() <= 1){
			// 退出应用
			if(backFlag == 0){
				Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.press_once_exit_app), Toast.LENGTH_SHORT).show();
				backFlag ++;
				fragment.root.postDelayed(new Runnable() {
					@Override
					public void run() {
						backFlag = 0;
					}
				}, 3 * 1000);
			}
			else{
				cordovaContext.finishActivity();
			}
			return false;
		}
		
		// With more than one page, Cordova handles the back key.
		return cordovaContext.onKeyUp(keyCode, event);
		
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	cordovaContext.onPause();
    }
	
	@Override
    protected void onResume() {
    	super.onResume();
    	cordovaContext.onResume();
    }
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	cordovaContext.onDestroy();
    }

	@Override
	public String getAccessToken() {
		// No token is supplied; refreshSSOToken below does nothing.
		return null;
	}

	@Override
	public void refreshSSOToken() {
		
	}
	

}
