/*
 * Receives transfer progress and throttles onProgress to at most one call per intervalMs
 * milliseconds, while keeping a running byte count. progress adds a chunk length to transferred,
 * and progressTransferred sets an absolute count. createSubscriber adapts an RxJava stream of
 * ProgressInfo, and forwards each item to onProgress without throttling.
 */
package com.quaviro.sled.util;

import com.quaviro.sled.http.file.ProgressInfo;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class ProgressListener {

	protected long lastListened = 0;
	protected long intervalMs = 500;
	protected long transferTime;
	protected long transferred = 0;

	public abstract void onProgress(long transferred, long total);

	public void onSuccess() {

	}

	public void onFail() {

	}

	/**
	 * By default the error is dropped and the no-argument onFail runs.
	 */
	public void onFail(Throwable ex) {
		onFail();
	}

	public void onCancel() {

	}

	public void onComplete() {

	}

	public void onSpeed(long b) {

	}

	public void setOffset(long off) {
		this.transferred = off;
	}

	public void progress(int len, long total) {
		progressTransferred(transferred + len, total);
	}

	public void progressTransferred(long transferred, long total) {
		this.transferred = transferred;
		long now = System.currentTimeMillis();
		transferTime = now - lastListened;
		// With intervalMs 500 and lastListened 0, the first call always fires. Later calls within
		// 500 ms only update transferred, so an update landing inside the interval is not
		// reported. intervalMs 0 reports every call.
		if (transferTime > intervalMs || intervalMs == 0) {
			lastListened = now;
			onProgress(this.transferred, total);
		}
	}
	
	public Observer<ProgressInfo> createSubscriber() {
		return new Observer<ProgressInfo>() {

			@Override
			public void onSubscribe(Disposable d) {
				
			}

			@Override
			public void onComplete() {
				// Stream completion is reported through onSuccess, not onComplete.
				onSuccess();
			}

			@Override
			public void onError(Throwable e) {
				onFail(e);
			}

			@Override
			public void onNext(ProgressInfo progressInfo) {
				onProgress(progressInfo.transferred, progressInfo.total);
			}
		};
	}
}
