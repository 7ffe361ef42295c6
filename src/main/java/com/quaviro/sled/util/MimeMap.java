package com.quaviro.sled.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** File suffixes and MIME types. */
public class MimeMap {
	protected static final Map<String, String> EXTRA = new HashMap<>();

	static {
		String[][] m = {{"doc", "application/msword"},
				{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
				{"xls", "application/vnd.ms-excel"},
				{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
				{"ppt", "application/vnd.ms-powerpoint"},
				{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
				{"pdf", "application/pdf"}, {"txt", "text/plain"}, {"html", "text/html"}, {"htm", "text/html"},
				{"zip", "application/zip"}, {"rar", "application/x-rar-compressed"}, {"apk", "application/vnd.android.package-archive"},
				{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"}, {"bmp", "image/bmp"},
				{"mp3", "audio/mpeg"}, {"amr", "audio/amr"}, {"wav", "audio/x-wav"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"},
				{"avi", "video/x-msvideo"}, {"mov", "video/quicktime"}};
		for (String[] p : m)
			EXTRA.put(p[0], p[1]);
	}

	/** The usual suffix (without dot) for a MIME type, "" when unknown. */
	public static String getSuffixName(String mimeType) {
		if (mimeType == null)
			return "";
		String type = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		if (ext != null)
			return ext;
		for (Map.Entry<String, String> e : EXTRA.entrySet())
			if (e.getValue().equals(type))
				return e.getKey();
		return "";
	}

	/** The MIME type for a suffix (with or without dot), "*&#47;*" when unknown. */
	public static String getMimeType(String suffix) {
		if (suffix == null)
			return "*/*";
		String ext = suffix.startsWith(".") ? suffix.substring(1) : suffix;
		ext = ext.toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null)
			type = EXTRA.get(ext);
		return type == null ? "*/*" : type;
	}
}
