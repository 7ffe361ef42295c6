/*
 * Zips a file or folder, and unzips an archive into a folder. zip walks the source recursively
 * through add, which writes one entry per file or folder. unzip checks each entry's canonical
 * target before writing it. Both move bytes through copy.
 */
package com.quaviro.sled.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/** Zips a file or a folder (with its contents, paths relative to it) into zipPath. */
	public static void zip(String srcPath, String zipPath) throws IOException {
		File src = new File(srcPath);
		if (!src.exists())
			throw new IOException("not found: " + srcPath);
		File zipFile = new File(zipPath);
		if (zipFile.getParentFile() != null)
			zipFile.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			if (src.isDirectory()) {
				File[] children = src.listFiles();
				if (children != null)
					for (File child : children)
						if (!child.getCanonicalPath().equals(zipFile.getCanonicalPath()))
							add(zos, child, child.getName());
			} else {
				add(zos, src, src.getName());
			}
		} finally {
			zos.close();
		}
	}

	protected static void add(ZipOutputStream zos, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// A trailing slash marks a folder entry; it also keeps empty folders in the archive.
			zos.putNextEntry(new ZipEntry(name + "/"));
			zos.closeEntry();
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					add(zos, child, name + "/" + child.getName());
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	/** Unpacks zipPath into destDir; entries that would land outside destDir are refused. */
	public static void unzip(String zipPath, String destDir) throws IOException {
		File dest = new File(destDir);
		dest.mkdirs();
		// The trailing separator stops a sibling such as "/data/out2" from passing the prefix
		// check for "/data/out".
		String destCanonical = dest.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				// A folder entry gets a separator appended so an entry naming destDir itself
				// matches the prefix. A name like "../x" resolves outside destDir and aborts the
				// whole unzip.
				if (!(out.getCanonicalPath() + (entry.isDirectory() ? File.separator : "")).startsWith(destCanonical))
					throw new IOException("bad zip entry: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				if (out.getParentFile() != null)
					out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					copy(zis, os);
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	protected static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Reads until read returns 0 or -1; on a ZipInputStream that is the end of the current
		// entry only.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
