package com.elritec.hawssi;

import android.app.Activity;

/**
 * Only static members. The private constructor prevents instances.
 */
public class ScreenHelper
{
	private ScreenHelper()
	{
	}

	/**
	 * Called once the screen's layout is set. Nothing in this app depends on the screen's size,
	 * so there is nothing to prepare.
	 */
	public static void init(Activity activity)
	{
	}
}
