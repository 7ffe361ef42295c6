/*
 * Connects a host activity, reached through a CordovaInterface, to a BTFragment whose web views
 * are kept on a page stack, and forwards host lifecycle, key, intent and activity-result calls to
 * them. Web views report back through onMessage using a string id, and it dispatches to header
 * updates, reloads, clipboard and browser actions, a debug URL dialog and page switching. The main
 * shared state is currWebViewWrapper: most branches act on it, and the slide animations in
 * switchWebview and onKeyUp replace it only when their in-animation ends. Plugin pause, resume and
 * destroy calls pass to the web view only when a flag, read once from the app's config XML, allows
 * it.
 */
package bingo.touch.newcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class ImplCordova implements CordovaInterface {
	private String TAG = "ImplCordova";

	/**
	 * Values for activityState: it starts at 0, the first onResume moves it to running, and
	 * finishActivity sets exiting, which onPause checks.
	 */
	private static int ACTIVITY_STARTING = 0;
	private static int ACTIVITY_RUNNING = 1;
	private static int ACTIVITY_EXITING = 2;
	
	/**
	 * Static, so shared by every instance: null until isPluginLifecycleEnable first reads the
	 * config, then fixed for the rest of the process.
	 */
	private static Boolean isPluginLifecycleEnable = null;
	
    /**
     * Handed to plugins through getThreadPool; a cached pool creates threads on demand and reuses
     * idle ones.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * The host; getActivity and every dialog, toast and UI-thread post go through its activity.
     */
    private CordovaInterface cordova;
    public BTFragment fragment;
    /**
     * Starts as the fragment's first wrapper and is reassigned when a switch or back animation
     * finishes; most message branches dereference it without a null check.
     */
    public WebViewWrapper currWebViewWrapper;
    
    private int activityState = 0;  // 0=starting, 1=running (after 1st resume), 2=shutting down
    /**
     * Receives the next onActivityResult; set by startActivityForResult or
     * setActivityResultCallback and never cleared in this class.
     */
    protected CordovaPlugin activityResultCallback = null; 
    /**
     * Holds keepRunning as it was when an activity was launched for a result, so onResume can put
     * it back.
     */
    protected boolean activityResultKeepRunning;
    protected boolean keepRunning = true;
    /**
     * Set only from the saved-instance bundle in onCreate, and looked up by name in the plugin
     * manager when a result arrives with no callback set.
     */
    private String initCallbackClass; // The plugin fired when returning from external Activity
    /**
     * Set by the "isRefresh" message; the next onPageFinished consumes it and returns early.
     */
    public boolean isRefresh = false;
    public boolean isFirstWebView = true;// 默认第一个webview是必须显示出来的
    /**
     * When true, onPageFinished shows the current wrapper in place instead of animating a switch.
     */
    public boolean isInputUrl = false;
    /**
     * Free-form key/value store; a key stored with a null value still returns null, not the
     * default, because lookup tests containsKey.
     */
    public Map<String, Object> runtimeVariable = new HashMap<String, Object>();
    
    /**
     * The dialog last built by showDebugDialog; its button listeners dismiss it through this
     * field.
     */
    AlertDialog debugDialog = null;
    
    /**
     * Script text cached after the first successful read of the raw resource.
     */
    private String fixviewportJs;
    
    
    
    /**
     * The wrapper is read only after initApp has run, so it takes whatever webViewWrapper the
     * fragment holds at that point; the fragment also gets this object so it can call back.
     */
    public ImplCordova(CordovaInterface activity, BTFragmentListener listener) {
    	this.cordova = activity;

        fragment = new BTFragment();
        fragment.initApp(cordova, listener, this);

    	currWebViewWrapper = fragment.webViewWrapper;
	}
    
    public ImplCordova getImplCordova() {
    	return this;
    }
    
    public BTFragment getBtFragment() {
    	return fragment;
    }
    
	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState) {
		// The bundle is null on a fresh launch, so only a recreated activity restores the callback
		// plugin name.
		if (savedInstanceState != null) {
			initCallbackClass = savedInstanceState.getString("callbackClass");
		}
	}

	/**
	 * The keepRunning value is saved before it is overwritten, and with a non-null plugin
	 * keepRunning stays false until onResume restores the saved value.
	 */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;
		
		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}
		
		// Start activity
		this.getActivity().startActivityForResult(intent, requestCode);
	}

	/**
	 * Runs a JavaScript function named by the clickAction extra in the current web view; for
	 * example clickAction "app.onPush" with params {"a":1} loads javascript:app.onPush({"a":1}).
	 */
	public void onNewIntent(Intent intent) {
		String clickAction = intent.getStringExtra("clickAction");
		String clickActionParams = intent.getStringExtra("clickActionParams");
		if(clickAction != null && !clickAction.equals("")) {
			// Accepts only a dotted path of identifiers: "a.b_c$" passes, while "alert(1)" or
			// "a..b" are dropped, so nothing but a function reference comes before the
			// parenthesis.
			if(!clickAction.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
				LOG.d(TAG, "Ignoring clickAction that is not a function name");
				return;
			}
			String argument;
			try {
				// Params that are not valid JSON abort the call without touching the web view.
				argument = toJsArgument(clickActionParams);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			this.currWebViewWrapper.getWebView().loadUrl("javascript:"+clickAction+"("+argument+")");
		}
	}

	/**
	 * Turns the extra into one JavaScript argument: null params become the literal null, strings
	 * are re-quoted, and other parsed values (objects, arrays, numbers, booleans) are printed
	 * through toString.
	 */
	private static String toJsArgument(String params) throws JSONException {
		if (params == null) {
			return "null";
		}
		// nextValue reads a single value, and a bare word such as abc comes back as a String, so
		// it is quoted rather than inserted as code.
		Object value = new JSONTokener(params).nextValue();
		String js = (value instanceof String) ? JSONObject.quote((String) value) : String.valueOf(value);
		return js.replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 * 
	 * @param requestCode		The request code originally supplied to startActivityForResult(), 
	 * 							allowing you to identify who this result came from.
	 * @param resultCode		The integer result code returned by the child activity through its setResult().
	 * @param intent			An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 5173 first goes to the web chrome client's pending file callback; every
		// request code, including 5173 when such a callback exists, then goes on to the plugin
		// dispatch below.
		LOG.d(TAG, "Request code = " + requestCode);

		// Read before branching because the file branch needs it and returns when it is null.
		final ValueCallback<Uri> mUploadMessage = this.currWebViewWrapper.getWebView().getWebChromeClient_2().getValueCallback();

		// File chooser result
		if(requestCode == 5173)  
        {  
            if (null == mUploadMessage)  
            {  
                return;  
            }  
            // Stays null when the picker was cancelled or returned no intent, which still
            // completes the pending callback.
            Uri result = null;
            if (intent !=null && resultCode==Activity.RESULT_OK)
            {  
                result = intent.getData();
			}  
            
            LOG.d(TAG, "result = " + result);
            mUploadMessage.onReceiveValue(result);
        } 
		
		// Prefers the stored plugin; if none, it resolves the plugin named by initCallbackClass
		// and caches it, so later results go to it too; with neither, the result is dropped.
		CordovaPlugin callback = this.activityResultCallback;
		if (callback == null) {
			if (initCallbackClass != null) {
				this.activityResultCallback = currWebViewWrapper.getWebView().pluginManager.getPlugin(initCallbackClass);
				callback = this.activityResultCallback;
				LOG.d(TAG, "We have a callback to send this result to");
				callback.onActivityResult(requestCode, resultCode, intent);
			}
		}
		else {
			LOG.d(TAG, "We have a callback to send this result to");
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Set the plugin that receives the next activity result.
	 *
	 * @param plugin
	 */
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	/**
	 * Get the Android activity.
	 *
	 * @return
	 */
	public Activity getActivity() {
		return this.cordova.getActivity();
	}
    
    /**
     * Does nothing when there is no current wrapper.
     */
    public void postMessage(String id, Object data) {
    	if(currWebViewWrapper != null)
    		currWebViewWrapper.getWebView().postMessage(id, data);

    }
    
    /**
     * Reads the raw resource once and caches it; if reading fails, null is returned and the read
     * is tried again on the next call.
     */
    protected String getFixviewportJs()
    {
    	if(fixviewportJs == null)
    	{
    		try
			{
				InputStream is = cordova.getActivity().getResources().openRawResource(R.raw.fixviewport);
				fixviewportJs = InputStreamUtil.readToEnd(is);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
    	}
    	return fixviewportJs;
    }

    /**
     * Dispatches on id, and the data type depends on id (Boolean, JSONObject, String, InvokeJsData
     * or CordovaWebviewMessageData). Unknown ids are ignored, and every path returns null.
     */
    public Object onMessage(String id, Object data) {
    	if(id.equals("onPageFinished")) {
    		// Notifies the listener 200 ms later through the root view's message queue, which does
    		// not block the rest of this branch.
    		fragment.root.postDelayed(new Runnable() {

				@Override
				public void run() {
					fragment.btFragmentListener.onAppStarted(currWebViewWrapper.getWebView()); //加载页面
					
				}
			}, 200);

            // The viewport script is injected at once and again 500 ms later below.
            String fixviewportJs = getFixviewportJs();
    		currWebViewWrapper.getWebView().loadUrl(String.format("javascript:%s", fixviewportJs));
    		// A refresh returns before the visibility change and before the second injection;
    		// clearing the flag means only one page finish is skipped.
    		if(isRefresh) {
    			// ignore it
    			isRefresh = false;
    			return null;
    		}
    		else {

    			// The first web view, or a page loaded from a typed URL, is shown where it is; any
    			// other finished page slides in through switchWebview.
    			if(isFirstWebView || isInputUrl)
    			{
    				currWebViewWrapper.setVisibility(View.VISIBLE);
    			}
    			else {
					switchWebview(data.toString());
    			}
    		}

            // Inject the viewport fix script a second time
            fragment.root.postDelayed(new Runnable() {

                @Override
                public void run() {
                    String fixviewportJs = getFixviewportJs();
                    currWebViewWrapper.getWebView().loadUrl(String.format("javascript:%s", fixviewportJs));

                }
            }, 500);
        }
    	else if("isRefresh".equals(id)) {
    		this.isRefresh = (Boolean)data;
    	}
    	else if("isInputUrl".equals(id)) {
    		this.isInputUrl = (Boolean)data;
    		LOG.d(TAG, "isInputUrl:" + data.toString());
    	}
    	else if("onReceivedError".equals(id)) {
    		// Expects a JSONObject with errorCode, description and url; a missing key is logged
    		// and no error handling runs.
    		JSONObject d = (JSONObject)data;
    		try {
				onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
        else if("backFromHead".equals(id)) {
            // Without a wrapper the activity finishes; otherwise a synthetic BACK press is sent,
            // on a worker thread because Instrumentation's synchronous key injection cannot run on
            // the main thread.
            if (currWebViewWrapper == null) {
                finishActivity();
            } else {
                new Thread() {

                    @Override
                    public void run() {
                        super.run();

                        Instrumentation mInst = new Instrumentation();
                        mInst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    }

                }.start();

            }
        }
        else if("exit".equals(id)) {
        	finishActivity();
        }
        else if("refresh".equals(id)) {
        	// Posts isRefresh=true through the fragment's first web view, then reloads the current
        	// one.
        	fragment.webViewWrapper.getWebView().postMessage("isRefresh", true);
        	currWebViewWrapper.getWebView().reload();
        }
        else if("invokeJS".equals(id)) {
        	InvokeJsData invokeJsData = (InvokeJsData)data;
        	// Params are joined as given, not quoted: method "f" with params ["1", "'a'"] becomes
        	// javascript:f(1,'a').
        	String paramsString = ArrayUtil.join(invokeJsData.getParams(), ",");
        	currWebViewWrapper.getWebView().loadUrl(String.format("javascript:%s(%s)", invokeJsData.getMethodName(), paramsString));
        }
        else if("pasteUrl".equals(id)) {
        	String uri = currWebViewWrapper.getWebView().getUrl();
        	// Only http and https pages can be copied; a local page gets a toast instead.
        	if(!uri.startsWith("http://") && !uri.startsWith("https://")) {
        		Toast.makeText(
        				getActivity(),
        				UITools.getLocaleTextResource(R.string.built_in_app_not_copy_clipboard),
        				Toast.LENGTH_SHORT).show();
        	}
        	else {
        		ClipData clipData = ClipData.newPlainText("text", uri);
        		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        		clipboard.setPrimaryClip(clipData);

        		Toast.makeText(
        				getActivity(),
        				UITools.getLocaleTextResource(R.string.has_copied_to_clipboard),
        				Toast.LENGTH_SHORT).show();
        	}
        }
        else if("openBrowser".equals(id)) {

        	String uri = currWebViewWrapper.getWebView().getUrl();
        	// Same scheme rule as pasteUrl: only web URLs are handed to an ACTION_VIEW intent.
        	if(!uri.startsWith("http://") && !uri.startsWith("https://")) {
        		Toast.makeText(
        				getActivity(),
        				UITools.getLocaleTextResource(R.string.built_in_app_not_other_browser_open),
        				Toast.LENGTH_SHORT).show();
        	}
        	else {
        		Intent intent = new Intent("android.intent.action.VIEW");
                Uri content_url = Uri.parse(uri);
                intent.setData(content_url);
                getActivity().startActivity(intent);
        	}
        }
        else if("showDebugDialog".equals(id)) {
        	showDebugDialog();
        }
        else if("onReceivedTitle".equals(id)) {
        	// The message names the web view that sent it, so the title goes to that page's header
        	// even when it is not the current one; a sender with no wrapper is ignored.
        	CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		String title = (String)messageData.getData();
        		if(!TextUtils.isEmpty(title))
        			targetWebViewWrapper.getHeaderView().setTitle(title);
        	}
        }
        else if("onProgressChanged".equals(id)) {
        	CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		int progress = (Integer)messageData.getData();
        		targetWebViewWrapper.getProgressBar().setProgress(progress);
        		// Reaching 100 hides the bar; lower values only set progress and do not show it
        		// again here.
        		if(progress == 100) {
        			targetWebViewWrapper.getProgressBar().setVisibility(View.GONE);
        		}
        	}
        }
        else if("setHeaderColor".equals(id)) {
        	CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		targetWebViewWrapper.getHeaderView().setHeaderColor((Integer)messageData.getData());
        	}
        }
        else if("fireDocumentEvent".equals(id)) {
        	String type = (String)data;
        	fireDocumentEvent(type);
        }
        else if("headerConfig".equals(id)) {
        	final CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	final WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		// Header changes are posted to the activity's UI thread, because views may only be
        		// changed there; the same pattern repeats for the header branches below.
        		cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject params = (JSONObject)messageData.getData();
						targetWebViewWrapper.getHeaderView().initWithJsonParams(params);
					}
				});
        	}
        		
        }
        else if("showHeader".equals(id)) {
        	final CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	final WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						boolean isShow = (Boolean) messageData.getData();
						
						targetWebViewWrapper.getHeaderView().setVisibility(isShow ? View.VISIBLE : View.GONE);
					}
				});
        	}
        }
        else if("setHeaderTitle".equals(id)) {
        	final CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	final WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONArray args = (JSONArray)messageData.getData();
						final String title = JsonUtil.getString(args, 0);
						// One element sets a plain title; otherwise element 1 is the title action
						// and element 2 the drop-down items.
						if(args.length() == 1) {
							targetWebViewWrapper.getHeaderView().setTitle(title);
						}
						else {
							final String titleAction = JsonUtil.getString(args, 1);
							final JSONArray titleDropItem = JsonUtil.getJSONArray(args, 2);
							
							targetWebViewWrapper.getHeaderView().initHeaderTitle(title, titleAction, titleDropItem);
						}
					}
				});
        	}
        }
        else if("setLeftButton".equals(id)) {
        	final CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	final WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONArray params = (JSONArray)messageData.getData();
						targetWebViewWrapper.getHeaderView().setLeftButton(params);
					}
				});
        		
        	}
        }
        else if("setRightButton".equals(id)) {
        	final CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
        	final WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
        	if(targetWebViewWrapper != null) {
        		cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONArray params = (JSONArray)messageData.getData();
						targetWebViewWrapper.getHeaderView().setRightButton(params);
					}
				});
        		
        	}
        }
        
    	
    	return null;
    }
    
    /**
     * Fire a Cordova document event in the current webview.
     * 
     * @param type
     */
    public void fireDocumentEvent(String type) {
    	// The type is placed inside single quotes as given; for example "resume" sends
    	// cordova.fireDocumentEvent('resume').
    	currWebViewWrapper.getWebView().sendJavascript("javascript:cordova.fireDocumentEvent('" + type + "')");
    }
    
    /**
     * Walks up from the web view to the nearest WebViewWrapper; callers treat a null result as
     * "not found" and skip their update.
     */
    protected WebViewWrapper findWebviewWrapper(CordovaWebView cordovaWebView) {
    	return ViewUtil.findParent(cordovaWebView, WebViewWrapper.class);
    }
    
    public void showDebugDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(UITools.getLocaleTextResource(R.string.please_input_debug_url));
        
        final EditText urlEditText = new EditText(getActivity());
        urlEditText.setText("http://");
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CORDOVA_DEBUG_INFO", 0);
        String lastDebugUrl = sharedPreferences.getString("url", null);
        if(!TextUtils.isEmpty(lastDebugUrl)) {
        	urlEditText.setText(lastDebugUrl);
        }
        builder.setView(urlEditText);
        builder.setPositiveButton(UITools.getLocaleTextResource(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = urlEditText.getText().toString();
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.please_input_valid_url), Toast.LENGTH_SHORT).show();
				}
				else {
					try {
						JSONArray args = new JSONArray();
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("url", url);
						args.put(jsonObject);
						currWebViewWrapper.getWebView().pluginManager.getPlugin("Page").execute("loadUrl", args, null);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					// Saved even if the plugin call threw, so the next dialog offers it again.
					sharedPreferences.edit().putString("url", url).commit();
				}
				// debugDialog is assigned before show, so it is non-null whenever a button can be
				// clicked.
				debugDialog.dismiss();
			}
		});
        builder.setNegativeButton(UITools.getLocaleTextResource(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				debugDialog.dismiss();
			}
		});
        
        debugDialog = builder.create();
        debugDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
        debugDialog.show();
        // Focus is requested after show, and onShow opens the soft keyboard for the same field.
        urlEditText.requestFocusFromTouch();
    }
	
	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

    /**
     * Handles BACK against the page stack. With one page it destroys that web view, finishes the
     * activity and returns false; with more it slides back to the previous page and returns true;
     * an empty stack or any other key returns false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Stack<PageInfo> stack = fragment.webviewManager.pageStack;
    		if(stack.size() == 1) {
    			final PageInfo currentPageInfo = stack.pop();
    			CordovaWebView currentWebView = currentPageInfo.getWebViewWrapper().getWebView();
    			currentWebView.destroy();
    			getActivity().finish();
    		}
    		else if(stack.size() > 1) {
    			final PageInfo currentPageInfo = stack.pop();
    			final View currentPageView = currentPageInfo.getWebViewWrapper();
    			final CordovaWebView currentWebView = currentPageInfo.getWebViewWrapper().getWebView();
    			// The previous page is only peeked, so it stays on the stack as the new top.
    			final PageInfo prevPageInfo = stack.lastElement();
    			final WebViewWrapper prevWebViewWrapper = prevPageInfo.getWebViewWrapper();
    			final CordovaWebView prevWebView = prevWebViewWrapper.getWebView();
    			getActivity().runOnUiThread(new Runnable() {

    				@Override
						public void run() {
							// The back animation is chosen from the slide type stored with the
							// page being left, passed through getOptSlideType.
							String slideType = currentPageInfo.getSlideType();
							slideType = AnimationManager.getOptSlideType(slideType);
							
							PairAnimation pairAnimation = AnimationManager.getPairAnimation(getActivity(), AnimationType.valueOf(slideType), true);
							Animation inAnimation = pairAnimation.getInAnimation();
							Animation outAnimation = pairAnimation.getOutAnimation();
							inAnimation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
									
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// currWebViewWrapper still points at the popped page until
									// this runs, which is why the out-animation below is started
									// on it.
									currWebViewWrapper.setVisibility(View.GONE);
									prevWebViewWrapper.setVisibility(View.VISIBLE);
									prevWebView.setFocusable(true);
									prevWebView.requestFocus();
		
									currWebViewWrapper = prevWebViewWrapper;
									currWebViewWrapper.getWebView().requestFocus();
								}
							});
							prevWebViewWrapper.startAnimation(inAnimation);
							
							outAnimation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
									
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Removal and destroy wait for the out-animation to end, so
									// the page stays visible while it slides away.
									fragment.root.removeView(currentPageView);
									currentWebView.destroy();
								}
							});
							currWebViewWrapper.startAnimation(outAnimation);
						}
    				});

    			return true;
    		}
			return false;

    	}
    	return false;
    }
    
    /**
     * Slides the page at the top of webviewManager in over the current one, defaulting to a "left"
     * slide when the page has no slide type; the type string must name an AnimationType, or
     * valueOf throws.
     */
    protected void switchWebview(String url)
	{
    	final PageInfo inPageInfo = fragment.webviewManager.getLastElement();
    	final WebViewWrapper inWebViewWrapper = inPageInfo.getWebViewWrapper();
    	final CordovaWebView inWebView = inWebViewWrapper.getWebView();
    	getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	String slideType = inPageInfo.getSlideType();
		    	if(StringUtil.isNullOrWhiteSpace(slideType))
		    	{
		    		slideType = "left";
		    	}
		    	PairAnimation pairAnimation = AnimationManager.getPairAnimation(getActivity(), AnimationType.valueOf(slideType), true);
		    	Animation inAnimation = pairAnimation.getInAnimation();
		    	Animation outAnimation = pairAnimation.getOutAnimation();
		    	inAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						LOG.d(TAG, "开始In动画:" + System.currentTimeMillis());
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						LOG.d(TAG, "结束In动画:" + System.currentTimeMillis());
						// The incoming page becomes current only when its animation ends, after
						// the old wrapper is hidden.
						currWebViewWrapper.setVisibility(View.GONE);
						inWebView.setVisibility(View.VISIBLE);
						inWebView.setFocusable(true);
						inWebView.requestFocus();
						
						currWebViewWrapper = inPageInfo.getWebViewWrapper();
					}
				});
		    	// Made visible before animating, and clearAnimation drops any animation still
		    	// running on it.
		    	inWebViewWrapper.setVisibility(View.VISIBLE);
				inWebViewWrapper.clearAnimation();
		    	inWebViewWrapper.startAnimation(inAnimation);
				outAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						LOG.d(TAG, "开始Out动画:" + System.currentTimeMillis());
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						LOG.d(TAG, "结束Out动画:" + System.currentTimeMillis());
					}
				});
				// The outgoing wrapper is set visible and restarted cleanly so its out-animation
				// is seen.
				currWebViewWrapper.setVisibility(View.VISIBLE);
				currWebViewWrapper.clearAnimation();
				currWebViewWrapper.startAnimation(outAnimation);
			}
		});
	}
    
	/**
	 * Report an error to the host application.
	 * If an error page is configured, it is loaded instead.
	 *
	 * @param errorCode		The error code.
	 * @param description	A String describing the error.
	 * @param failingUrl	The url that failed to load.
	 */
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {

    	final String errorUrl = fragment.propertyHelper.getStringProperty("errorUrl", null);

		// If errorUrl specified, then load it
		if ((errorUrl != null) && (errorUrl.startsWith("file://") || Config.isUrlWhiteListed(errorUrl)) && (!failingUrl.equals(errorUrl)) ) {

			// Load URL on UI thread
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					currWebViewWrapper.getWebView().showWebPage(errorUrl, false, true, null);
				}
			});
		}
	}
	
	/**
	 * Display an error dialog.
	 *
	 * @param title
	 * @param message
	 * @param button
	 * @param exit
	 */
	public void displayError(final String title, final String message, final String button, final boolean exit) {
		
		// Built on the UI thread as a non-cancelable dialog whose single button only dismisses it;
		// any exception while showing is printed.
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
					dlg.setMessage(message);
					dlg.setTitle(title);
					dlg.setCancelable(false);
					dlg.setPositiveButton(button,
							new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlg.create();
					dlg.show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public void finishActivity()
	{
		// Setting the exiting state first lets onPause skip its remaining steps while the activity
		// closes.
		activityState = ACTIVITY_EXITING;
		getActivity().finish();
	}
	
	public Object getRuntimeVariable(String key, Object defaultValue) {
		if(runtimeVariable.containsKey(key)) {
			return runtimeVariable.get(key);
		}
		return defaultValue;
	}
	
	public void setRuntimeVariable(String key, Object value) {
		runtimeVariable.put(key, value);
	}
	
    /**
     * Called when the system is about to start resuming a previous activity.
     */
    public void onPause() {
        LOG.d(TAG, "Paused the application!");

        // Plugins are paused before the exiting check, so they get the pause even during shutdown.
        if(currWebViewWrapper != null && isPluginLifecycleEnable())
        	currWebViewWrapper.getWebView().handlePause(this.keepRunning);
    	
        // Don't process pause if shutting down, since onDestroy() will be called
        if (this.activityState == ACTIVITY_EXITING) {
        	return;
        }

        if (currWebViewWrapper == null) {
        	return;
        }
        
    }
    
    /**
     * Called when the activity will start interacting with the user.
     */
    public void onResume() {

        LOG.d(TAG, "Resuming the App");
    	
        // Plugins are resumed before any state check; the first resume after start only marks the
        // activity running.
        if(currWebViewWrapper != null && isPluginLifecycleEnable())
        	currWebViewWrapper.getWebView().handleResume(this.keepRunning, this.activityResultKeepRunning);

        if (this.activityState == ACTIVITY_STARTING) {
        	this.activityState = ACTIVITY_RUNNING;
        	return;
        }

        if (this.currWebViewWrapper == null) {
        	return;
        }

        // Restores the keepRunning value saved when an activity was launched for a result; when
        // the saved value is false, keepRunning keeps whatever value it has.
        if (this.activityResultKeepRunning) {
        	this.keepRunning = this.activityResultKeepRunning;
        	this.activityResultKeepRunning = false;
        }
    }
	public void onDestroy() {

    	// With a wrapper, plugins get handleDestroy only when the lifecycle flag is on; with none,
    	// the activity is finished.
    	if (currWebViewWrapper != null) {
    		
    		if(isPluginLifecycleEnable())
    			currWebViewWrapper.getWebView().handleDestroy();
        }
        else {
            finishActivity();
        }
	
	}
	
	public void setBtFragmentListener(BTFragmentListener listener) {
		fragment.btFragmentListener = listener;
	}

	protected void onWebviewCreated(CordovaWebView webView) {
		
	}

	/**
	 * Finds the app's res/xml/config resource and walks it to the first <plugins> start tag,
	 * reading its isLifecycleEnable attribute with a default of false. The flag is set to false
	 * before reading, so a missing resource or parse failure leaves false cached for good.
	 */
	protected static boolean isPluginLifecycleEnable() {
		if(isPluginLifecycleEnable == null)
		{
			try
			{
				isPluginLifecycleEnable = false;
				int resId = BaseApplication.Instance.getResources().getIdentifier("config", "xml", BaseApplication.Instance.getPackageName());
				XmlResourceParser xml = BaseApplication.Instance.getResources().getXml(resId);
				try {
				// Starting at -1 matches neither test, so the first pass only advances the parser
				// to its first event.
				int eventType = -1;
				while (eventType != XmlResourceParser.END_DOCUMENT) {
	                if (eventType == XmlResourceParser.START_TAG) {
	                	String strNode = xml.getName();
	                	if (strNode.equals("plugins")) {
	                		isPluginLifecycleEnable = xml.getAttributeBooleanValue(null, "isLifecycleEnable", false);
	                		break;
	                	}
	                }
	                try {
						eventType = xml.next();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				} finally {
					// The parser is closed whether the loop breaks, ends or throws.
					xml.close();
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		return isPluginLifecycleEnable;
	}
}
