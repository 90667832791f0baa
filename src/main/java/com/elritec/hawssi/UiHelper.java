package com.elritec.hawssi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu work shared by the screens.
 */
public class UiHelper
{
	/** The dialog id both screens build the about dialog under. */
	private static final int DIALOG_ABOUT = 0;

	private UiHelper()
	{
	}

	/**
	 * @return the application's theme resource id (0 when it has none)
	 */
	public static int getThemeId(Context context)
	{
		return context.getApplicationInfo().theme;
	}

	/**
	 * @param homeAsUp whether the home icon leads up to the list screen
	 * @param displayOptions the options ThemeHelper.getStyle gives for the screen's style
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int displayOptions)
	{
		if (actionBar != null)
		{
			// setDisplayOptions replaces every option flag. Setting home-as-up after it keeps that
			// flag, and the other order would lose it.
			actionBar.setDisplayOptions(displayOptions);
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
			// Home is clickable only when it leads up. handleOptionsItem does the navigation.
			actionBar.setHomeButtonEnabled(homeAsUp);
		}
	}

	/**
	 * Shows the app name in the action bar of the activity.
	 */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId)
	{
		if (actionBar != null)
		{
			actionBar.setTitle(getAppName(activity, themeId));
		}
	}

	/**
	 * Shows the app name again, for a bar whose title may have been changed while the screen was
	 * away.
	 */
	public static void updateActionBar(ActionBar actionBar, int themeId)
	{
		if (actionBar != null)
		{
			// The bar's themed context is used because no activity is given here.
			actionBar.setTitle(getAppName(actionBar.getThemedContext(), themeId));
		}
	}

	/**
	 * @return the app's name; it is the same under every theme
	 */
	public static String getAppName(Context context, int themeId)
	{
		return context.getString(R.string.app_name);
	}

	public static void setTitle(ActionBar actionBar, CharSequence title)
	{
		if (actionBar != null)
		{
			actionBar.setTitle(title);
		}
	}

	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp)
	{
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(showTitle);
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		}
	}

	/**
	 * @return the index of the podcast's activity among the package's activities, or -1 when the
	 *         package has no activity of that name
	 */
	public static int findTitleIndex(Context context, String activityClassName)
	{
		ActivityInfo[] activities = getActivities(context);
		if (activities != null)
		{
			// The index only means something against this same activity list, which
			// getPodcastTitle reads again.
			for (int i = 0; i < activities.length; i++)
			{
				// Names are compared in full, so activityClassName must be the fully qualified
				// class name.
				if (activities[i].name.equals(activityClassName))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @return the label of the activity findTitleIndex found (the app's label when the activity
	 *         has none of its own), or the app name for an index that names no activity
	 */
	public static String getPodcastTitle(Context context, int index)
	{
		ActivityInfo[] activities = getActivities(context);
		if (activities != null && index >= 0 && index < activities.length)
		{
			return activities[index].loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(R.string.app_name);
	}

	private static ActivityInfo[] getActivities(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			return info.activities;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Null makes findTitleIndex give -1 and getPodcastTitle give the app name.
			return null;
		}
	}

	/**
	 * Adds the About item, once, to a screen's options menu.
	 */
	public static void addMenuItems(MenuInflater inflater, Menu menu, boolean addAbout)
	{
		// The findItem check keeps a menu built more than once from getting two About items.
		if (addAbout && menu.findItem(R.id.about) == null)
		{
			// CATEGORY_SECONDARY orders About after the screen's own items, and
			// SHOW_AS_ACTION_NEVER keeps it in the overflow.
			menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	/**
	 * Handles the items addMenuItems adds and the home icon: About shows the screen's about
	 * dialog, home leads up to the list screen.
	 * 
	 * @return whether the item was handled
	 */
	@SuppressWarnings("deprecation")
	public static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.about)
		{
			// Each screen must build its about dialog under id 0.
			activity.showDialog(DIALOG_ABOUT);
			return true;
		}
		// On the list screen itself, home is left unhandled and false is returned.
		if (id == android.R.id.home && !(activity instanceof Podcast13960))
		{
			Intent intent = new Intent(activity, Podcast13960.class);
			// CLEAR_TOP returns to the list screen already on the back stack instead of stacking a
			// second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
			return true;
		}
		return false;
	}
}
