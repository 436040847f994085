package com.torrofen.utils;

import java.util.Objects;

/**
 * Lets through the files with one extension, and every directory so that one can still browse.
 */
public class OSFileFilter
{
	private final String m_extension;
	private final String m_description;

	public OSFileFilter(String extension, String description)
	{
		m_extension = extension;
		m_description = description;
	}

	public boolean accept(OSFileList.OSFileListElement file)
	{
		return file.type == OSFileList.DirectoryType || file.name.endsWith("."+m_extension);
	}

	public String getExtension()
	{
		return m_extension;
	}

	// The text shown in the filter combo.
	@Override
	public String toString()
	{
		return m_description;
	}

	// The chooser makes a new accept-all filter on every call, so filters are found again by value.
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof OSFileFilter))
			return false;

		OSFileFilter filter = (OSFileFilter)other;

		return Objects.equals(m_extension, filter.m_extension) && Objects.equals(m_description, filter.m_description);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_extension, m_description);
	}
}
