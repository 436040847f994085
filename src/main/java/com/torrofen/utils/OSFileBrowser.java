package com.torrofen.utils;

/**
 * The file system that an OSFileChooser shows. Root drives and paths use the browser's own
 * separator.
 */
public interface OSFileBrowser
{
	public char getSeparatorChar();

	public String getHomePath();

	public String[] getRootDrives();

	public OSFileList readDirectory(String path) throws DirectoryNotFoundException;
}
