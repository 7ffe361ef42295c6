package bingo.touch.link;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder. Entries that would land outside the folder are refused.
 */
public class DecompressZip {
	private final String zipFile;
	private final String location;

	public DecompressZip(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		File target = new File(location);
		target.mkdirs();
		String root = target.getCanonicalPath() + File.separator;
		InputStream fin = new FileInputStream(zipFile);
		ZipInputStream zin = new ZipInputStream(fin);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				File out = new File(target, ze.getName());
				if (!out.getCanonicalPath().startsWith(root)) {
					throw new IOException("zip entry outside the target folder: " + ze.getName());
				}
				if (ze.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
					try {
						int n;
						while ((n = zin.read(buffer)) > 0) {
							os.write(buffer, 0, n);
						}
					} finally {
						os.close();
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
