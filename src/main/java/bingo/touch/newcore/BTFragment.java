/*
 * Hosts a Cordova webview inside a support-library fragment and manages its splash screen and
 * progress spinner. initApp must run before the fragment's view is created: it stores the Cordova
 * host, the listener and ImplCordova, builds a WebviewManager, and then initLayout measures the
 * screen and wraps one webview in a keyboard-detecting root layout that onCreateView returns.
 * loadUrl records the start URL and merged start params, pushes the first page on the manager's
 * stack and configures the header. onViewCreated then loads that URL, or the configured start URL
 * when none was set. The dialog fields are replaced and cleared from UI-thread runnables.
 */
package bingo.touch.newcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BTFragment extends Fragment {
	private String TAG = "BTFragment";
	
	/**
	 * Built by initLayout and returned unchanged by onCreateView, so it is null until initApp has
	 * run.
	 */
	public RelativeLayout root;
	private String startUrl = "";
	private JSONObject startParams = null;

	/**
	 * Display size in pixels, captured once in initLayout; it also sets the minimum size of the
	 * splash layout.
	 */
	public int screenHeight,screenWidth;
	
	public CordovaInterface cordova = null;
	public PropertyHelper propertyHelper = null;
	
	public WebViewWrapper webViewWrapper;
	public BTFragmentListener btFragmentListener = null;
	public WebviewManager webviewManager = null;
	public ProgressDialog spinnerDialog;
	protected Dialog splashDialog;
	public ImplCordova implCordova = null;
	
	public void initApp(CordovaInterface cordovaFramework, BTFragmentListener listener, ImplCordova implCordova_){
		btFragmentListener = listener;
		cordova = cordovaFramework;
		implCordova = implCordova_;
		
		Config.init(cordova.getActivity());
		propertyHelper = new PropertyHelper(cordova.getActivity().getIntent().getExtras());
		// The anonymous subclass also forwards each created webview to implCordova. implCordova is
		// assigned above, so it is already set when initLayout asks for the first webview.
		webviewManager = new WebviewManager(cordova){
			@Override
			public void onWebviewCreated(CordovaWebView webView) {
				super.onWebviewCreated(webView);
				implCordova.onWebviewCreated(webView);
			}
		};
		
		initLayout();
	}
	
	private void initLayout(){
		DisplayMetrics dm;
		dm = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		
		root = new RelativeLayoutSoftKeyboardDetect(cordova.getActivity(), implCordova, screenWidth, screenHeight);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        CordovaWebView webView;
        // Only the first call creates a webview, so the wrapper survives repeated layout builds.
        if(webViewWrapper == null){
            //先创建webView
        	webView = webviewManager.createWebView();
            webViewWrapper = new WebViewWrapper(cordova.getActivity());
            webViewWrapper.initWithCordova(webView,cordova);
        }
        
        if (propertyHelper.getBooleanProperty("disallowOverscroll", false)) {
            // setOverScrollMode exists from API level 9, hence the version guard; the option
            // defaults to false when the property is missing.
            if (Build.VERSION.SDK_INT >= 9) {
            	webViewWrapper.getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
        root.addView(webViewWrapper);
	}
	/**
	 * Params from startParamsMap are added to any already held, and a repeated key overwrites the
	 * earlier value. If copying fails, the error is printed and the remaining keys are skipped.
	 * The listener's onAppStart fires before the page is pushed.
	 */
	public void loadUrl(String url, Map<String, String> startParamsMap){
		if(startParams == null)
			startParams = new JSONObject();
        btFragmentListener.onAppStart();
        if(startParamsMap != null){
        	if(startParams == null)
        		startParams = new JSONObject();
        	
        	try {				
				for(String key : startParamsMap.keySet()){
					startParams.put(key, startParamsMap.get(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        startUrl = url;
        // The start page is pushed with the shared webViewWrapper, so the first stack entry and
        // the visible webview are the same object.
        webviewManager.pageStack.add(new PageInfo(webViewWrapper, startUrl, startParams, null, null, 0));
        webViewWrapper.getHeaderView().initWithJsonParams(startParams);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Falls back to the configured start URL when loadUrl was not called or was given an empty
		// string.
		String url = Config.getStartUrl();
		if(startUrl != null && startUrl.length() > 0)
			url = startUrl;
		webViewWrapper.getWebView().loadUrl(url);
		
		super.onViewCreated(view, savedInstanceState);
	}
	/**
	 * Dismissal is scheduled after time milliseconds. The Handler is created on the UI thread
	 * inside the runnable, so the delayed removal runs there too.
	 */
	public void showSplashScreen(final int resId, final int time){
		final Activity that = cordova.getActivity();
		that.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout root = new LinearLayout(that);
				root.setMinimumHeight(screenHeight);
                root.setMinimumWidth(screenWidth);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));
                root.setBackgroundResource(resId);
                
                splashDialog = new Dialog(that, android.R.style.Theme_Translucent_NoTitleBar);
                // 获取当前的状态栏是否要全屏
                if((that.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_FULLSCREEN) == 1024){
                	splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }                
                splashDialog.setContentView(root);
                // Not cancelable, so only removeSplashScreen closes it.
                splashDialog.setCancelable(false);
                splashDialog.show();
                Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
            		@Override
            		public void run() {
            			removeSplashScreen();
            		}
            	}, time);
			}
		});
	}
	/**
	 * Clearing the field after dismiss makes a second call do nothing, such as the delayed call
	 * after a manual removal.
	 */
	public void removeSplashScreen() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }
	public void showProgress(final String title, final String message, final Boolean isCancelAble){
        // The field is cleared here and checked again on the UI thread, because another spinner
        // may have been stored before the runnable runs.
        if (this.spinnerDialog != null) {
            this.spinnerDialog.dismiss();
            this.spinnerDialog = null;
        }
        final Activity that = cordova.getActivity();
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (spinnerDialog != null) {
            		spinnerDialog.dismiss();
            	}
            	// Indeterminate spinner. If the user cancels it, the listener clears the field, so
            	// removeProgress finds nothing to dismiss.
            	spinnerDialog = ProgressDialog.show(that,title, message, true, isCancelAble, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        spinnerDialog = null;
                    }
                });
            }
        });
    }

    /**
     * Stop spinner.
     */
    public void removeProgress() {
        // A dialog that is already hidden stays in the field rather than being cleared.
        if (this.spinnerDialog != null && spinnerDialog.isShowing()) {
            this.spinnerDialog.dismiss();
            this.spinnerDialog = null;
        }
    }
    
	@Override
	public void onPause() {
		LOG.d(TAG, "Fragment onPaused");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		LOG.d(TAG, "Fragment onDestory");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		LOG.d(TAG, "Fragment onResume");
		super.onResume();
	}
}
