/*
 * Checks Podcast13960_PlaylistManager's playlist file. One test builds a playlist from the app's
 * track resources, saves it through the SAVE action, reads it back and compares every field. The
 * other writes files with chosen timestamps through PlaylistJobsTest.save and starts the LOAD
 * action with a maximum age. The status that comes back must be fresh, stale or a loading error.
 * Each step waits through host.until, so it fails after ten seconds of real time if the manager
 * never reports.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist file: saved by the manager and read back, and how LOAD judges its age and its bytes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistCacheTest {
	/**
	 * Actions use this prefix and extras the one below; the two strings differ.
	 */
	static final String ACTION = "com.elritec.hawssi.Podcast13960.PlaylistManager.action.";
	static final String EXTRA = "com.elritec.hawssi.PlaylistManager.extra.";

	Host host;

	@Before
	public void setUp() {
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
	}

	@Test
	public void savedPlaylistReadsBackWithItsTracksCurrentTrackAndTimestamp() throws IOException {
		Resources r = host.app.getResources();
		Playlist saved = new PlaylistExpander("494316_408968_13960", "Hawssi")
				.setDescription("About").setLink("http://podcast.example.org/13960/")
				.setPublishedDate("Mon, 01 Apr 2013 08:00:00 +0000").setImage("image.png")
				.addTracks(r.getStringArray(R.array.Podcast13960_track_files),
						r.getStringArray(R.array.Podcast13960_track_titles),
						r.getStringArray(R.array.Podcast13960_track_descriptions),
						r.getStringArray(R.array.Podcast13960_track_types))
				.build();
		// Marks track 1 as current so the save has a non-zero current track to keep.
		saved.setCurrentTrack(1);
		Podcast13960_PlaylistManager.setCurrentPlaylist(saved);
		host.app.startService(new Intent(ACTION + "SAVE", null, host.app, Podcast13960_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", PlaylistJobsTest.FILE));
		// SAVE runs in the background; the manager's status turns to SAVED when the file is
		// written.
		host.until(() -> Podcast13960_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);

		PlaylistCache cache = PlaylistJobsTest.load(host);
		// A DONE state and the same timestamp show the file was read whole.
		assertEquals(TaskState.DONE, cache.state);
		assertEquals(saved.getTimestamp(), cache.timestamp);
		// Builds a playlist from the cache read back, to compare it field by field with the saved
		// one.
		Playlist loaded = new Playlist(cache, host.app);
		assertTrue(loaded.contentEquals(saved));
		assertEquals(Arrays.asList("Hawssi", "About", "http://podcast.example.org/13960/",
				"Mon, 01 Apr 2013 08:00:00 +0000", "image.png"), Arrays.asList(loaded.getTitle(),
				loaded.getDescription(), loaded.getLink(), loaded.getPublishedDate(), loaded.getImage()));
		assertEquals(1, loaded.getCurrentTrackIndex());
		AudioItem item = loaded.getCurrentItem();
		assertEquals(Arrays.asList("Episode 2: On the road", "The second episode: stories from a journey.",
				"Mon, 08 Apr 2013 08:00:00 +0000", "REMOTE"), Arrays.asList(item.getTitle(), item.getDescription(),
				item.getDate(), item.getTrackType().name()));
		assertEquals(1834, item.getDuration());
	}

	@Test
	public void loadJudgesAgeByTheMaximumAndRejectsATruncatedFile() throws IOException {
		// A maximum age of 0 switches the check off: a three-day-old file is fresh.
		PlaylistJobsTest.save(host, "Old ", System.currentTimeMillis() - 72 * PlaylistJobsTest.HOUR);
		// A file 72 hours old with a maximum age of 0.
		assertEquals(PlaylistStatus.FRESH, load(0L));
		assertEquals("Old 1", Podcast13960_PlaylistManager.getCurrentPlaylist().getItem(0).getTitle());

		// A file dated in the future (a clock change) is stale.
		PlaylistJobsTest.save(host, "Future ", System.currentTimeMillis() + PlaylistJobsTest.HOUR);
		// 86400000 ms is one day, and the file's date is an hour ahead of now.
		assertEquals(PlaylistStatus.STALE, load(86400000L));

		// A file cut short is an error, not a crash.
		File file = new File(host.app.getFilesDir(), PlaylistJobsTest.FILE);
		byte[] whole = Files.readAllBytes(file.toPath());
		try (OutputStream out = host.app.openFileOutput(PlaylistJobsTest.FILE, 0)) {
			// openFileOutput with mode 0 replaces the file, so only its first half remains: a
			// 1000-byte file keeps 500 bytes.
			out.write(whole, 0, whole.length / 2);
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, load(86400000L));
		// The failure is also reported by name in the status extra of the latest broadcast.
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Starts LOAD for the test file with this maximum age, waits until at least one more broadcast
	 * has been sent than before, then returns the status the manager reports.
	 */
	private PlaylistStatus load(long maxAge) {
		int before = host.shadowApp.getBroadcastIntents().size();
		host.app.startService(new Intent(ACTION + "LOAD", null, host.app, Podcast13960_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", PlaylistJobsTest.FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		host.until(() -> host.shadowApp.getBroadcastIntents().size() > before);
		return Podcast13960_PlaylistManager.getStatus(host.app);
	}

	/**
	 * Throws on an empty list; after load there is at least one broadcast.
	 */
	private Intent lastBroadcast() {
		java.util.List<Intent> sent = host.shadowApp.getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}
}
