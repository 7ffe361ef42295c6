/*
 * Renders the action control for one app: a button that downloads, updates or opens it, or a
 * circular progress view while a download runs. updateStatus chooses between them from the
 * DownloadManager entry for the app's full download URL and from the locally recorded AppModel and
 * installed state. While attached to a window the view listens for local download and app-changed
 * broadcasts; download broadcasts for its URL drive the progress view and, at 100 percent, switch
 * to a spinning install image. isDownloading is shared by updateStatus and the receiver to decide
 * when a refresh is needed first.
 */
package com.quaviro.sled.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.DownloadContext;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.UITools;

public class AppFuncView extends LinearLayout {
	
	protected LayoutInflater inflater;
	protected AppModel appModel;
	protected boolean isDownloading;
	
	protected Button button;
	protected CircleProcessView processView;
	protected ImageView imageView;
	
	public AppFuncView(Context context) {
		super(context);
		initialize();
	}

	public AppFuncView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AppFuncView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayoutId(), this);
	
		button = (Button)findViewById(R.id.button);
		processView = (CircleProcessView)findViewById(R.id.process_view);
		imageView = (ImageView) findViewById(R.id.img);
	}
	
	/**
	 * Subclasses may return another layout, but it must still contain the button, process_view and
	 * img ids that initialize looks up.
	 */
	protected int getLayoutId() {
		return R.layout.app_func_view;
	}
	
	public AppModel getAppModel() {
		return appModel;
	}

	public void setAppModel(AppModel appModel) {
		this.appModel = appModel;
		updateStatus();
	}
	
	public void updateStatus(){
		// Nothing is shown until setAppModel supplies a model.
		if(appModel == null)
			return;
		DownloadContext downloadContext = DownloadManager.getInstance().getDownloadContext(HttpRequestClient.getFileUrl(appModel.getDownloadUrl()));
		// No manager entry, or a cancelled one, counts as idle; the button then depends on whether
		// the app is installed.
		if(downloadContext == null || downloadContext.cancel){
			isDownloading = false;
			AppModel dbModel = AppModel.getByCode(appModel.getCode());
			// Installed with the same version code opens the app; installed with another code
			// offers an update; not installed offers a download.
			if(dbModel != null && AppUtil.isExistsApp(getContext(), dbModel))
			{
				if(dbModel.getVersionCode().equals(appModel.getVersionCode()))
				{
					imageView.clearAnimation();
					imageView.setVisibility(View.GONE);
					SwitchView(isDownloading);
					button.setText(UITools.getLocaleTextResource(R.string.open));
					button.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {						
							AppUtil.startApp(getContext(), appModel);
						}
					});		
				}else{
					imageView.clearAnimation();
					imageView.setVisibility(View.GONE);
					SwitchView(isDownloading);
					button.setText(UITools.getLocaleTextResource(R.string.update));
					button.setOnClickListener(downloadOnClickListener);
				}
			}else{
				SwitchView(isDownloading);
				button.setText(UITools.getLocaleTextResource(R.string.download));	
				button.setOnClickListener(downloadOnClickListener);
			}
		}
		else{
			// In this branch only the flag and the progress view's click change; the progress
			// view's visibility is switched by the download broadcasts.
			isDownloading = true;
			processView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the progress view cancels the download for this URL, shows a toast
					// and re-evaluates the control.
					DownloadManager.getInstance().cancel(HttpRequestClient.getFileUrl(appModel.getDownloadUrl()));
					Toast.makeText(getContext(), UITools.getLocaleTextResource(R.string.download_cancel), Toast.LENGTH_LONG).show();
					updateStatus();
				}
			});
		}	
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Receivers are registered on attach and removed on detach, so a view that leaves the
		// window stops reacting to broadcasts.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.DOWNLOAD_BROADCAST);
		CMBaseApplication.Instance.registerLocalBroadcastReceiver(appDownloadBroadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.APP_CHANGED_BROADCAST);
		CMBaseApplication.Instance.registerLocalBroadcastReceiver(appChangedBroadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(appDownloadBroadcastReceiver);
		CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(appChangedBroadcastReceiver);
		super.onDetachedFromWindow();
	}
	
	protected BroadcastReceiver appDownloadBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other apps are skipped by comparing full download URLs; a missing
			// type extra reads as -1 and matches no case.
			String url = intent.getStringExtra("url");
			int type = intent.getIntExtra("type", -1);
			if(url.equals(HttpRequestClient.getFileUrl(appModel.getDownloadUrl()))){
				// Refresh first when this view has not yet seen the download, so an active entry
				// sets isDownloading to true.
				if(!isDownloading)
					updateStatus();
				// type: 0 = download started, 1 = in progress, 2 = finished
				switch (type) {
				case DownloadManager.DOWNLOAD_START:
					SwitchView(true);
					processView.setProcess(0);
					break;

				case DownloadManager.DOWNLOAD_PROGRESS:
					Integer progress = intent.getIntExtra("progress", 0);
					// At 100 percent the progress view is replaced by the install animation
					// instead of showing a full circle.
					if(progress == 100)					
						installView();
					else
						processView.setProcess(progress);					
					break;
				case DownloadManager.DOWNLOAD_COMPLETE:
					// The flag is cleared after updateStatus, so the next broadcast for this URL
					// triggers a refresh again.
					updateStatus();	
					isDownloading = false;
					break;
				}
			}
		}
	};
	
	protected BroadcastReceiver appChangedBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatus();
		}
	};
	
	/**
	 * After this call exactly one of the button and the progress view is visible.
	 */
	protected void SwitchView(boolean isDowning){
		if(isDowning){
			button.setVisibility(View.GONE);
			processView.setVisibility(View.VISIBLE);	
		}else {
			button.setVisibility(View.VISIBLE);
			processView.setVisibility(View.GONE);
		}
	}
	
	protected void installView(){
		button.setVisibility(View.GONE);
		processView.setVisibility(View.GONE);	
		imageView.setVisibility(View.VISIBLE);
		// Ten full turns over 30000 ms, one turn every 3 s, around the image's centre.
		RotateAnimation animation = new RotateAnimation(0, 360*10, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(30000);
		imageView.startAnimation(animation);	
	}
	
	protected OnClickListener downloadOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			// The view's context must be a CMBaseActivity; any other context makes this cast throw
			// ClassCastException.
			AppUtil.downloadApp((CMBaseActivity)getContext(), appModel);	
			updateStatus();
		}
	};
}
