package com.quaviro.sled.io;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.util.MimeMap;
import com.quaviro.sled.util.UriUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** File names, sizes, icons and copies. Methods report failure by their result instead of throwing. */
public class FileUtil {

	/** Extension without the dot in lower case ("pdf"), "" when the name has none. */
	public static String getFileExtentions(String name) {
		String ext = getFileExtentionsWithoutCase(name);
		return ext.toLowerCase(Locale.US);
	}

	/** Extension without the dot, case kept. */
	public static String getFileExtentionsWithoutCase(String name) {
		if (name == null)
			return "";
		String fileName = getFileName(name);
		int q = fileName.indexOf('?');
		if (q >= 0)
			fileName = fileName.substring(0, q);
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/** The name after the last "/" or "\". */
	public static String getFileName(String path) {
		if (path == null)
			return "";
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? path : path.substring(i + 1);
	}

	/** Same as getFileName. */
	public static String fileName(String path) {
		return getFileName(path);
	}

	public static String getNameWithoutExt(String name) {
		String fileName = getFileName(name);
		int dot = fileName.lastIndexOf('.');
		return dot <= 0 ? fileName : fileName.substring(0, dot);
	}

	/** "a/b/photo.jpg" + ".compress" gives "a/b/photo.compress.jpg". */
	public static String insertFileNameEnd(String path, String insert) {
		if (path == null)
			return null;
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		int dot = path.lastIndexOf('.');
		if (dot <= slash + 1)
			return path + insert;
		return path.substring(0, dot) + insert + path.substring(dot);
	}

	public static String getMimeType(String path) {
		return MimeMap.getMimeType(getFileExtentions(path));
	}

	/** Size in bytes as text, e.g. "512B", "1.5K", "2.31M", "1.02G". */
	public static String getFileSize(long size) {
		if (size < 0)
			size = 0;
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024)
			return size + "B";
		if (size < 1024L * 1024)
			return df.format(size / 1024d) + "K";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / 1024d / 1024) + "M";
		return df.format(size / 1024d / 1024 / 1024) + "G";
	}

	/** Size with the caller's unit names for megabytes, kilobytes and bytes (gigabytes shown in megabytes). */
	public static String getFileSize(long size, String mUnit, String kUnit, String bUnit) {
		if (size < 0)
			size = 0;
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024)
			return size + bUnit;
		if (size < 1024L * 1024)
			return df.format(size / 1024d) + kUnit;
		return df.format(size / 1024d / 1024) + mUnit;
	}

	private static final Pattern SIZE_PATTERN = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([KMGT]?)I?B?", Pattern.CASE_INSENSITIVE);

	/** Parses a size text ("2048", "1.5K", "2.31 MB") into bytes, 0 when unreadable. */
	public static long resolveFileSize(String size) {
		if (TextUtils.isEmpty(size))
			return 0;
		Matcher m = SIZE_PATTERN.matcher(size.trim());
		if (!m.matches())
			return 0;
		double value = Double.parseDouble(m.group(1));
		String unit = m.group(2).toUpperCase(Locale.US);
		if ("K".equals(unit))
			value *= 1024;
		else if ("M".equals(unit))
			value *= 1024d * 1024;
		else if ("G".equals(unit))
			value *= 1024d * 1024 * 1024;
		else if ("T".equals(unit))
			value *= 1024d * 1024 * 1024 * 1024;
		return (long) value;
	}

	/** An existing, readable, non-empty file. */
	public static boolean isValid(File file) {
		return file != null && file.isFile() && file.canRead() && file.length() > 0;
	}

	/** Makes sure the folder exists. */
	public static boolean checkDirFile(File dir) {
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}

	/** Makes sure the file's folder exists. */
	public static boolean checkParentFile(File file) {
		return file != null && (file.getParentFile() == null || checkDirFile(file.getParentFile()));
	}

	public static boolean copyFile(String src, String dest) {
		try {
			File destFile = new File(dest);
			checkParentFile(destFile);
			InputStreamUtil.saveToFile(new FileInputStream(src), dest);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists())
			return false;
		if (file.isDirectory())
			return deleteFolder(file);
		return file.delete();
	}

	public static boolean deleteFolder(File dir) {
		if (dir == null || !dir.exists())
			return false;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteFolder(child);
				else
					child.delete();
			}
		}
		return dir.delete();
	}

	public static byte[] File2byte(String path) {
		try {
			return InputStreamUtil.readBytes(new FileInputStream(path));
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/** A raw resource holding JSON; an empty object when it cannot be read. */
	public static JSONObject readRawFile(int rawId) {
		try {
			InputStream is = BaseApplication.Instance.getResources().openRawResource(rawId);
			return new JSONObject(InputStreamUtil.readToEnd(is));
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/** Lets the media store (gallery) know about a new file. */
	public static void updateGallery(Context context, String path) {
		if (context == null || path == null)
			return;
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	/** Opens a local file in an app that handles its type; a toast when there is none. */
	public static void openFile(Context context, String path) {
		if (context == null || path == null)
			return;
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = UriUtil.fromFile(context, file);
		intent.setDataAndType(uri, getMimeType(path));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				intent.setDataAndType(uri, "*/*");
				context.startActivity(Intent.createChooser(intent, file.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e2) {
				Toast.makeText(context, file.getName(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Kind of file by extension, used to pick an icon: dir, doc, xls, ppt, pdf, txt, image, audio, video, zip, apk, html or unkonw. */
	public static String getFileType(String name) {
		String ext = "." + getFileExtentions(name);
		if (".dir".equals(ext) || (name != null && name.endsWith("/")))
			return "dir";
		if (ext.matches("\\.(doc|docx|wps|rtf)"))
			return "doc";
		if (ext.matches("\\.(xls|xlsx|et|csv)"))
			return "xls";
		if (ext.matches("\\.(ppt|pptx|dps)"))
			return "ppt";
		if (".pdf".equals(ext))
			return "pdf";
		if (ext.matches("\\.(txt|log|md)"))
			return "txt";
		if (ext.matches("\\.(jpg|jpeg|png|gif|bmp|webp)"))
			return "image";
		if (ext.matches("\\.(mp3|amr|wav|aac|m4a|ogg|flac)"))
			return "audio";
		if (ext.matches("\\.(mp4|3gp|avi|mov|mkv|rmvb|flv|wmv)"))
			return "video";
		if (ext.matches("\\.(zip|rar|7z|tar|gz)"))
			return "zip";
		if (".apk".equals(ext))
			return "apk";
		if (ext.matches("\\.(htm|html)"))
			return "html";
		return "unkonw";
	}

	/** Small icon drawable "file_ic1_&lt;type&gt;" for the name, the unknown-file icon when absent. */
	public static int getFileIconByName(String name) {
		return iconFor("file_ic1_", name);
	}

	/** Large icon drawable "file_ic2_&lt;type&gt;", falling back to the small one. */
	public static int getFileLargeIconByName(String name) {
		int id = iconId("file_ic2_" + getFileType(name));
		return id != 0 ? id : getFileIconByName(name);
	}

	protected static int iconFor(String prefix, String name) {
		int id = iconId(prefix + getFileType(name));
		return id != 0 ? id : R.drawable.file_ic1_unkonw;
	}

	protected static int iconId(String drawableName) {
		if (BaseApplication.Instance == null)
			return 0;
		return BaseApplication.Instance.getResources().getIdentifier(drawableName, "drawable", BaseApplication.Instance.getPackageName());
	}
}
