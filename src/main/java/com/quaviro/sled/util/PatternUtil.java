package com.quaviro.sled.util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text patterns of rich content.
 * <ul>
 * <li>a mention is "@" followed by a JSON object with "id" and "name" (group 1 is the JSON);</li>
 * <li>a file reference is "[file]...[/file]" around a path or a JSON object with "name" (group 1);</li>
 * <li>a link is an http(s)/ftp URL or one starting with "www." (group 1 is the whole link).</li>
 * </ul>
 */
public class PatternUtil {
	public static final Pattern LINK_AT_PATTERN = Pattern.compile("@(\\{[^{}]*\\})");
	public static final Pattern LINK_FILE_PATTERN = Pattern.compile("\\[file\\](.+?)\\[/file\\]");
	public static final Pattern LINK_PATTERN = Pattern.compile(
			"((?:(?:https?|ftp)://|www\\.)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+)");
	public static final Pattern CHINESE_CHAR_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");

	/** Ids of the mentions in the text, in order, without repeats. */
	public static List<String> getLinkAtIds(String content) {
		List<String> ids = new ArrayList<>();
		if (content == null)
			return ids;
		Matcher matcher = LINK_AT_PATTERN.matcher(content);
		while (matcher.find()) {
			try {
				String id = new JSONObject(matcher.group(1)).optString("id", null);
				if (id != null && !ids.contains(id))
					ids.add(id);
			} catch (Exception ignored) {
			}
		}
		return ids;
	}
}
