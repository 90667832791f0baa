/*
 * Robolectric tests of deleting a downloaded episode and of cache state surviving a restart. Each
 * test starts the local podcast host and a fresh list screen through DownloadTestKit, and reset
 * removes any special answers afterwards. The helper downloadedEpisode1 downloads episode 1 from
 * its episode screen. The helper restart tears down the screens, and then the services, only after
 * the cache file exists.
 */
package com.elritec.hawssi;

import static com.elritec.hawssi.DownloadTestKit.EP1;
import static com.elritec.hawssi.DownloadTestKit.EP2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, jobs 4 and 5: delete, and the cache kept across runs. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * restart replaces this host, so objects taken from the old one must be fetched again
	 * afterwards.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		DownloadTestKit.serve();
		host = DownloadTestKit.start();
	}

	@After
	public void tearDown() {
		DownloadTestKit.reset();
	}

	private Podcast13960_Episode downloadedEpisode1() {
		Podcast13960_Episode ep = DownloadTestKit.episode(host, 0);
		shadowOf(ep).clickMenuItem(R.id.download);
		// This waits on the service's status rather than the screen's.
		host.until(() -> DownloadTestKit.cache(host).getStatus(EP1) == CacheStatus.DOWNLOADED);
		return ep;
	}

	@Test
	public void deleteRemovesFileShowsDeletedAndAllowsDownloadAgain() {
		Podcast13960_Episode ep = downloadedEpisode1();
		AudioCacheService cache = DownloadTestKit.cache(host);
		File file = new File(cache.getFilePath(EP1));
		// Delete is offered only once the episode is downloaded.
		assertTrue(host.optionsMenu().findItem(R.id.delete).isVisible());
		// deleting a local file needs no network
		host.setNetwork(false);
		shadowOf(ep).clickMenuItem(R.id.delete);
		// Both the file's removal and the "Deleted" status line must appear.
		host.until(() -> !file.exists() && "Deleted".equals(DownloadTestKit.status(ep)));
		assertEquals(ep.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(cache.isDownloaded(EP1));
		// After a further 5000 ms the status line is empty, and the menu offers Download again
		// instead of Delete.
		host.run(5000);
		assertEquals("", DownloadTestKit.status(ep));
		Menu menu = host.optionsMenu();
		assertTrue(menu.findItem(R.id.download).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
	}

	/** Leaves the screens, ends the process's services and starts the app again. */
	private void restart() {
		// The leave path writes the cache file. Waiting for the file before stopAll ensures the
		// save finished before the services are destroyed.
		host.controller.pause().stop().destroy();
		File saved = host.app.getFileStreamPath(DownloadTestKit.CACHE_FILE);
		host.until(saved::exists);
		DownloadTestKit.stopAll(host);
		host = DownloadTestKit.start();
	}

	@Test
	public void leavingSavesCacheFileAndNewStartShowsDownloadsAndPositions() {
		downloadedEpisode1();
		// a position saved as the screens save it
		DownloadTestKit.cache(host).setProgress(EP2, 90000);
		restart();

		AudioCacheService cache = DownloadTestKit.cache(host);
		// The new service loads the cache file asynchronously, so this polls instead of asserting
		// at once.
		host.until(() -> cache.isDownloaded(EP1));
		assertEquals(90000, cache.getProgress(EP2));
		ListView list = ((Podcast13960) host.current()).getListView();
		host.until(() -> "Downloaded".equals(row(list, 0)));
		assertEquals(host.app.getString(R.string.playlist_saved_position, TimeFormatter.formatMillis(90000)), row(list, 1));
	}

	private static String row(ListView list, int i) {
		// Reads a row's second text line, which is its download or position status.
		return ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString();
	}

	@Test
	public void newStartForgetsDownloadWhoseFileWasRemoved() {
		downloadedEpisode1();
		// The file is removed behind the cache's back. After a restart, the loaded entry for
		// episode 1 must fall back to READY, not DOWNLOADED.
		assertTrue(new File(DownloadTestKit.cache(host).getFilePath(EP1)).delete());
		restart();
		AudioCacheService cache = DownloadTestKit.cache(host);
		host.until(() -> cache.getStatus(EP1) == CacheStatus.READY);
		assertFalse(cache.isDownloaded(EP1));
	}
}
