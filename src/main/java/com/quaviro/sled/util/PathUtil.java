package com.quaviro.sled.util;

public class PathUtil {
	public static final int MAX_FILE_NAME_LENGTH = 127;

	/** Joins two path/URL parts with exactly one "/" between them. */
	public static String combine(String path1, String path2) {
		if (path1 == null || path1.length() == 0)
			return path2;
		if (path2 == null || path2.length() == 0)
			return path1;
		boolean end = path1.endsWith("/") || path1.endsWith("\\");
		boolean start = path2.startsWith("/") || path2.startsWith("\\");
		if (end && start)
			return path1 + path2.substring(1);
		if (end || start)
			return path1 + path2;
		return path1 + "/" + path2;
	}

	/** Joins two parts with exactly one separator between them. */
	public static String combineWithSeparator(char separator, String path1, String path2) {
		if (path1 == null || path1.length() == 0)
			return path2;
		if (path2 == null || path2.length() == 0)
			return path1;
		boolean end = path1.charAt(path1.length() - 1) == separator;
		boolean start = path2.charAt(0) == separator;
		if (end && start)
			return path1 + path2.substring(1);
		if (end || start)
			return path1 + path2;
		return path1 + separator + path2;
	}

	/** The last part of a path or URL (after the last "/" or "\"). */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? path : path.substring(i + 1);
	}

	/** Replaces characters file systems refuse and keeps the name (with its extension) short enough. */
	public static String limitFileName(String name) {
		if (name == null)
			return null;
		name = name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
		if (name.length() <= MAX_FILE_NAME_LENGTH)
			return name;
		int dot = name.lastIndexOf('.');
		String ext = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
		return name.substring(0, MAX_FILE_NAME_LENGTH - ext.length()) + ext;
	}
}
