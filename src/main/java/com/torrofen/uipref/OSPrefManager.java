package com.torrofen.uipref;

import java.util.Map;
import java.util.TreeMap;

/**
 * The window bounds of a program, by key. One manager is shared by the whole program, so what one
 * window stores the next one reads.
 */
public class OSPrefManager
{
	private static final OSPrefManager m_default = new OSPrefManager();

	private final Map<String, OSWindowRectangle> m_rectangles = new TreeMap<String, OSWindowRectangle>();

	public static OSPrefManager getDefault()
	{
		return m_default;
	}

	// null when nothing was stored under the key.
	public OSWindowRectangle getRectangle(String key)
	{
		return m_rectangles.get(key);
	}

	public void addRectangle(String key, OSWindowRectangle rect)
	{
		m_rectangles.put(key, rect);
	}

	// The file name is taken relative to the working directory.
	public OSPrefStream getStream(String fileName)
	{
		return new OSPrefStream(fileName, m_rectangles);
	}
}
