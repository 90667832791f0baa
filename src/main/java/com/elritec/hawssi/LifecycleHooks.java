package com.elritec.hawssi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Points in the activities' lifecycles. Only runAction does something; the other hooks are
 * where the screens would share lifecycle work, and no caller depends on them.
 */
public class LifecycleHooks
{
	private LifecycleHooks()
	{
	}

	/** Runs the action on the calling (UI) thread. */
	public static void runAction(Activity activity, Runnable action)
	{
		// A null action is ignored. The activity argument is not used.
		if (action != null)
		{
			action.run();
		}
	}

	/**
	 * Empty, like every hook below. Calling any of them has no effect.
	 */
	public static void onCreate(Activity activity)
	{
	}

	public static void setupLayout(Activity activity, LinearLayout rootLayout)
	{
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onRestart()
	{
	}

	public static void onDestroy(Activity activity)
	{
	}

	public static void onBackPressed(Activity activity)
	{
	}
}
