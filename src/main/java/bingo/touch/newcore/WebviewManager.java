/*
 * Builds and configures Cordova web views for the host activity, and keeps a public stack of page
 * records that callers share. createWebView makes a CordovaWebView subclass with its own touch,
 * chrome-client lookup and teardown behaviour. It pairs the view with a view client chosen by SDK
 * level and a chrome client that reports title and progress to the activity through onMessage and
 * routes file-chooser requests. It then applies the web settings, attaches the clients and calls
 * the onWebviewCreated hook just before returning.
 */
package bingo.touch.newcore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import bingo.touch.newcore.utils.DebugCordovaWebChromeClient;
import bingo.touch.newcore.utils.DebugCordovaWebViewClient;

import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

@SuppressWarnings({ "deprecation", "unused" })
public class WebviewManager {

	// The Cordova host; context is its Activity, cached once here and later used for the
	// FragmentActivity permission check and the package lookup.
	private CordovaInterface activity;
	private Context context;
	public WebviewManager(CordovaInterface activity){
		this.activity = activity;
		this.context = this.activity.getActivity();
	}

	// getLastElement reads the top of this stack; on an empty stack Vector.lastElement throws
	// NoSuchElementException.
	public Stack<PageInfo> pageStack = new Stack<PageInfo>();

	@SuppressLint("SdCardPath")
	public CordovaWebView createWebView()
	{
		// A one-element holder lets the anonymous view, which is built before its client exists,
		// reach that client later in removeCallbackProxy; it is filled once the client is chosen.
		final CordovaWebViewClient[] vcc = new CordovaWebViewClient[1];
		final CordovaWebView webView = new CordovaWebView(activity.getActivity()){
			@Override
			public WebChromeClient getWebChromeClient() {
				// Answers with the base class's getWebChromeClient_2 result instead of the usual
				// getter.
				return super.getWebChromeClient_2();
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Each press reports a scroll change whose old and new positions are equal, so
				// scroll listeners run at touch start even though nothing moved.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
				return super.onTouchEvent(event);
			}

			// Uses reflection to null the field mCallbackProxy declared on the client's runtime
			// class; any failure is swallowed without logging.
			protected void removeCallbackProxy() {
				try {
					CordovaWebViewClient client = vcc[0];
					Field field = client.getClass().getDeclaredField("mCallbackProxy");
					field.setAccessible(true);
					field.set(client, null);
				} catch (Exception e) {
				}
			}

			// Any Throwable from the base destroy is printed, so the cleanup steps after it still
			// run.
			protected void superDestroy() {
				try {
					super.destroy();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void destroy() {
				superDestroy();
				// A background thread waits 10 seconds after teardown and then clears the client's
				// callback proxy; an interrupted sleep is printed and skips the clearing.
				new Thread(){
					@Override
					public void run() {
						super.run();

						try {
							Thread.sleep(10000);
							removeCallbackProxy();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				// Removes the static BrowserFrame.sConfigCallback from the static sConfigCallbacks
				// list of ViewRootImpl; a missing class or field is printed and skipped.
				try {
					Field field = Reflector.Cache.getField(Class.forName("android.webkit.BrowserFrame"), "sConfigCallback");
					Object configCallback = field.get(null);
					field = Reflector.Cache.getField(Class.forName("android.view.ViewRootImpl"), "sConfigCallbacks");
					List<Object> objSets = (List<Object>) field.get(null);
					objSets.remove(configCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The same removal is tried against ViewRoot; both attempts always run, so the
				// class present on the device is handled and the other one only logs.
				try {
					Field field = Reflector.Cache.getField(Class.forName("android.webkit.BrowserFrame"), "sConfigCallback");
					Object configCallback = field.get(null);
					field = Reflector.Cache.getField(Class.forName("android.view.ViewRoot"), "sConfigCallbacks");
					List<Object> objSets = (List<Object>) field.get(null);
					objSets.remove(configCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		CordovaWebViewClient viewClient = null;
		// Below API 11 the plain client is used, otherwise the IceCream subclass; both cancel on
		// every SSL error, so requests with certificate problems never proceed.
		if (android.os.Build.VERSION.SDK_INT < 11) {//android 3以下
			viewClient = new CordovaWebViewClient(activity, webView){
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					handler.cancel();
				}
			};
		} else {//android 3.0以上
			viewClient = new IceCreamCordovaWebViewClient(activity, webView){
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					handler.cancel();
				}
			};
		}
		vcc[0] = viewClient;

		CordovaChromeClient chromeClient = new CordovaChromeClient(activity, webView){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The title is wrapped with this web view so the activity can tell which view it
				// came from, and is sent after the base handling.
				CordovaWebviewMessageData data = new CordovaWebviewMessageData();
				data.setCordovaWebView(webView);
				data.setData(title);
				super.onReceivedTitle(view, title);
				activity.onMessage("onReceivedTitle", data);
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				CordovaWebviewMessageData data = new CordovaWebviewMessageData();
				data.setCordovaWebView(webView);
				data.setData(newProgress);
				activity.onMessage("onProgressChanged", data);
			}
			@Override
			public boolean onShowFileChooser(
					final WebView webView,
					final ValueCallback<Uri[]> filePathCallback,
					final WebChromeClient.FileChooserParams fileChooserParams)
			{
				// This is the generic fallback chooser: the single Uri result is adapted to the
				// Uri[] that WebView expects, with null (cancelled) becoming an empty array.
				final Method.Action selectFileAction = new Method.Action(){
					@Override
					public void invoke() {
						ValueCallback<Uri> valueCallback =  new ValueCallback<Uri>() {
									@Override
									public void onReceiveValue(Uri value) {
										Uri[] result = null;
										if (value == null) {
											result = new Uri[]{};
										} else {
											result = new Uri[]{value};
										}
										filePathCallback.onReceiveValue(result);
									}
								};
						openFileChooser(valueCallback);
					}
				};
				if (fileChooserParams == null
						|| fileChooserParams.getAcceptTypes() == null
						|| fileChooserParams.getAcceptTypes().length != 1
						|| !"image/*".equals(fileChooserParams.getAcceptTypes()[0])) {
					selectFileAction.invoke();
					return true;
				}
				final Method.Action action = new Method.Action() {
					@Override
					public void invoke() {
						ValueCallback<Uri> valueCallback =  new ValueCallback<Uri>() {
									@Override
									public void onReceiveValue(Uri value) {
										Uri[] result = null;
										if (value == null) {
											result = new Uri[]{};
										} else {
											result = new Uri[]{value};
										}
										filePathCallback.onReceiveValue(result);
									}
								};
						onLinkShowImageFileChooser(webView, valueCallback, fileChooserParams);
					}
				};
				// A FragmentActivity first asks for camera and storage permissions: if they are
				// granted the image chooser opens, while denial or a redirect to settings falls
				// back to the generic chooser. Any other context opens the image chooser without
				// asking.
				if (context instanceof FragmentActivity)
				{
					new PermissionDetector(context)
							.setSuccessCallback(new Method.Action() {
								@Override
								public void invoke() {
									action.invoke();
								}
							}).setFailCallback(new Method.Action() {
						@Override
						public void invoke() {
							selectFileAction.invoke();
						}
					}).setOpenPermissionSettingCallback(new Method.Action() {
						@Override
						public void invoke() {
							selectFileAction.invoke();
						}
					}).requestEach(Manifest.permission.CAMERA,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				else{
					action.invoke();
				}
				// Returning true tells WebView that filePathCallback will be answered by one of
				// the actions.
				return true;
			}
		};
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);  // 提高渲染的优先级

		// setAcceptThirdPartyCookies exists only from API 21, hence the guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		WebSettings ws = webView.getSettings();
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);
		// 1024 * 1024 * 8 = 8,388,608 bytes of app cache; LOAD_NO_CACHE still makes every page
		// load skip the HTTP cache.
		ws.setAppCacheMaxSize(1024 * 1024 * 8);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		String ua = ws.getUserAgentString();
		// Pattern.matches must cover the whole string and is case-sensitive, so a user agent
		// holding only "Android 9" does not match and gets ";android 0.0" appended.
		if(! Pattern.matches(".*?android \\d+\\.\\d+.*?", ua))
		{
			ua += ";android 0.0";
			ws.setUserAgentString(ua);
		}
		LogPrint.debug(ua);

		// The database path is built as /data/data/<package>/app_database/; if the lookup fails it
		// is only printed and the default path stays.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ws.setDatabasePath("/data/data/" + packageInfo.packageName + "/app_database/");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		webView.setWebViewClient(new DebugCordovaWebViewClient(activity, webView, viewClient));
		webView.setWebChromeClient(new DebugCordovaWebChromeClient(activity, webView, chromeClient));

		webView.setWebViewClient(viewClient);
		webView.setWebChromeClient(chromeClient);
		viewClient.setWebView(webView);
		chromeClient.setWebView(webView);
		// Fills the parent in both directions with layout weight 1.
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));

		onWebviewCreated(webView);

		return webView;
	}

	// Hook called with the fully configured view just before createWebView returns; the default
	// does nothing.
	public void onWebviewCreated(CordovaWebView webView)
	{
	}

	public PageInfo getLastElement() {
		return pageStack.lastElement();
	}
}
