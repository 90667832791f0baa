/*
 * Shows the preference screen from podcast_prefs and keeps each list preference's summary equal to
 * its chosen entry. The listener on the default SharedPreferences is registered in onResume and
 * removed in onPause, so it only runs while the screen is visible. getDefaultPlayMode lets other
 * components read the stored play mode without this activity.
 */
package com.elritec.hawssi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setDisplayOptions(actionBar, true, false);
			UiHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}
		
		// Kept so onResume can refresh the play mode summary.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Refreshed on every resume, because changes made while paused never reach the listener.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		// Set up our listener:
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref != null)
		{
			pref.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	protected void onPause()
	{
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = findPreference(key);
		// findPreference returns null for keys not on this screen, and instanceof is false for
		// null, so such keys and non-list preferences are ignored.
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference)pref;
			pref.setSummary(listPref.getEntry());
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		LifecycleHooks.onStop(this);
	}

	public static PlaybackSource getDefaultPlayMode(Context context)
	{
		PlaybackSource result = PlaybackSource.STREAM;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref != null)
		{
			// STREAM is used when nothing is stored; a stored value must be a PlaybackSource name.
			result = PlaybackSource.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlaybackSource.STREAM.name()));			
		}
		return result;
	}

}
