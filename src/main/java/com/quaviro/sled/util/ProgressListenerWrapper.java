/*
 * Forwards callbacks and progress updates to an inner ProgressListener, so a subclass can override
 * only the calls it changes. Because progress and progressTransferred are delegated, counting and
 * throttling happen in the inner listener and the wrapper's own fields stay unused.
 * onFail(Throwable) is inherited: it calls the wrapper's onFail(), which reaches the inner
 * no-argument onFail, not any inner onFail(Throwable).
 */
package com.quaviro.sled.util;

public class ProgressListenerWrapper extends ProgressListener {

	protected ProgressListener innerListener;
	public ProgressListenerWrapper(ProgressListener listener) {
		this.innerListener = listener;
	}

	@Override
	public void onProgress(long transferred, long total) {
		innerListener.onProgress(transferred, total);
	}

	@Override
	public void onSuccess() {
		innerListener.onSuccess();
	}

	@Override
	public void onFail() {
		innerListener.onFail();
	}

	@Override
	public void onCancel() {
		innerListener.onCancel();
	}

	@Override
	public void onComplete() {
		innerListener.onComplete();
	}

	@Override
	public void onSpeed(long b) {
		innerListener.onSpeed(b);
	}

	@Override
	public void setOffset(long off) {
		innerListener.setOffset(off);
	}

	@Override
	public void progress(int len, long total) {
		innerListener.progress(len, total);
	}

	@Override
	public void progressTransferred(long transferred, long total) {
		innerListener.progressTransferred(transferred, total);
	}
}
