/*
 * Builds the about dialog, with the themed app name as its title and an OK button. The version
 * comes from the package manager, and when that lookup fails the dialog still opens, just without
 * a message.
 */
package com.elritec.hawssi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

public class DialogFactory
{
	private DialogFactory()
	{
	}

	/**
	 * The about dialog: the app's name as title, its version as message.
	 */
	public static Dialog createAboutDialog(Activity activity)
	{
		// Stays null when the package lookup throws, which leaves out the message below.
		String version = null;
		try
		{
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(UiHelper.getAppName(activity, UiHelper.getThemeId(activity)))
				.setPositiveButton(android.R.string.ok, null);
		if (version != null)
		{
			builder.setMessage(activity.getString(R.string.about_version, version));
		}
		return builder.create();
	}
}
