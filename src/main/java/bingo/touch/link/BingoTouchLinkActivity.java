/*
 * Hosts a Cordova-backed web app in a two-page slide view. While the page loads, page 0 shows the
 * static start image and a progress dialog; when the web app reports it has started, the view
 * moves to page 1 and the start image is hidden. onCreate checks login, takes a finish callback
 * from the shared static stack, and adds a BingoTouchLinkFragment. When that fragment's view is
 * created, its implCordova is copied into this activity. Most Cordova interface methods forward to
 * that object, so they need the copy to have happened first; only onMessage checks for null.
 */
package bingo.touch.link;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import bingo.touch.link.dev.LinkImplCordova;
import bingo.touch.newcore.BTFragment;
import bingo.touch.newcore.BTFragmentListener;
import bingo.touch.newcore.ExCordovaInterface;
import bingo.touch.newcore.ImplCordova;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SlideView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaPlugin;

public class BingoTouchLinkActivity extends CMBaseActivity implements ExCordovaInterface {

	/**
	 * Shared by all instances: each activity that passes the login check pops the top entry, so
	 * listeners are matched last-in-first-out, and an activity finds none when the stack is empty.
	 */
	public static Stack<Method.Action1<Activity>> onFinishListenerStack = new Stack<>();
	/**
	 * Passed to the next activity through this static field; onDestroy recycles the same object,
	 * so a later activity with an unchanged value skips it through the isRecycled check.
	 */
	public static Bitmap startImage;
	
	protected SlideView slideView;
	protected ImageView screenShotView;
	protected FrameLayout contentLayout;
	protected ImageView bgScreenShotView;
	protected ProgressDialog progressDialog;
	protected Bitmap mStartImage;

	protected Method.Action1<Activity> onFinishListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a login, only the app code "bingotouch" may open; calling equals on the literal
		// also handles a missing extra.
		if(!ModuleApiManager.getAuthApi().isLogin() && !"bingotouch".equals(getIntent().getStringExtra("appCode"))) {
			BaseApplication.Instance.postToast(R.string.please_login_app, Toast.LENGTH_LONG);
			finish();
			// Returning here skips the listener pop, so the finish below invokes no callback, and
			// the layout and views are never set up.
			return;
		}

		// Stack.pop throws on an empty stack, hence the size check.
		if(onFinishListenerStack.size() > 0){
			onFinishListener = onFinishListenerStack.pop();
		}
		setConfigCallback((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		setContentView(R.layout.bingotouch_link_activity);
		// Must follow setContentView, since the fragment is placed into content_layout from that
		// layout.
		initFragment();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
		// Runs after super.finish, whether finish came from the user, the progress dialog's
		// cancel, or elsewhere.
		if(onFinishListener != null)
			onFinishListener.invoke(this);
	}

	// Points the WebView's static config callback at the given window manager via reflection
	public void setConfigCallback(WindowManager windowManager) {
		// Walks WebView.mWebViewCore to mBrowserFrame to the static sConfigCallback, using each
		// field's type to find the next field. If any field is missing, the exception is swallowed
		// and nothing changes.
		try {
			Field field = WebView.class.getDeclaredField("mWebViewCore");
			field = field.getType().getDeclaredField("mBrowserFrame");
			field = field.getType().getDeclaredField("sConfigCallback");
			field.setAccessible(true);
			// Passing null works because sConfigCallback is read as a static field.
			Object configCallback = field.get(null);

			if (configCallback == null) {
				return;
			}

			field = field.getType().getDeclaredField("mWindowManager");
			field.setAccessible(true);
			field.set(configCallback, windowManager);
		} catch (Exception e) {
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		bgScreenShotView = (ImageView) findViewById(R.id.bg_screen_shot_view);
		slideView = (SlideView) findViewById(R.id.slide_view);
		screenShotView = (ImageView) findViewById(R.id.screen_shot_view);
		contentLayout = (FrameLayout) findViewById(R.id.content_layout);

		// With dragging off, only setCurrentItem calls move between the screenshot page and the
		// content.
		slideView.setCanDrag(false);

		// Kept in an instance field so onDestroy recycles exactly the bitmap this activity
		// displayed.
		mStartImage = startImage;
		if(mStartImage != null && !mStartImage.isRecycled())
			screenShotView.setImageBitmap(mStartImage);
		// Created only once. Cancelling it ends the whole activity, not just the loading.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(UITools.getLocaleTextResource(R.string.being_loading_data));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		progressDialog.show();

	}

	@Override
	protected void initListeners() {
		super.initListeners();
		slideView.setListener(new SlideView.OnSlideListener(){
			@Override
			protected void onIndexChanged(int curIndex, int prevIndex) {
				super.onIndexChanged(curIndex, prevIndex);
				if(curIndex == 1){
					screenShotView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setConfigCallback(null);
		// Null checks cover the early-return path in onCreate, where the views were never looked
		// up.
		if(screenShotView != null)
			screenShotView.setImageBitmap(null);
		if(mStartImage != null && !mStartImage.isRecycled())
			mStartImage.recycle();
	}

	protected void initFragment() {
		Intent intent = getIntent();
		final String appCode = intent.getStringExtra("appCode");
		final String startUrl = intent.getStringExtra("startUrl");
		// Unchecked cast; this is null when the extra is absent.
		final HashMap<String, String> extraParams = (HashMap<String, String>)intent.getSerializableExtra("extraParams");
		final BingoTouchLinkFragment btLinkFragment = new BingoTouchLinkFragment();
		btLinkFragment.setOnFragmentListener(new CMBaseFragment.OnFragmentListener() {
			@Override
			public void onViewCreated(CMBaseFragment fragment, View view, Bundle savedInstanceState) {
				// The only place implCordova is set in this activity, and it runs once the
				// fragment's view exists.
				implCordova = btLinkFragment.implCordova;
				btLinkFragment.implCordova.setAppCode(appCode);
				// initBtFragment returns early once btFragment is set, so this call and the
				// fragment's own call attach it only once.
				btLinkFragment.initBtFragment();
				btLinkFragment.getBtFragment().loadUrl(startUrl, extraParams);
				btLinkFragment.implCordova.setBtFragmentListener(new BTFragmentListener(){
					@Override
					public void onAppStart() {
					}

					@Override
					public void onAppStarted(CordovaWebView webview) {
						slideView.scrollBy(1, 0);
						slideView.postInvalidate();
						slideView.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Animates over 500 ms when a start image is shown; with no image
								// there is nothing to slide past, so it jumps at once.
								slideView.setCurrentItem(1, screenShotView.getDrawable() == null ? 0 : 500);
							}
						}, 1);
						progressDialog.dismiss();
					}
				});
				// Fall back to showing the content page if the app has not reported start in time
				BaseApplication.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Five seconds after the view is created, this jumps to the content
						// without animation. It does not dismiss the progress dialog.
						if(slideView.getCurrent() != 1)
							slideView.setCurrentItem(1, 0);
					}
				}, 5000);
			}
		});
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_layout, btLinkFragment);
		// Lets the commit go ahead even after the activity's state has been saved.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		implCordova.startActivityForResult(command, intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Results reach implCordova through BingoTouchLinkFragment.onActivityResult, not here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		implCordova.setActivityResultCallback(plugin);
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Null-checked because messages can arrive before the fragment's view is created.
		if(implCordova == null)
			return null;
		return implCordova.onMessage(id, data);
	}

	@Override
	public ExecutorService getThreadPool() {
		return implCordova.getThreadPool();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// The result comes entirely from implCordova; the activity's default key handling is not
		// called.
		return implCordova.onKeyUp(keyCode, event);
	}

	@Override
	public BTFragment getBTFragment() {
		return implCordova.getBtFragment();
	}

	@Override
	public ImplCordova getImplCordova() {
		return implCordova;
	}

	@Override
	public void refreshSSOToken() {
		implCordova.refreshSSOToken();
	}
}
