package com.torrofen.utils;

import java.io.File;

/**
 * The local disk, through java.io.File.
 */
public class LocalOSFileBrowser implements OSFileBrowser
{
	@Override
	public char getSeparatorChar()
	{
		return File.separatorChar;
	}

	// Read on every call, so the home in force when a chooser is built is the one it gets.
	@Override
	public String getHomePath()
	{
		return System.getProperty("user.home");
	}

	// A new array on every call: the chooser rewrites the drives it is given.
	@Override
	public String[] getRootDrives()
	{
		File roots[] = File.listRoots();
		String drives[] = new String[roots.length];

		for(int i=0; i<roots.length; i++)
			drives[i] = roots[i].getPath();

		return drives;
	}

	@Override
	public OSFileList readDirectory(String path) throws DirectoryNotFoundException
	{
		File dir = new File(path);
		String names[] = dir.list();

		// list() gives null for a path that is missing, not a directory or not readable.
		if(names == null)
			throw new DirectoryNotFoundException(path);

		OSFileList.OSFileListElement elements[] = new OSFileList.OSFileListElement[names.length];

		for(int i=0; i<names.length; i++)
		{
			elements[i] = new OSFileList.OSFileListElement();
			elements[i].name = names[i];
			elements[i].type = new File(dir, names[i]).isDirectory() ? OSFileList.DirectoryType : OSFileList.FileType;
		}

		return new OSFileList(elements);
	}
}
