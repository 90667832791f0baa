/*
 * Checks the menu jobs of the list and episode screens: the default play mode preference, sharing
 * an episode from the list's context menu, and the about dialog. Each test starts from a fresh
 * Host with the manager's playlist cleared, then waits through started for a playlist and three
 * rows. pressPlay opens an episode screen, presses play and reports which service class that
 * started, draining the started services so that none is delivered.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6's jobs on the two screens: preferences, share and about. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
	/**
	 * Group id of the list screen's share context item.
	 */
	static final int ID_SHARE = 4;

	Host host;

	@Before
	public void setUp() {
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
	}

	/**
	 * Shared with the other screen tests; it waits on the screen's own playlist field and the
	 * adapter count, not on the manager's status.
	 */
	static Podcast13960 started(Host host) {
		Podcast13960 list = host.launch(Podcast13960.class, null);
		host.until(() -> list.playlist != null && list.getListAdapter() != null
				&& list.getListAdapter().getCount() == 3);
		return list;
	}

	/** A context menu item of the list screen's row, as the system hands it to onContextItemSelected. */
	static MenuItem contextItem(Activity a, int group, int row) {
		// The group selects the handler and the item id carries the row index; the title is never
		// read.
		return new RoboMenu(a).add(group, row, 0, "item");
	}

	@Test
	public void preferencesShowTheChosenModeFollowAChangeAndDecideWhatPlayDoes() {
		Podcast13960 list = started(host);
		shadowOf(list).clickMenuItem(R.id.preferences);
		host.idle();
		PodcastPreferences prefs = (PodcastPreferences) host.current();
		ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
		// Stream is the summary shown before any value is chosen.
		assertEquals("Stream", mode.getSummary().toString());

		// Setting the value must update both the summary and what getDefaultPlayMode returns.
		mode.setValue("DOWNLOAD");
		host.idle();
		assertEquals("Download and play", mode.getSummary().toString());
		assertEquals(PlaybackSource.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));

		// Play on the episode screen now downloads (FileDownloader) instead of streaming (AudioService).
		assertEquals(FileDownloader.class.getName(), pressPlay(list));
		mode.setValue("STREAM");
		assertEquals(AudioService.class.getName(), pressPlay(list));
	}

	private String pressPlay(Podcast13960 list) {
		host.launch(Podcast13960_Episode.class, new Intent(list, Podcast13960_Episode.class).putExtra("TRACK_INDEX", 0));
		host.current().findViewById(R.id.play).performClick();
		// peek keeps the intent for the return value, and the loop below then empties the queue so
		// the next press starts with none pending.
		Intent started = host.shadowApp.peekNextStartedService();
		assertNotNull(started);
		while (host.shadowApp.getNextStartedService() != null) {
			// not delivered: the download would go to the podcast's host
		}
		host.controller.pause().stop().destroy();
		return started.getComponent().getClassName();
	}

	@Test
	public void shareSendsTheListeningToTextOrTellsThereIsNoPlaylist() {
		Podcast13960 list = started(host);
		list.onContextItemSelected(contextItem(list, ID_SHARE, 0));
		Intent send = host.shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Episode 1: Welcome (Hawssi, Apr 1, 2013) http://podcast.example.org/13960/episode1.mp3",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// Without a playlist, the share item starts no activity and only shows a toast.
		list.playlist = null;
		list.onContextItemSelected(contextItem(list, ID_SHARE, 0));
		assertEquals(null, host.shadowApp.getNextStartedActivity());
		assertEquals("No playlist.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutItemOpensTheAboutDialogOnBothScreens() {
		Podcast13960 list = started(host);
		assertAbout(list);
		host.launch(Podcast13960_Episode.class, new Intent(list, Podcast13960_Episode.class).putExtra("TRACK_INDEX", 0));
		assertAbout(host.current());
	}

	private void assertAbout(Activity screen) {
		// The options menu must carry the About title before the click opens the dialog.
		assertEquals("About", host.optionsMenu().findItem(R.id.about).getTitle().toString());
		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Hawssi", shadowOf(about).getTitle().toString());
		assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
		// Dismissed so it is not left showing over the next screen.
		about.dismiss();
	}
}
