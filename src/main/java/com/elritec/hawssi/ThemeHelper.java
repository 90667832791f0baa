package com.elritec.hawssi;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * Maps a style name to the action bar display options it stands for.
 */
public class ThemeHelper
{
	public ThemeHelper()
	{
	}

	/**
	 * "classic" shows the home icon and the title; any other name shows the title only.
	 */
	public int getStyle(Context context, String name)
	{
		int options = ActionBar.DISPLAY_SHOW_TITLE;
		// The match is exact and case-sensitive, and a null name gives the title only.
		if ("classic".equals(name))
		{
			options |= ActionBar.DISPLAY_SHOW_HOME;
		}
		return options;
	}
}
