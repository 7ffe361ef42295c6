package com.quaviro.ffmpeginvoke;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Media helpers behind MediaJNI. When the native ffmpeg library ("ffmpeginvoke") is present, run() hands
 * it an ffmpeg command line; the other operations are done with the platform's media classes: thumbnails
 * with MediaMetadataRetriever, AMR decoding with MediaExtractor/MediaCodec, AMR joining on the file format.
 * Video compression needs the native library and throws without it, so callers fall back to a copy.
 */
public class FFmpegAndroid {
	private static final String TAG = "FFmpegAndroid";
	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
	private static boolean nativeLoaded;

	/** Loads the native library when it is packaged; the Java paths work without it. */
	public void create() {
		try {
			System.loadLibrary("ffmpeginvoke");
			nativeLoaded = true;
		} catch (Throwable e) {
			nativeLoaded = false;
			Log.i(TAG, "native ffmpeg not available: " + e.getMessage());
		}
	}

	public boolean isNativeLoaded() {
		return nativeLoaded;
	}

	/** Runs an ffmpeg command line ({"ffmpeg", options...}); returns ffmpeg's exit code, -1 without the native library. */
	public int run(String[] commands) {
		if (!nativeLoaded) {
			Log.w(TAG, "ffmpeg not available, command skipped: " + Arrays.toString(commands));
			return -1;
		}
		return nativeRun(commands);
	}

	private static native int nativeRun(String[] commands);

	/** Re-encodes a recorded clip smaller; needs ffmpeg. */
	public void compress(String inputFile, String outputFile) {
		int ret = run(new String[]{"ffmpeg", "-y", "-i", inputFile, "-vcodec", "libx264", "-preset", "ultrafast",
				"-crf", "28", "-acodec", "aac", "-strict", "-2", outputFile});
		if (ret != 0) {
			throw new UnsupportedOperationException("video compression failed: " + ret);
		}
	}

	/** Writes the first frame of a video as a JPEG. */
	public void generateThumb(String inputfile, String thumbSavePath) {
		writeFrame(inputfile, thumbSavePath, 0);
	}

	/** Writes a frame near the start of a video (the first sync frame) as a JPEG. */
	public void generateThumb2(String inputfile, String outputfile) {
		writeFrame(inputfile, outputfile, 0);
	}

	private void writeFrame(String inputfile, String outputfile, long timeUs) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		OutputStream os = null;
		try {
			retriever.setDataSource(inputfile);
			Bitmap bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			if (bitmap == null) {
				throw new IllegalStateException("no frame in " + inputfile);
			}
			File out = new File(outputfile);
			if (out.getParentFile() != null)
				out.getParentFile().mkdirs();
			os = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			close(os);
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	/** Joins two AMR files: the second file's frames are appended after the first (its header dropped). */
	public void concatAudio(String inputfile1, String inputfile2, String outputfile) {
		try {
			byte[] a = readAll(inputfile1);
			byte[] b = readAll(inputfile2);
			OutputStream os = new FileOutputStream(outputfile);
			try {
				os.write(a);
				int skip = startsWith(b, AMR_HEADER) ? AMR_HEADER.length : 0;
				if (a.length == 0 && skip > 0)
					skip = 0;
				os.write(b, skip, b.length - skip);
			} finally {
				close(os);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes an AMR file to raw 16-bit PCM. */
	public void amrToPcm(String inputfile, String outputfile) {
		try {
			OutputStream os = new FileOutputStream(outputfile);
			try {
				decode(inputfile, os);
			} finally {
				close(os);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes an AMR file to a 16-bit PCM WAV file. */
	public void amrToWav(String inputfile, String outputfile) {
		try {
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			int[] format = decode(inputfile, pcm);
			OutputStream os = new FileOutputStream(outputfile);
			try {
				writeWavHeader(os, pcm.size(), format[0], format[1]);
				pcm.writeTo(os);
			} finally {
				close(os);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes the first audio track into out; returns {sampleRate, channels}. */
	private int[] decode(String inputfile, OutputStream out) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec codec = null;
		try {
			extractor.setDataSource(inputfile);
			MediaFormat format = null;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat f = extractor.getTrackFormat(i);
				String mime = f.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					extractor.selectTrack(i);
					format = f;
					break;
				}
			}
			if (format == null) {
				throw new IOException("no audio track in " + inputfile);
			}
			int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 8000;
			int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, 0);
			codec.start();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			boolean outputDone = false;
			byte[] chunk = new byte[0];
			while (!outputDone) {
				if (!inputDone) {
					int inIndex = codec.dequeueInputBuffer(10000);
					if (inIndex >= 0) {
						ByteBuffer buffer = codec.getInputBuffer(inIndex);
						int size = extractor.readSampleData(buffer, 0);
						if (size < 0) {
							codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}
				int outIndex = codec.dequeueOutputBuffer(info, 10000);
				if (outIndex >= 0) {
					ByteBuffer buffer = codec.getOutputBuffer(outIndex);
					if (info.size > 0 && buffer != null) {
						if (chunk.length < info.size)
							chunk = new byte[info.size];
						buffer.position(info.offset);
						buffer.get(chunk, 0, info.size);
						out.write(chunk, 0, info.size);
					}
					codec.releaseOutputBuffer(outIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
						outputDone = true;
				} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat f = codec.getOutputFormat();
					if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE))
						sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
						channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				}
			}
			return new int[]{sampleRate, channels};
		} finally {
			if (codec != null) {
				try {
					codec.stop();
				} catch (Exception ignored) {
				}
				codec.release();
			}
			extractor.release();
		}
	}

	private static void writeWavHeader(OutputStream os, int dataLength, int sampleRate, int channels) throws IOException {
		int byteRate = sampleRate * channels * 2;
		ByteBuffer b = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
				.putInt(sampleRate).putInt(byteRate).putShort((short) (channels * 2)).putShort((short) 16);
		b.put("data".getBytes()).putInt(dataLength);
		os.write(b.array());
	}

	private static byte[] readAll(String path) throws IOException {
		File file = new File(path);
		if (!file.exists())
			return new byte[0];
		InputStream is = new FileInputStream(file);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			close(is);
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[i] != prefix[i])
				return false;
		return true;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
