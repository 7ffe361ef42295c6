/*
 * Cordova plugin that drives page navigation over webviewManager.pageStack, a stack of PageInfo
 * entries, each wrapping one CordovaWebView. loadUrl creates a web view, wraps it, pushes it and
 * adds it hidden to fragment.root. back pops the top page, slides the previous page in and the
 * popped one out, then destroys the popped view and may run a script in the revealed page.
 * getPageParams and getCurrentUri report on the current page, and refresh reloads it. View work is
 * posted to the UI thread, and loadUrl and back share one static one-second debounce.
 */
package bingo.touch.newcore;

import android.view.View;
import android.view.animation.Animation;

import java.util.UUID;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlugin extends ExCordovaPlugin {
	private String TAG = "PagePlugin";
	/**
	 * Static and separate from MainActivity's timestamp. A back call within a second of a loadUrl
	 * call, or the other way round, is dropped.
	 */
	private static long lastClickTime = 0; 
	private int backFlag = 0;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	@Override
	public boolean execute(String action, String rawArgs,
            CallbackContext callbackContext) throws JSONException {
		// Raw-string calls go straight to the superclass.
		return super.execute(action, rawArgs, callbackContext);
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
		// Each known action returns true without a callback error even when its work fails.
		// Unknown actions fall through to the superclass.
		if(action.equals("loadUrl")){
			loadPage(args);
			return true;
		}else if(action.equals("getPageParams")){
			getPageParams(callbackContext);
			return true;
		}else if(action.equals("back")){
			loadBack(args, callbackContext);
			return true;
		}else if(action.equals("refresh")){
			refreshPage();
			return true;
		}
		else if(action.equals("getCurrentUri")){
			getUri(callbackContext);
			return true;
		}else {
            return super.execute(action, args, callbackContext);
		}
	}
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
	 * 加载页面
	 * @param args
	 */
	private void loadPage(JSONArray args) {
		// Dropped calls return silently, and execute still reports true.
		if(isFastDoubleClick()){
			return;
		}
		
		try {
			// args[0] must be an object with "url". "params" and "slideType" are optional.
			JSONObject info = args.getJSONObject(0);
			String url = info.getString("url");
			final JSONObject data = info.optJSONObject("params");
			final String randomId = UUID.randomUUID().toString();
			// A fresh UUID is appended so that each load gets a unique URL. "a.html?x=1" becomes
			// "a.html?x=1&randomId=<uuid>", and "a.html" becomes "a.html?randomId=<uuid>".
			if(url.indexOf("?") > 0){
				url += "&randomId=" + randomId;
			}
			else{
				url += "?randomId=" + randomId;
			}
			final String realUrl = url;
			
			// 判断页面的切换动画
			String slideType = info.optString("slideType");
			// optString yields "" when the key is absent, and valueOf throws for that or any name
			// not in AnimationType, so both cases fall back to "left".
			try {
				AnimationType.valueOf(slideType);
			} catch (Exception e) {
				slideType = "left";
			}
			final String realSlideType = slideType;
			
			//调用UI线程执行加载URL
			exCordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					CordovaWebView webView = webviewManager.createWebView();
					webView.loadUrl(realUrl);
					
					// Read before the push, so it equals the index the new page takes in the
					// stack.
					int webviewCount = webviewManager.pageStack.size();
					
					WebViewWrapper webViewWrapper = new WebViewWrapper(cordova.getActivity());
					webViewWrapper.initWithCordova(webView, cordova);//初始化组件
					webViewWrapper.getHeaderView().initWithJsonParams(data);//初始化导航条信息
					
					PageInfo pageInfo = new PageInfo(webViewWrapper, realUrl, data, randomId, realSlideType, webviewCount);
					webviewManager.pageStack.add(pageInfo);
					// Added invisible; this method never makes it visible.
					pageInfo.getWebViewWrapper().setVisibility(View.INVISIBLE);
					fragment.root.addView(pageInfo.getWebViewWrapper());
					exCordova.getImplCordova().isFirstWebView = false;
				}
			});
		} catch (JSONException e) {
			// A missing "url" or a non-object args[0] ends here, with nothing pushed and no
			// callback sent.
			e.printStackTrace();
		}

		
	}
	
	/**
	 * 后退 页面
	 * @param args
	 * @param cc
	 */
	private void loadBack(JSONArray args, CallbackContext cc){
		
		if(isFastDoubleClick()){
			return;
		}
		
		if (exCordova.getActivity().isFinishing()) {
			return;
		}

		// With one page left it is popped and its view destroyed. With none, nothing is destroyed.
		// In both cases the activity finishes.
		if (webviewManager.pageStack.size() <= 1) {
			if (webviewManager.pageStack.size() == 1) {
				PageInfo currentPageInfo = webviewManager.pageStack.pop();
				CordovaWebView currWebView = currentPageInfo.getWebViewWrapper().getWebView();
				currWebView.destroy();
			}
			exCordova.getActivity().finish();//退出程序
		} 
		else {
			// Local holder so the animation listeners can reach each page's wrapper and web view
			// after the pop.
			class WebViewInfo{
				WebViewWrapper wrapper;
				CordovaWebView webView;
			}
			// Pop first, so lastElement below is the page being returned to.
			final PageInfo currentPageInfo = webviewManager.pageStack.pop();
			WebViewWrapper currentWebViewWrapper = currentPageInfo.getWebViewWrapper();
			final WebViewInfo currrent = new WebViewInfo();
			currrent.wrapper = currentWebViewWrapper;
			currrent.webView = currentWebViewWrapper.getWebView();
			
			final PageInfo prevPageInfo = webviewManager.pageStack.lastElement();
			WebViewWrapper prevWebViewWrapper = prevPageInfo.getWebViewWrapper();
			final WebViewInfo prev = new WebViewInfo();
			prev.wrapper = prevWebViewWrapper;
			prev.webView = prevWebViewWrapper.getWebView();
			
			final JSONArray backArgs = args;
			Runnable o;
			exCordova.getActivity().runOnUiThread(o = new Runnable() {
				
				@Override
				public void run() {

					String slideType = currentPageInfo.getSlideType();
					// The popped page's slide type picks the animation pair, so going back uses
					// the type the page was opened with.
					slideType = AnimationManager.getOptSlideType(slideType);
					PairAnimation pairAnimation = AnimationManager.getPairAnimation(cordova.getActivity(), AnimationType.valueOf(slideType), true);
					
					Animation inAnimation = pairAnimation.getInAnimation();
					Animation outAnimation = pairAnimation.getOutAnimation();
					
					inAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							//当前页面设置为隐藏状态
							exCordova.getImplCordova().currWebViewWrapper.setVisibility(WebViewWrapper.GONE);

							//后退页面设置为显示状态
							prev.wrapper.setVisibility(WebViewWrapper.VISIBLE);
							prev.webView.clearFocus();
							prev.webView.setFocusable(true);
							prev.webView.requestFocus();

							//修改跳转页webviewwrapper为后退页
							exCordova.getImplCordova().currWebViewWrapper = prevPageInfo.getWebViewWrapper();

							//设置后退页   
							try {
								// args[0] is an optional script run in the revealed page. A blank
								// one is skipped. A missing one throws and is only logged, and
								// callbackWakeUp is then not set.
								String script = backArgs.getString(0);
								if(!"".equals(script.trim()))
								{
									LOG.d(TAG, "excute:" + script);
									exCordova.getImplCordova().currWebViewWrapper.getWebView().sendJavascript(script);
									exCordova.getImplCordova().currWebViewWrapper.getWebView().sendJavascript("window.callbackWakeUp=" + Math.random());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							
						}
						
					});
					
					prev.wrapper.clearAnimation();
					prev.wrapper.startAnimation(inAnimation);
					
					outAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {
							
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
							
						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							// The popped wrapper is removed and its web view destroyed only once
							// the out animation ends.
							fragment.root.removeView(currrent.wrapper);
							currrent.webView.destroy();
						}
						
					});
					
					exCordova.getImplCordova().currWebViewWrapper.clearAnimation();
					exCordova.getImplCordova().currWebViewWrapper.startAnimation(outAnimation);
				
				}
			});

		}
	}
	
	/**
	 * 获取页面的参数
	 * @param cc
	 */
	private void getPageParams(CallbackContext cc) {
		
		// Needs a non-empty stack, since lastElement throws otherwise. With no params the callback
		// gets the string "{}".
		PageInfo currentPage = webviewManager.pageStack.lastElement();
		if (currentPage.getParams() != null) {
			cc.success(currentPage.getParams());
		}
		else {
			cc.success("{}");
		}
		
	}
	
	private void refreshPage(){
		// The "isRefresh" message goes to fragment.webViewWrapper's view on the calling thread,
		// before the reload is posted.
		fragment.webViewWrapper.getWebView().postMessage("isRefresh", true);
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				exCordova.getImplCordova().currWebViewWrapper.getWebView().reload();
			}
		});
	}
	
	private void getUri(CallbackContext cc){
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The URL is read on the UI thread, so the callback fires later, from that thread.
				cc.success(exCordova.getImplCordova().currWebViewWrapper.getWebView().getUrl());
			}
		});
		
	}
	

}
