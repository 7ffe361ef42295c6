package com.quaviro.sled.util;

import android.media.MediaMetadataRetriever;

public class MediaDurationMeasurer {

	/** Duration of an audio/video file in milliseconds, 0 when it cannot be read. */
	public static long getDuration(String filePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return d == null ? 0 : Long.parseLong(d);
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}
}
