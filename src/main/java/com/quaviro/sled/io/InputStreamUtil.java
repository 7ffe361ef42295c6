package com.quaviro.sled.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers; the stream passed in is read to its end and closed. */
public class InputStreamUtil {

	public static byte[] readBytes(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(is, bos);
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	/** The whole stream as UTF-8 text. */
	public static String readToEnd(InputStream is) throws IOException {
		return new String(readBytes(is), "UTF-8");
	}

	/** Writes the stream to filePath (parent folders are created, an old file is replaced). */
	public static void saveToFile(InputStream is, String filePath) throws IOException {
		File file = new File(filePath);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				copy(is, os);
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	public static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
			total += n;
		}
		return total;
	}
}
