/*
 * Shows the download and install progress for an app looked up by its code, then runs a success
 * callback once installation finishes. load() fetches the AppModel on a background thread and
 * swaps it in for any earlier one; download() then sends framework type 6 to a WeexPackager
 * install and every other type to a BTInstallTask. Progress and failure updates are posted back to
 * this view. A failure shows errorLayout and arms a tap-to-retry listener. The callback must be
 * registered with setDownloadSuccessListener before installation ends, or it is not called.
 */
package bingo.touch.link;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import bingo.weex.WeexPackager;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.app.DownloadAppNotification;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;

public class BtTabLoadingView extends FrameLayout{
	protected TextView progressTextView;
	/**
	 * Model of the app being installed; load() replaces it, and download() and both install paths
	 * read it, so it must be set before download() runs.
	 */
	protected AppModel appModel;
	protected String appUrl;
	protected View errorLayout;
	/**
	 * Success callback; it stays null until setDownloadSuccessListener is called, and a null value
	 * means no one is notified.
	 */
	protected Method.Action action;
	
	public BtTabLoadingView(Context context) {
		super(context);
		initialize();
	}
	
	public BtTabLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public BtTabLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * Every constructor calls this, so progressTextView and errorLayout are set before load() can
	 * touch them.
	 */
	protected void initialize(){
		final LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.bt_tab_loading_view, this);
		progressTextView = (TextView) this.findViewById(R.id.progress_text_view);
		errorLayout = this.findViewById(R.id.error_layout);
	}
	
	/**
	 * The lookup and the weex install block, so they run on a new thread; appUrl is stored first
	 * because download() uses it as the start page.
	 */
	public void load(final String appCode, final String appUrl){
		this.appUrl = appUrl;
		new Thread() {
			// Stays null on success, so the posted runnable below does nothing unless the thread
			// caught something.
			Throwable ex;
			public void run() {
				try {
					AppModel tempAppModel = ModuleApiManager.getAppApi().getAppModel(getContext(), appCode);
					if(tempAppModel == null) throw new Exception("获取应用失败！");
					// The earlier model is deleted before the new one takes its place, so repeated
					// loads keep only the latest.
					if(appModel != null)
						appModel.delete();
					appModel = tempAppModel;
					// Runs on this same thread, so anything download() throws synchronously lands
					// in the catch below.
					download();
				} catch (Throwable ex) {
					this.ex = ex;
					ex.printStackTrace();				
				}
				// Posted on both outcomes; only a recorded failure changes the UI.
				post(new Runnable() {
					@Override
					public void run() {
						if(ex != null) {
							progressTextView.setText(UITools.getLocaleTextResource(R.string.load_failed));
							errorLayout.setVisibility(View.VISIBLE);
							
							BtTabLoadingView.this.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The listener clears itself first, so a second tap during the
									// retry cannot start another load.
									BtTabLoadingView.this.setOnClickListener(null);
									load(appCode, appUrl);
								}
							});
						}
					}
				});				
			};
		}.start();
		
		// Reassigned on every load(); hides the error and retries with the same code and URL.
		errorLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorLayout.setVisibility(View.INVISIBLE);
				load(appCode, appUrl);
			}
		});
	}
	
	public void setDownloadSuccessListener(Method.Action action) {
		this.action = action;
	}
	
	protected void download() {
		TaskObject taskObject = new TaskObject();
		taskObject.setAppId(appModel.getCode());
		taskObject.setAppName(appModel.getName());
		taskObject.setAppVersion(appModel.getVersionName());
		taskObject.setAppVersionCode(appModel.getVersionCode());
		taskObject.setStartPage(appUrl);
		taskObject.setDownloadUrl(HttpRequestClient.getDownloadUrlByScheme(appModel.getDownloadUrl()));
		taskObject.setSize(appModel.getSize());
		// The model is saved only when no record with this code exists, so repeated downloads do
		// not add duplicates.
		if(AppModel.getByCode(appModel.getCode()) == null)
			appModel.save();
		if(appModel.getAppFrameworkType() == 6){   
			//weex
			installWeexApp();
		}else{  
			startBTInstallTask(taskObject);
		}
		
	}
	
	/**
	 * Installs on the calling thread, then on success saves the model and posts the callback; both
	 * onFail and a thrown exception show the same failure UI.
	 */
	private void installWeexApp(){
		String url = HttpRequestClient.getDownloadUrlByScheme(appModel.getDownloadUrl());
		appModel.setDownloadUrl(url);
		WeexPackager weexPackager = new WeexPackager(appModel); 
		PercentProgressListener progressListener = new PercentProgressListener(){
			// The first callback always shows 0 whatever its percent; later ones show the percent
			// below 100 and the installing text at 100 or above, so callbacks of 40 then 40
			// display 0 then 40.
			boolean isStart = false;
			@Override
			public void onPercentProgress(final int percent) {
				runOnUIThread(new Method.Action(){
					@Override
					public void invoke() {
						if(!isStart)
						{
							isStart = true;

							progressTextView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.downloading), "0"));
						}
						else if (percent<100)
						{
							progressTextView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.downloading), ""+percent));
						}
						else if(percent>=100)
						{
							progressTextView.setText(UITools.getLocaleTextResource(R.string.being_installed));
						}
						
					}});
			}
			@Override
			public void onFail() {
				super.onFail();
				runOnUIThread(new Method.Action(){
					@Override
					public void invoke() {
						errorLayout.setVisibility(View.VISIBLE);
						progressTextView.setText(UITools.getLocaleTextResource(R.string.install_fail));
						BtTabLoadingView.this.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								BtTabLoadingView.this.setOnClickListener(null);
								// The retry starts a new thread because download() blocks during
								// the weex install.
								new Thread() { public void run() { download(); } }.start();
							}
						});
					}
				});
			}
		};
		
		try {
			weexPackager.install(progressListener); 
			appModel.save();
			post(new Runnable() {
				@Override
				public void run() {
					if(action != null)
						action.invoke();
				}
			});
		} catch (Exception e) {
			post(new Runnable() {
				@Override
				public void run() {
					errorLayout.setVisibility(View.VISIBLE);
					progressTextView.setText(UITools.getLocaleTextResource(R.string.install_fail));
					BtTabLoadingView.this.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							BtTabLoadingView.this.setOnClickListener(null);
							new Thread() { public void run() { download(); } }.start();
						}
					});
				}
			});
		}
	}
	
	private void startBTInstallTask(TaskObject taskObject){
		new BTInstallTask(getContext(), taskObject, new TaskListener() {
			// Starts at 0, so the first progress update always passes the throttle.
			long lastTimeMillis;
			DownloadAppNotification notification;

			@Override
			public void onTaskBegin() {
				BaseApplication.uiHandler.post(new Runnable(){
					@Override
					public void run() {
						progressTextView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.downloading), "："));
					}});
			}

			@Override
			public void onTaskFinish(CallbackObject obj) {
				boolean isSuccess ;
				// Only a non-null result whose mode is "ok" counts as success; a null result is
				// treated as a failure.
				if(obj != null && "ok".equals(obj.getMode())){
					isSuccess = true;
					progressTextView.setText(UITools.getLocaleTextResource(R.string.install_complete));
					appModel.save();
				} else {
					isSuccess = false;
					errorLayout.setVisibility(View.VISIBLE);
					progressTextView.setText(UITools.getLocaleTextResource(R.string.install_fail));
					BtTabLoadingView.this.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							BtTabLoadingView.this.setOnClickListener(null);
							// Unlike the weex retries, this one calls download() directly from the
							// click handler.
							download();
						}
					});
				}
				if(isSuccess && action != null)
					action.invoke();
			}

			@Override
			public void onTaskProgress(Integer...values) {
				// Example: with the last update at 1000 ms, a value of 50 at 1150 ms is dropped,
				// the same value at 1250 ms is shown, and 100 is always shown.
				long currentTimeMillis =System.currentTimeMillis();
				// throttle updates to one per 200 ms, except for completion
				if (currentTimeMillis-lastTimeMillis<200 && values[0]!=100)
					return;
				lastTimeMillis = currentTimeMillis;
				int percent = values[0];
				
				if(percent == 100){
					try {
						progressTextView.setText(UITools.getLocaleTextResource(R.string.being_installed));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					progressTextView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.downloading), percent));
				}
			}
		}).execute();
	}
	
	/**
	 * Posts through this view's message queue; a null action is ignored.
	 */
	private void runOnUIThread(final Method.Action action){
		post(new Runnable(){
			@Override
			public void run() {
				if(action != null)
					action.invoke(); 
			}});
	}
}
