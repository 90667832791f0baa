/*
 * Drives the podcast list screen and its playlist manager through Robolectric. It checks how the
 * episode list is loaded from the saved file or expanded from the resource arrays, then saved,
 * refreshed, shown, opened and recreated. Each test starts from a fresh Host with the manager's
 * current playlist cleared, launches the list screen and uses host.until to wait for the manager's
 * status and the adapter rows to settle. Outcomes are read from the manager's broadcasts, matched
 * by an action prefix plus a suffix, and from the rows the adapter renders. The static save and
 * load helpers let a test plant a saved file of a chosen age before launch.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3's jobs: the episode list loaded, expanded, saved, refreshed, opened and recreated. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
	/**
	 * Name of the saved playlist in the app's private files directory; the first-start test relies
	 * on it being absent before launch.
	 */
	static final String FILE = "Podcast13960_playlist.json";
	/**
	 * Prefix of the manager's broadcast actions; last and count append a suffix such as
	 * PLAYLIST_EXPANDED to it.
	 */
	static final String BROADCAST = "com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.";
	/**
	 * Extra on the not-loaded and error broadcasts that names the reason, read as a string such as
	 * NOT_FOUND, STALE or ERROR_LOADING.
	 */
	static final String STATUS = "com.elritec.hawssi.PlaylistManager.extra.STATUS";
	/**
	 * Titles the resource arrays expand to, in list order; rows equal to these mean the arrays
	 * were expanded rather than a saved file loaded.
	 */
	static final List<String> EPISODES = Arrays.asList("Episode 1: Welcome", "Episode 2: On the road",
			"Episode 3: Coming home");
	/**
	 * One hour in milliseconds, used to date planted files 23 or 25 hours back, on either side of
	 * the age at which the tests expect a saved playlist to count as stale.
	 */
	static final long HOUR = 3600000L;

	Host host;

	@Before
	public void setUp() {
		// The manager's current playlist is static and outlives each test, so it is cleared first
		// to keep one test's playlist from reaching the next.
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
	}

	@Test
	public void firstStartExpandsFromTheArraysShowsEveryEpisodeAndSavesThem() {
		assertFalse(new File(host.app.getFilesDir(), FILE).exists());
		Podcast13960 list = host.launch(Podcast13960.class, null);
		// Both conditions are awaited: the file check below needs the save done, and the row check
		// needs the adapter filled.
		host.until(() -> status() == PlaylistStatus.SAVED && rows(list).size() == 3);

		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		assertNotNull(last("PLAYLIST_EXPANDED"));
		assertEquals(EPISODES, rows(list));
		assertTrue(new File(host.app.getFilesDir(), FILE).exists());
	}

	@Test
	public void freshSavedPlaylistLoadsWithoutExpandingAndAStaleOneIsExpandedAgain() throws IOException {
		// 23 hours old, so still fresh: the rows must read Saved 1 to Saved 3, not the arrays'
		// titles, and no expansion may be broadcast.
		long built = System.currentTimeMillis() - 23 * HOUR;
		save(host, "Saved ", built);
		Podcast13960 list = host.launch(Podcast13960.class, null);
		host.until(() -> rows(list).size() == 3 && status() == PlaylistStatus.SAVED);

		assertEquals(Arrays.asList("Saved 1", "Saved 2", "Saved 3"), rows(list));
		assertNotNull(last("PLAYLIST_LOADED"));
		assertNull(last("PLAYLIST_EXPANDED"));
		// The list screen saves what it loaded; the file keeps the age of the playlist, not of the save.
		assertEquals(built, load(host).timestamp);

		// A day later the list screen comes back: the saved file is stale, so the arrays are expanded again.
		save(host, "Saved ", System.currentTimeMillis() - 25 * HOUR);
		// Taking the same activity through pause, stop, restart and resume makes the list load
		// again, and this time it finds a 25-hour-old file.
		host.controller.pause().stop().restart().resume();
		host.until(() -> EPISODES.equals(rows(list)) && status() == PlaylistStatus.SAVED);
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
	}

	@Test
	public void refreshExpandsAgainShowingProgressUntilExpanded() {
		Podcast13960 list = started();
		// Counted before the tap so the wait below ends only on a new expansion, not on the one
		// from start-up.
		int expansions = count("PLAYLIST_EXPANDED");

		shadowOf(list).clickMenuItem(R.id.refresh);
		// Right after the tap, before the manager has finished, the refresh item carries a
		// progress action view; it is expected to be gone once the expansion arrives.
		assertNotNull(progress(list));
		host.until(() -> count("PLAYLIST_EXPANDED") > expansions);

		assertNull(progress(list));
		assertEquals(EPISODES, rows(list));
	}

	@Test
	public void rowsShowTheCacheStatusOrElseTheSavedPosition() {
		Podcast13960 list = started();
		// Episode 1 gets a saved position of 90000 ms, which its row renders as 1:30, and episode
		// 2 gets a cache status, which its row shows instead of a position; episode 3 has neither
		// and shows an empty second line.
		list.audioCacheService.setProgress("http://podcast.example.org/13960/episode1.mp3", 90000);
		list.audioCacheService.setStatus("http://podcast.example.org/13960/episode2.mp3", CacheStatus.DOWNLOADED);
		host.idle();
		assertEquals(Arrays.asList("Stopped at 1:30", "Downloaded", ""), lines(list, android.R.id.text2));
	}

	@Test
	public void tappingARowOpensThatEpisodeAndANewIntentSwitchesIt() {
		Podcast13960 list = started();
		ListView lv = list.getListView();
		// Row 1 is the second episode, so the episode screen must show it as 2 of 3.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		host.idle();

		Podcast13960_Episode episode = (Podcast13960_Episode) host.current();
		assertEquals("Episode 2: On the road", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The second episode: stories from a journey.", text(episode, R.id.description_text));
		assertEquals("30:34", text(episode, R.id.time_total));
		String date = text(episode, R.id.date_text);
		// Only checks that the date is non-empty and lacks the substring 2013 08:00, so any other
		// rendering passes.
		assertTrue(date, date.length() > 0 && !date.contains("2013 08:00"));

		// Starting the episode screen from itself with TRACK_INDEX 2 must keep the same instance
		// (assertSame) and switch it to the third episode.
		episode.startActivity(new Intent(episode, Podcast13960_Episode.class).putExtra("TRACK_INDEX", 2));
		host.idle();
		assertSame(episode, host.current());
		assertEquals("Episode 3: Coming home", text(episode, R.id.title_text));
		assertEquals("3 of 3", text(episode, R.id.track_text));
	}

	@Test
	public void recreatedScreensKeepTheirEpisodesAndTrack() {
		Podcast13960 list = started();
		// recreate replaces the activity with a new instance, as a configuration change would, and
		// the new one must still list the three episodes.
		host.controller.recreate();
		host.idle();
		Podcast13960 recreated = (Podcast13960) host.current();
		assertNotSame(list, recreated);
		assertEquals(EPISODES, rows(recreated));

		ListView lv = recreated.getListView();
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		host.idle();
		// Recreating the episode screen opened from row 2 must keep it on the third episode.
		host.controller.recreate();
		host.idle();
		assertEquals("Episode 3: Coming home", text(host.current(), R.id.title_text));
		assertEquals("3 of 3", text(host.current(), R.id.track_text));
	}

	@Test
	public void managerErrorsEndInErrorStatusesAndTheListHidesItsProgress() {
		Podcast13960 list = started();
		// A bare LOAD sent straight to the manager after start-up is expected to end in
		// ERROR_LOADING together with an ERROR broadcast.
		host.app.startService(new Intent("com.elritec.hawssi.Podcast13960.PlaylistManager.action.LOAD", null,
				host.app, Podcast13960_PlaylistManager.class));
		// The status is set on the worker thread before the broadcast goes out.
		host.until(() -> status() == PlaylistStatus.ERROR_LOADING && last("ERROR") != null);
		assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(STATUS));

		shadowOf(list).clickMenuItem(R.id.refresh);
		assertNotNull(progress(list));
		// The playlist is gone before the manager gets to the EXPAND.
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		host.until(() -> status() == PlaylistStatus.ERROR_EXPANDING && progress(list) == null);
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(STATUS));
		// After the failed expand, the rows still show the episodes from before, so an error
		// leaves the adapter as it was.
		assertEquals(EPISODES, rows(list));
	}

	@Test
	public void unreadableSavedFileIsAnErrorAndTheListIsExpandedInstead() throws IOException {
		try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
			// Valid JSON that is not a playlist, written where the saved playlist lives.
			out.write("{\"not\": \"a playlist\"}".getBytes("UTF-8"));
		}
		Podcast13960 list = host.launch(Podcast13960.class, null);
		host.until(() -> rows(list).size() == 3 && status() == PlaylistStatus.SAVED);
		// The unreadable file is reported as ERROR_LOADING, and the list still reaches three rows
		// from the arrays.
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		assertEquals(EPISODES, rows(list));
	}

	/**
	 * Common start for most tests: launches the list screen and returns it once the playlist is
	 * saved and three rows show.
	 */
	private Podcast13960 started() {
		Podcast13960 list = host.launch(Podcast13960.class, null);
		host.until(() -> status() == PlaylistStatus.SAVED && rows(list).size() == 3);
		return list;
	}

	/** The progress view the refresh item of the shown options menu carries, or null. */
	private static View progress(Podcast13960 list) {
		try {
			// Read by reflection because refreshMenuItem is not reachable from the test; a lookup
			// or access failure becomes an AssertionError, so the test fails instead of going on.
			Field item = Podcast13960.class.getDeclaredField("refreshMenuItem");
			item.setAccessible(true);
			return ((MenuItem) item.get(list)).getActionView();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private PlaylistStatus status() {
		// Asks the manager for its status through the application context, so it works whichever
		// screen is showing.
		return Podcast13960_PlaylistManager.getStatus(host.app);
	}

	/**
	 * Scans every broadcast sent so far and keeps the last match, so a later broadcast of the same
	 * action wins; it returns null when none was sent, which tests use to show that an action
	 * never happened.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : host.shadowApp.getBroadcastIntents()) {
			if ((BROADCAST + action).equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	/**
	 * Counts every broadcast of the action since the test began; the refresh test compares it
	 * before and after.
	 */
	private int count(String action) {
		int n = 0;
		for (Intent i : host.shadowApp.getBroadcastIntents()) {
			n += (BROADCAST + action).equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	/** The first line of each row of the list, as the list shows it. */
	static List<String> rows(Podcast13960 list) {
		return lines(list, android.R.id.text1);
	}

	/**
	 * Renders each adapter row through getView and reads the TextView with the given id; with no
	 * adapter yet it returns an empty list, which lets the waits poll before loading finishes.
	 */
	static List<String> lines(Podcast13960 list, int line) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, list.getListView()).findViewById(line))
					.getText().toString());
		}
		return rows;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Saves the podcast's playlist as the manager does, with titles prefix + n, built at the given time. */
	static void save(Host host, String prefix, long built) throws IOException {
		android.content.res.Resources r = host.app.getResources();
		// Files, descriptions and types come from the same resource arrays the expansion uses, so
		// only the titles differ, and they show where the rows came from.
		Playlist p = new PlaylistExpander("494316_408968_13960", "Hawssi")
				.addTracks(r.getStringArray(R.array.Podcast13960_track_files),
						new String[] { prefix + 1, prefix + 2, prefix + 3 },
						r.getStringArray(R.array.Podcast13960_track_descriptions),
						r.getStringArray(R.array.Podcast13960_track_types))
				.build();
		PlaylistCache cache = new PlaylistCache(p);
		// Overwriting the timestamp sets the playlist's age; the fresh-file test expects this same
		// value back after the list screen saves the file again.
		cache.timestamp = built;
		// Mode 0 is MODE_PRIVATE, which replaces any existing file.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
			cache.write(out);
		}
	}

	static PlaylistCache load(Host host) throws IOException {
		PlaylistCache cache = new PlaylistCache();
		// Reads the file back in the same PlaylistCache format that save writes.
		cache.load(host.app, FILE);
		return cache;
	}
}
