package com.quaviro.sled.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads action parameters written in INI form, e.g.
 * "[RequestAnswer]\r\n key=hello \r\n params=p1 \r\n withUI=1": sections in brackets, then
 * key=value lines (split at the first '=', both sides trimmed). Lines starting with ';' or '#' are
 * comments. Sections keep their order.
 */
public class IniReader {
	protected final Map<String, Properties> sections = new LinkedHashMap<>();
	protected String currentSecion;

	public IniReader(String content) {
		if (content == null)
			return;
		try {
			read(new BufferedReader(new StringReader(content)));
		} catch (IOException ignored) {
		}
	}

	protected void read(BufferedReader reader) throws IOException {
		String line;
		Properties current = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				currentSecion = line.substring(1, line.length() - 1).trim();
				current = sections.get(currentSecion);
				if (current == null) {
					current = new Properties();
					sections.put(currentSecion, current);
				}
				continue;
			}
			if (current == null)
				continue;
			int eq = line.indexOf('=');
			if (eq <= 0)
				continue;
			current.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	/** Name of the section read last. */
	public String getCurrentSecion() {
		return currentSecion;
	}

	public Map<String, Properties> getSections() {
		return sections;
	}

	public boolean containSection(String section) {
		return sections.containsKey(section);
	}

	public String getValue(String section, String key) {
		Properties p = sections.get(section);
		return p == null ? null : p.getProperty(key);
	}
}
