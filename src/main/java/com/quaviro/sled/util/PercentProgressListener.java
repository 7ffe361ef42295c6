package com.quaviro.sled.util;

/** A progress listener that reports whole percents, each value once. */
public abstract class PercentProgressListener extends ProgressListener {
	protected int lastPercent = -1;

	public abstract void onPercentProgress(int percent);

	@Override
	public void onProgress(long transferred, long total) {
		if (total <= 0)
			return;
		int percent = (int) Math.min(100, transferred * 100 / total);
		if (percent != lastPercent) {
			lastPercent = percent;
			onPercentProgress(percent);
		}
	}
}
