/*
 * Parses an INI file once, in the constructor, into an ordered map of sections, each an ordered
 * map from property name to trimmed value; the getters only read that map.
 */
package com.talrarex.ini;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an INI file: "[section]" headers, "name=value" properties, and comment lines that
 * start with ';' or '#'. Sections and properties keep the order of the file.
 */
public class INIFile
{
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

	public INIFile(String sFileName) throws IOException
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sFileName), StandardCharsets.UTF_8)))
		{
			Map<String, String> section = null;
			String sLine;
			while ((sLine = reader.readLine()) != null)
			{
				// Trimming first lets indented headers, comments and properties be recognised.
				sLine = sLine.trim();
				if (sLine.isEmpty() || sLine.startsWith(";") || sLine.startsWith("#"))
					continue;
				if (sLine.startsWith("[") && sLine.endsWith("]"))
				{
					// A header seen again reopens the earlier section, which keeps its first
					// position; "[]" names a section with an empty name.
					section = sections.computeIfAbsent(sLine.substring(1, sLine.length() - 1).trim(), k -> new LinkedHashMap<String, String>());
				}
				else if (section != null && sLine.indexOf('=') > 0)
				{
					// Lines before any header, and lines without '=' or starting with it, are
					// skipped. The split is at the first '=', so "a=b=c" gives name "a" and value
					// "b=c"; a repeated name overwrites the value but keeps its place.
					int i = sLine.indexOf('=');
					section.put(sLine.substring(0, i).trim(), sLine.substring(i + 1).trim());
				}
			}
		}
	}

	public String[] getAllSectionNames()
	{
		return sections.keySet().toArray(new String[0]);
	}

	public String[] getPropertyNames(String sSection)
	{
		Map<String, String> section = sections.get(sSection);
		return section == null ? new String[0] : section.keySet().toArray(new String[0]);
	}

	public String getStringProperty(String sSection, String sProperty)
	{
		Map<String, String> section = sections.get(sSection);
		return section == null ? null : section.get(sProperty);
	}
}
