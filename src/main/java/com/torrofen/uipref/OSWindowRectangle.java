package com.torrofen.uipref;

import java.awt.Rectangle;

/**
 * The bounds of a window or panel, kept by OSPrefManager.
 */
public class OSWindowRectangle extends Rectangle
{
	private static final long serialVersionUID = 1L;
}
