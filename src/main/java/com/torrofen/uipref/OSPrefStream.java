/*
 * Holds the manager's own map, not a copy, so writeOptions writes every rectangle added up to that
 * call, even after getStream.
 */
package com.torrofen.uipref;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Writes a manager's rectangles to a properties file, one line a key: key=x,y,width,height.
 */
public class OSPrefStream
{
	private final String m_fileName;
	private final Map<String, OSWindowRectangle> m_rectangles;

	OSPrefStream(String fileName, Map<String, OSWindowRectangle> rectangles)
	{
		m_fileName = fileName;
		m_rectangles = rectangles;
	}

	public void writeOptions() throws IOException
	{
		Properties options = new Properties();

		for(Map.Entry<String, OSWindowRectangle> entry : m_rectangles.entrySet())
		{
			OSWindowRectangle rect = entry.getValue();
			options.setProperty(entry.getKey(), rect.x+","+rect.y+","+rect.width+","+rect.height);
		}

		// Opening the file truncates it, so only the current map's keys remain; the stream closes
		// even if store throws.
		try(OutputStream out = new FileOutputStream(m_fileName))
		{
			options.store(out, null);
		}
	}
}
