package com.torrofen.utils;

/**
 * Thrown when a path is not a directory that can be listed. The message is the path, so it can be
 * shown to the user as it is.
 */
public class DirectoryNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DirectoryNotFoundException(String path)
	{
		super(path);
	}
}
