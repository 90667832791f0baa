/*
 * Robolectric tests of downloading from the list's context menu and from an episode screen, of
 * downloading before playing, and of cancelling. setUp starts the host and the list screen, then
 * keeps that run's cache service. Tests that set Host.serverDelayMs rely on reset to put it back
 * to 0.
 */
package com.elritec.hawssi;

import static com.elritec.hawssi.DownloadTestKit.EP1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5, jobs 1 to 3: download, download and play, cancel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Host host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		DownloadTestKit.serve();
		host = DownloadTestKit.start();
		cache = DownloadTestKit.cache(host);
	}

	@After
	public void tearDown() {
		DownloadTestKit.reset();
	}

	@Test
	public void downloadFromListQueuesFetchesAndOffersDelete() {
		// The context menu of row 0 queues episode 1.
		DownloadTestKit.context(host, 0, R.string.audio_context_menu_download);
		host.until(() -> cache.getStatus(EP1) == CacheStatus.DOWNLOADED);
		File file = new File(cache.getFilePath(EP1));
		// The file goes straight into the cache directory.
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		// The file is 65536 bytes, the same size as the body served for episode 1.
		assertEquals(65536, file.length());
		// the context menu now offers Delete, not Download
		DownloadTestKit.context(host, 0, R.string.audio_context_menu_delete);
		// Deleting from the context menu removes the file.
		host.until(() -> !file.exists());
		// After the delete, the same row offers Download again, and a second download must
		// succeed.
		DownloadTestKit.context(host, 0, R.string.audio_context_menu_download);
		host.until(() -> cache.getStatus(EP1) == CacheStatus.DOWNLOADED);
		// opening the episode keeps what the service holds instead of reloading the cache file
		Podcast13960_Episode ep = DownloadTestKit.episode(host, 0);
		// Delete is visible only if the episode screen sees the episode as downloaded.
		assertTrue(host.optionsMenu().findItem(R.id.delete).isVisible());
	}

	@Test
	public void downloadFromEpisodeShowsProgressThenDownloaded() {
		// The 40 ms delay gives the test a chance to catch the in-progress "Downloading ... of
		// ..." text.
		Host.serverDelayMs = 40;
		Podcast13960_Episode ep = DownloadTestKit.episode(host, 0);
		shadowOf(ep).clickMenuItem(R.id.download);
		host.until(() -> DownloadTestKit.status(ep).contains(" of "));
		assertTrue(DownloadTestKit.status(ep).startsWith("Downloading "));
		assertEquals(View.VISIBLE, ep.findViewById(R.id.download_progress).getVisibility());
		// When the download finishes, the status reads "Downloaded", the progress bar is gone, and
		// the menu swaps Download for Delete.
		host.until(() -> cache.getStatus(EP1) == CacheStatus.DOWNLOADED);
		assertEquals("Downloaded", DownloadTestKit.status(ep));
		assertEquals(View.GONE, ep.findViewById(R.id.download_progress).getVisibility());
		Menu menu = host.optionsMenu();
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
	}

	@Test
	public void playButtonWithDownloadPreferenceDownloadsThenPlaysFromFile() {
		// This replaces the handler for episode 1 so that each request is counted.
		DownloadTestKit.countEpisode1();
		DownloadTestKit.preferDownload(host);
		Podcast13960_Episode ep = DownloadTestKit.episode(host, 0);
		ep.findViewById(R.id.play).performClick();
		AudioService audio = host.service(AudioService.class.getName());
		// Playback must come from the downloaded file, not the stream.
		host.until(() -> audio.isPlayingFromCache());
		assertEquals(EP1, audio.getCurrentItem().getUri());
		shadowOf(ep).clickMenuItem(R.id.stop);
		host.until(() -> audio.isStopped());

		// Already in the cache: no second request, playback starts at once.
		Intent again = new Intent("com.elritec.hawssi.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
		// This is the same DOWNLOAD action with AUTOPLAY, for a URI the cache already holds.
		host.app.startService(again.putExtra("com.elritec.hawssi.extra.FROM_URI", EP1)
				.putExtra("com.elritec.hawssi.extra.AUTOPLAY", true));
		host.until(() -> audio.isPlayingFromCache());
		// A count of 1 shows the second play made no new request.
		assertEquals(1, DownloadTestKit.requests.get());
	}

	@Test
	public void cancelStopsSlowDownloadWithoutDownloaded() {
		// The 150 ms delay keeps the transfer running long enough to cancel it.
		Host.serverDelayMs = 150;
		Podcast13960_Episode ep = DownloadTestKit.episode(host, 0);
		shadowOf(ep).clickMenuItem(R.id.download);
		// Both conditions are awaited so that Cancel is in the menu before it is clicked.
		host.until(() -> cache.getStatus(EP1) == CacheStatus.DOWNLOADING
				&& ep.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
		assertTrue(host.optionsMenu().findItem(R.id.cancel_download).isVisible());
		shadowOf(ep).clickMenuItem(R.id.cancel_download);
		host.until(() -> cache.getStatus(EP1) == CacheStatus.CANCELLED);
		assertEquals("Download cancelled", DownloadTestKit.status(ep));
		assertEquals(View.GONE, ep.findViewById(R.id.download_progress).getVisibility());
		// the transfer ends at its next read and leaves nothing behind
		File part = new File(cache.getFilePath(EP1) + ".part");
		// Only the final path is checked beyond this point, so the partial file must go first.
		host.until(() -> !part.exists());
		// After another 500 ms the status is still CANCELLED and no finished file has appeared.
		host.run(500);
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(EP1));
		assertFalse(new File(cache.getFilePath(EP1)).exists());
	}
}
