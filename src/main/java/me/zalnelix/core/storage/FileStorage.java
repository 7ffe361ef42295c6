/*
 * Keeps string values as one file each in a folder, and copies that folder's regular files to and
 * from named backup folders. Each key becomes a file through fileOf, so get, put, append, rename,
 * size and delete all act on that one file, and getKeys decodes the file names back into keys.
 * Every public method that touches files is synchronized on the instance, so calls through one
 * FileStorage run one at a time. read, write, copyFiles and deleteDir are the shared low-level
 * steps.
 */
package me.zalnelix.core.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * Storage kept as one UTF-8 file per key in a folder (key names are URL-encoded into file names).
 * Backups are copies of the folder's files under "&lt;dir&gt;.backup/&lt;name&gt;".
 */
public class FileStorage implements Storage {
	protected final File dir;
	protected final int version;

	public FileStorage(String dirPath, int version) {
		this.dir = new File(dirPath);
		this.version = version;
		// Creates the folder at once; a failure here is not reported, and write calls mkdirs again
		// before each write.
		dir.mkdirs();
	}

	protected File fileOf(String key) {
		try {
			// URL encoding makes any key a single file name, e.g. the key "a/b c" becomes the file
			// "a%2Fb+c", which getKeys decodes back.
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (IOException e) {
			// Only the unsupported-charset case can reach here, since UnsupportedEncodingException
			// is an IOException subclass.
			throw new IllegalArgumentException(e);
		}
	}

	protected File backupDir(String name) {
		// The backup root sits beside the folder, not inside it, so clear and getKeys never see
		// backups; e.g. the folder /data/s gives /data/s.backup/name.
		return new File(dir.getAbsolutePath() + ".backup", name);
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public synchronized boolean has(String key) {
		return fileOf(key).isFile();
	}

	@Override
	public synchronized String get(String key) {
		File f = fileOf(key);
		// A missing key and an unreadable file both give null.
		if (!f.isFile())
			return null;
		try {
			return new String(read(f), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public synchronized boolean put(String key, String value) {
		return write(fileOf(key), value, false);
	}

	@Override
	public synchronized boolean append(String key, String value) {
		return write(fileOf(key), value, true);
	}

	@Override
	public synchronized Set<String> getKeys() {
		Set<String> keys = new HashSet<>();
		// Subfolders are skipped, so only regular files count as keys.
		String[] names = dir.list();
		if (names != null)
			for (String n : names) {
				try {
					if (new File(dir, n).isFile())
						keys.add(URLDecoder.decode(n, "UTF-8"));
				} catch (IOException ignored) {
				}
			}
		return keys;
	}

	@Override
	public synchronized void clear() {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile())
					f.delete();
	}

	@Override
	public synchronized void backup(String name) {
		File target = backupDir(name);
		// Any older backup of the same name is removed first, so no stale file survives into the
		// new one.
		deleteDir(target);
		target.mkdirs();
		copyFiles(dir, target);
	}

	@Override
	public synchronized void recover(String name) {
		File source = backupDir(name);
		if (!source.isDirectory())
			return;
		// Current keys are wiped before copying, so keys absent from the backup are gone
		// afterwards; with no such backup, nothing is changed.
		clear();
		copyFiles(source, dir);
	}

	@Override
	public synchronized boolean rename(String oldName, String newName) {
		File from = fileOf(oldName);
		File to = fileOf(newName);
		if (!from.isFile())
			return false;
		// File.renameTo can fail when the target exists, so an existing target key is deleted
		// first and its value is replaced.
		if (to.exists())
			to.delete();
		return from.renameTo(to);
	}

	@Override
	public synchronized long size(String name) {
		File f = fileOf(name);
		// A missing key has size 0, the same as an empty value.
		return f.isFile() ? f.length() : 0;
	}

	@Override
	public synchronized boolean delete(String key) {
		return fileOf(key).delete();
	}

	@Override
	public synchronized boolean removeBackup(String name) {
		return deleteDir(backupDir(name));
	}

	@Override
	public File getStorageDir() {
		return dir;
	}

	protected static byte[] read(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads in 8 KB chunks until the end of the stream, holding the whole file in memory.
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	protected boolean write(File f, String value, boolean append) {
		// Recreates the folder in case it was removed after construction.
		dir.mkdirs();
		try {
			OutputStream os = new FileOutputStream(f, append);
			try {
				// A null value is written as an empty string, so put creates an empty file and
				// append adds nothing.
				os.write((value == null ? "" : value).getBytes("UTF-8"));
			} finally {
				os.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	protected static void copyFiles(File from, File to) {
		File[] files = from.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (!f.isFile())
				continue;
			try {
				OutputStream os = new FileOutputStream(new File(to, f.getName()));
				try {
					os.write(read(f));
				} finally {
					os.close();
				}
			} catch (IOException e) {
				// A failed copy stops the loop, so a backup or recover can be left with only some
				// of the files.
				throw new IllegalStateException("Could not copy " + f.getName(), e);
			}
		}
	}

	protected static boolean deleteDir(File d) {
		// A missing directory returns false; subfolders are removed depth first because
		// File.delete only removes empty directories.
		if (!d.exists())
			return false;
		File[] files = d.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					deleteDir(f);
				else
					f.delete();
		return d.delete();
	}
}
