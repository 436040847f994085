package com.torrofen.utils;

/**
 * The entries of one directory. The entry types are OSFileChooser's own closed set, so they are
 * compared with == like every other constant of the chooser.
 */
public class OSFileList
{
	public static final OSFileChooser.OSFileChooserType FileType = OSFileChooser.FileType;
	public static final OSFileChooser.OSFileChooserType DirectoryType = OSFileChooser.DirectoryType;

	public OSFileListElement[] contents;

	public OSFileList(OSFileListElement[] contents)
	{
		this.contents = contents;
	}

	/**
	 * Ordered by name, so a sorted listing is alphabetical.
	 */
	public static class OSFileListElement implements Comparable<OSFileListElement>
	{
		public String name;
		public OSFileChooser.OSFileChooserType type;

		public OSFileListElement()
		{
		}

		@Override
		public int compareTo(OSFileListElement other)
		{
			return name.compareTo(other.name);
		}
	}
}
