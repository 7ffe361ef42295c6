/*
 * Fills a list row for a folder download task. setModel reads the task's state to show a failure
 * or finished hint. While the task is downloading, it finds the running FileDownloaders that
 * belong to the folder and subscribes one observer to all their progress subjects. Each event
 * recounts the bytes on disk across the folder's files and sums the downloaders' speeds. Each
 * event also re-arms a three-second timer on the shared UI handler that resets the speed to zero.
 * The subscription is dropped on detach and on every setModel, and is rebuilt when a row that had
 * one is attached again.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.fragment.Disk2DownloadFileListFragment;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.util.UITools;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Row for a downloading folder. It shows the combined downloaded size of its files and the speed
 * of every active child download.
 */
public class Disk2DownloadDirItemView extends FrameLayout {

	protected DownloadDiskTaskModel model;
	/**
	 * Filled by setModel and read on each progress event; it must be set before any event arrives.
	 */
	protected List<DownloadDiskTaskModel> taskChildrenHierarchy;
	
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView speedView;
	protected View sizeLayout;
	protected TextView downloadSizeView;
	protected TextView sizeView;
	protected TextView hintView;
	protected ImageView optionView;

	/**
	 * Stays null unless a downloading model with running downloaders was bound. onAttachedToWindow
	 * treats a disposed value as a sign to resubscribe.
	 */
	protected DisposableObserver<ProgressInfo> progressInfoSubscriber;
	
	public Disk2DownloadDirItemView(Context context) {
		super(context);
		initialize();
	}
	
	public Disk2DownloadDirItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Disk2DownloadDirItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}
	
	protected void initialize()
	{
		inflate(getContext(), R.layout.disk2_download_dir_item_view, this);
		iconView = (ImageView) findViewById(R.id.icon_view);
		nameView = (TextView) findViewById(R.id.name_view);
		speedView = (TextView) findViewById(R.id.speed_view);
		sizeLayout = findViewById(R.id.size_layout);
		downloadSizeView = (TextView) findViewById(R.id.download_size_view);
		sizeView = (TextView) findViewById(R.id.size_view);
		hintView = (TextView) findViewById(R.id.hint_view);
		optionView = (ImageView) findViewById(R.id.option_view);
		
		setOnClickListener(gotoChildrenListener);
	}
	
	/**
	 * The ProgressInfo value itself is ignored: each event only triggers a fresh recount from the
	 * files and downloaders.
	 */
	protected DisposableObserver<ProgressInfo> createProgressInfoSubscriber()
	{
		return new DisposableObserver<ProgressInfo>() {
			
			@Override
			public void onNext(final ProgressInfo progressInfo) {
				// Events can arrive off the main thread, so the view work is posted to the view.
				Disk2DownloadDirItemView.this.post(new Runnable() {
					
					@Override
					public void run() {
						// Sums the folder's files: the partial file of one downloading, else the saved file.
						long downloaded = 0;
						for(DownloadDiskTaskModel child : taskChildrenHierarchy)
						{
							if(child.getLocalPath() != null)
								downloaded += child.getTmpFile().exists() ? child.getTmpFile().length() : child.getFile().length();
						}
						downloadSizeView.setText(FileUtil.getFileSize(downloaded));
						
						// The downloader list is read again here, so the summed speed also counts
						// downloaders started after the subscription, though their own events are
						// not observed.
						final long finalSpeed = calcSpeed(getDownloadProgressListeners());
						Handler h = BaseApplication.uiHandler;
						h.removeCallbacks(zeroSpeedRunnable);
						// Example: with events at 0 s, 1 s and 2 s and then none, the speed shows
						// 0 at about 5 s.
						h.postDelayed(zeroSpeedRunnable, 3000);
						Disk2DownloadDirItemView.this.post(new Runnable() {

							@Override
							public void run() {
								setSpeedView(finalSpeed);
							}
						});
					}
				});
			}
			
			@Override
			public void onError(Throwable e) {
				
			}
			
			@Override
			public void onComplete() {
				
			}
		};
	}
	
	public void setModel(DownloadDiskTaskModel model)
	{
		// Dropping the old subscription first keeps a previous model's events from updating this
		// row once it is bound to another model.
		if(progressInfoSubscriber != null && !progressInfoSubscriber.isDisposed())
			progressInfoSubscriber.dispose();
		BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
		
		this.model = model;
		// The folder's files at any depth, whose sizes the progress events add up.
		taskChildrenHierarchy = model.getTaskChildrenHierarchy("F");
		iconView.setImageResource(FileUtil.getFileIconByName(".dir"));
		nameView.setText(model.getName());
		sizeView.setText(FileUtil.getFileSize(model.getSize()));
		// The speed stays hidden unless the downloading branch finds running downloaders.
		speedView.setVisibility(View.INVISIBLE);
		
		// state 80: download failed, 90: download finished
		if(model.getState() == DownloadDiskModel.STATE_FAILED)
		{
			setError(UITools.getLocaleTextResource(R.string.download_fail));
		}else if(model.getState() == DownloadDiskModel.STATE_COMPLETED)
		{
			setHint(UITools.getLocaleTextResource(R.string.have_download));
			optionView.setImageResource(R.drawable.disk2_transport_state_finished);
		}else
		{
			sizeLayout.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.INVISIBLE);
			List<FileDownloader> fileDownloaders = getDownloadProgressListeners();
			if(fileDownloaders != null && fileDownloaders.size() > 0)
			{
				progressInfoSubscriber = createProgressInfoSubscriber();
				List<ObservableSource<? extends ProgressInfo>> sources = new ArrayList<>();
				for(FileDownloader fileDownloader : fileDownloaders)
				{
					sources.add(fileDownloader.getDownloadSubject());
				}
				// With mergeDelayError, an error from one downloader does not stop events from the
				// others. This observer's onError does nothing.
				Observable.mergeDelayError(sources).subscribe(progressInfoSubscriber);
				
				speedView.setVisibility(View.VISIBLE);
				// The current speed is shown at once, without waiting for the first event.
				setSpeedView(calcSpeed(fileDownloaders));
				optionView.setImageResource(R.drawable.disk2_transport_state_pause);
			}else
			{
				optionView.setImageResource(R.drawable.disk2_transport_state_restart);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(progressInfoSubscriber != null && !progressInfoSubscriber.isDisposed())
			progressInfoSubscriber.dispose();
		BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A disposed subscription here means it was dropped on detach, so binding the same model
		// again restores it. A model that never subscribed is not rebound.
		if(model != null && progressInfoSubscriber != null && progressInfoSubscriber.isDisposed())
			setModel(model);
	}
	
	protected List<FileDownloader> getDownloadProgressListeners()
	{
		// A folder with no child ids has no downloaders. Both callers accept this null: setModel
		// checks it and calcSpeed returns 0.
		if(TextUtils.isEmpty(model.getChildrenIds()))
			return null;
		
		List<FileDownloader> result = new ArrayList<>();

		for(Map.Entry<String, FileDownloader> entry : FileDownloader.downloadManager.entrySet())
		{
			// Disk downloads are keyed "disk_<id>"; the id after that prefix is tested with contains()
			// against the whole children id string. Other downloads' keys are skipped.
			String diskId = entry.getKey().startsWith("disk_") ? entry.getKey().substring("disk_".length()) : null;
			if(diskId != null && model.getChildrenIds().contains(diskId))
			{
				result.add(entry.getValue());
			}
		}
		
		return result;
	}
	
	/**
	 * Adds up getSpeed() of every downloader given. For example, 100 and 250 give 350, and null
	 * gives 0.
	 */
	protected long calcSpeed(List<FileDownloader> downloaders)
	{
		if(downloaders == null)
			return 0;
		
		long result = 0;
		for(FileDownloader downloader : downloaders)
		{
			result += downloader.getSpeed();
		}
		
		return result;
	}
	
	protected void setSpeedView(long speed)
	{
		speedView.setVisibility(View.VISIBLE);
		speedView.setText(FileUtil.getFileSize(speed) + "/s");
	}
	
	/**
	 * Red hint with the restart icon; the size area is hidden.
	 */
	protected void setError(String text)
	{
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(0xFFFF0700);
		hintView.setText(text);
		optionView.setImageResource(R.drawable.disk2_transport_state_restart);
	}
	
	/**
	 * Grey hint; unlike setError it leaves the option icon alone, so the caller sets it.
	 */
	protected void setHint(String text)
	{
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(0xFF808080);
		hintView.setText(text);
	}
	
	/**
	 * Posted with a delay on BaseApplication.uiHandler and re-armed by each progress event;
	 * setModel and detach cancel it.
	 */
	protected Runnable zeroSpeedRunnable = new Runnable() {
		
		@Override
		public void run() {
			setSpeedView(0);
		}
	};
	
	/**
	 * Clicking the row opens the folder's file list, passing the current model.
	 */
	protected OnClickListener gotoChildrenListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2DownloadFileListFragment.class);
			intent.putExtra("model", model);
			getContext().startActivity(intent);
		}
	};
}
