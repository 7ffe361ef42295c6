/*
 * Fills a list row for a single file download. setModel picks the row's look from the model's
 * state and from whether the final file exists. A download still marked as running whose file
 * already exists is saved as completed and shown again. While the file is pending, the row shows
 * the partial file's length. If a FileDownloader is registered under the model's download key, a
 * progress observer is attached through DiskSdkClient. The option button opens the details once
 * the file exists, otherwise cancels a running download or starts a new one.
 * createProgressSubscriber keeps at most one live observer: events update the byte count and
 * speed, an error shows a failure, and completion runs setModel again.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.fragment.Disk2DetailFragment;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.UITools;

import io.reactivex.observers.DisposableObserver;

import java.io.File;

public class Disk2DownloadFileItemView extends FrameLayout {

	protected DownloadDiskModel model;
	/**
	 * file and tmpFile are taken from the model in setModel; the option button checks file before
	 * deciding what to do.
	 */
	protected File file;
	protected File tmpFile;
	
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView speedView;
	protected View sizeLayout;
	protected TextView downloadSizeView;
	protected TextView sizeView;
	protected TextView hintView;
	protected ImageView optionView;
	
	protected DisposableObserver<ProgressInfo> progressInfoSubscriber;
	
	public Disk2DownloadFileItemView(Context context) {
		super(context);
		initialize();
	}
	
	public Disk2DownloadFileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Disk2DownloadFileItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}
	
	protected void initialize()
	{
		inflate(getContext(), R.layout.disk2_download_file_item_view, this);
		iconView = (ImageView) findViewById(R.id.icon_view);
		nameView = (TextView) findViewById(R.id.name_view);
		speedView = (TextView) findViewById(R.id.speed_view);
		sizeLayout = findViewById(R.id.size_layout);
		downloadSizeView = (TextView) findViewById(R.id.download_size_view);
		sizeView = (TextView) findViewById(R.id.size_view);
		hintView = (TextView) findViewById(R.id.hint_view);
		optionView = (ImageView) findViewById(R.id.option_view);
		optionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					// Once the final file exists the download is done, so the button opens the
					// details instead of pausing or restarting.
					if(file.exists())
					{
						gotoDetailListener.onClick(Disk2DownloadFileItemView.this);
					}else
					{
						// A downloader registered under the key means the download is running, so
						// the press cancels it. The restart icon is set right away, without
						// waiting for any callback.
						FileDownloader fileDownloader = FileDownloader.downloadManager.get(model.getDownloadKey());
						if(fileDownloader != null)
						{
							DiskSdkClient.getInstance().cancelDownload(model);
							speedView.setVisibility(View.INVISIBLE);
							optionView.setImageResource(R.drawable.disk2_transport_state_restart);
						}else
						{
							// setSpeedView(0) only shows "0/s" if Disk2Util.download has already
							// registered a downloader; otherwise setSpeedView returns early.
							Disk2Util.download(getContext(), model, createProgressSubscriber());
							setSpeedView(0);
							optionView.setImageResource(R.drawable.disk2_transport_state_pause);
						}
					}
				}catch(Exception e){e.printStackTrace();}
			}
		});
		
		setOnClickListener(gotoDetailListener);
	}
	
	/**
	 * Disposes any previous observer, so a row never has two observers updating it.
	 */
	protected DisposableObserver<ProgressInfo> createProgressSubscriber()
	{
		if(progressInfoSubscriber != null && !progressInfoSubscriber.isDisposed())
			progressInfoSubscriber.dispose();

		progressInfoSubscriber = new DisposableObserver<ProgressInfo>() {
			
			@Override
			public void onNext(final ProgressInfo progressInfo) {
				// The downloader is looked up on each event and may be gone after a cancel; then
				// the speed passed is 0.
				final FileDownloader fileDownloader = FileDownloader.downloadManager.get(model.getDownloadKey());
				Handler h = BaseApplication.uiHandler;
				h.removeCallbacks(zeroSpeedRunnable);
				h.postDelayed(zeroSpeedRunnable, 3000);
				Disk2DownloadFileItemView.this.post(new Runnable() {
					
					@Override
					public void run() {
						sizeLayout.setVisibility(View.VISIBLE);
						// Unlike the folder row, the byte count comes straight from the event's
						// transferred value.
						downloadSizeView.setText(FileUtil.getFileSize(progressInfo.transferred));
						setSpeedView(fileDownloader == null ? 0 : fileDownloader.getSpeed());
					}
				});
			}
			
			@Override
			public void onError(Throwable e) {
				BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
				Disk2DownloadFileItemView.this.post(new Runnable() {
					
					@Override
					public void run() {
						speedView.setVisibility(View.INVISIBLE);
						setError(UITools.getLocaleTextResource(R.string.download_fail));
					}
				});
			}
			
			@Override
			public void onComplete() {
				BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
				Disk2DownloadFileItemView.this.post(new Runnable() {
					
					@Override
					public void run() {
						// Running setModel again re-reads the state and the files, so a finished
						// file is shown as downloaded.
						setModel(model);
					}
				});
			}
		};

		return progressInfoSubscriber;
	}
	
	public void setModel(DownloadDiskModel model)
	{
		// The timer and the old observer are dropped first, so nothing from an earlier binding
		// changes the row afterwards.
		BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
		if(progressInfoSubscriber != null && !progressInfoSubscriber.isDisposed())
			progressInfoSubscriber.dispose();
		
		this.model = model;
		this.file = model.getFile();
		this.tmpFile = model.getTmpFile();
		iconView.setImageResource(FileUtil.getFileIconByName(model.getName()));
		nameView.setText(model.getName());
		sizeView.setText(FileUtil.getFileSize(model.getSize()));
		speedView.setVisibility(View.INVISIBLE);
		
		// state 80: download failed, 90: download finished
		if(model.getState() == DownloadDiskModel.STATE_FAILED)
		{
			setError(UITools.getLocaleTextResource(R.string.download_fail));
		}else if(model.getState() == DownloadDiskModel.STATE_COMPLETED)
		{
			// A completed model whose file has since disappeared is shown as an error, with the
			// restart icon.
			if(!file.exists())
			{
				setError(UITools.getLocaleTextResource(R.string.file_not_exist));
			}else
			{
				setHint(UITools.getLocaleTextResource(R.string.have_download));
				optionView.setImageResource(R.drawable.disk2_transport_state_finished);
			}
		}else
		{
			// If the file exists but the state says it is not complete, the state is saved as
			// completed and setModel runs once more. The second call takes the completed branch,
			// so this recursion goes only one level deep.
			if(file.exists())
			{
				model.setState(DownloadDiskModel.STATE_COMPLETED);
				model.save();
				setModel(model);
				return;
			}
			
			sizeLayout.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.INVISIBLE);
			
			// If no partial file exists, File.length() gives 0, so the row shows a zero size.
			downloadSizeView.setText(FileUtil.getFileSize(tmpFile.length()));
			FileDownloader fileDownloader = FileDownloader.downloadManager.get(model.getDownloadKey());
			
			if(fileDownloader != null)
			{
				DiskSdkClient.getInstance().putDownloadProgress(model, createProgressSubscriber());
				speedView.setVisibility(View.VISIBLE);
				setSpeedView(fileDownloader.getSpeed());
				optionView.setImageResource(R.drawable.disk2_transport_state_pause);
			}else
			{
				optionView.setImageResource(R.drawable.disk2_transport_state_restart);
			}
		}
	}

	protected void setSpeedView(long speed)
	{
		// With no registered downloader the speed view is left as it is. As a result, the
		// zero-speed timer has no effect once the download is gone.
		FileDownloader fileDownloader = FileDownloader.downloadManager.get(model.getDownloadKey());
		if(fileDownloader == null)
			return;
		
		speedView.setVisibility(View.VISIBLE);
		speedView.setText(FileUtil.getFileSize(speed) + "/s");
		hintView.setVisibility(View.INVISIBLE);
	}
	
	protected void setError(String text)
	{
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(0xFFFF0700);
		hintView.setText(text);
		optionView.setImageResource(R.drawable.disk2_transport_state_restart);
	}
	
	protected void setHint(String text)
	{
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(0xFF808080);
		hintView.setText(text);
	}
	
	protected Runnable zeroSpeedRunnable = new Runnable() {
		
		@Override
		public void run() {
			setSpeedView(0);
		}
	};
	
	/**
	 * Before the model goes into the intent for the detail screen, its downloadable and deletable
	 * flags are set to false.
	 */
	protected OnClickListener gotoDetailListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2DetailFragment.class);
			model.setDownloadAble(false);
			model.setDeleteAble(false);
			intent.putExtra("diskModel", model);
			getContext().startActivity(intent);
		}
	};
}
