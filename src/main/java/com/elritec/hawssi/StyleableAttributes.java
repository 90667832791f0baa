package com.elritec.hawssi;

/**
 * The styleables the custom views read (res/values/attrs.xml).
 */
public class StyleableAttributes
{
	/** SlidingPanel's attributes; index 0 is the duration. */
	public static final int[] SlidingPanel = R.styleable.SlidingPanel;

	private StyleableAttributes()
	{
	}
}
