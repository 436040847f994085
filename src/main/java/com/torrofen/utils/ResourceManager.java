/*
 * Loads the bundle once at construction; getString throws MissingResourceException for an absent
 * key rather than returning null.
 */
package com.torrofen.utils;

import java.util.ResourceBundle;

/**
 * The strings of one resource bundle.
 */
public class ResourceManager
{
	private final ResourceBundle m_bundle;

	public ResourceManager(String bundleName)
	{
		m_bundle = ResourceBundle.getBundle(bundleName);
	}

	public String getString(String key)
	{
		return m_bundle.getString(key);
	}
}
