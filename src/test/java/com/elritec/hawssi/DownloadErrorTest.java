/*
 * Robolectric tests of failing downloads and of an unreadable cache file. setUp only starts the
 * podcast host. Each test installs its special answer before start(), so the very first request
 * sees it, and reset removes the answer afterwards.
 */
package com.elritec.hawssi;

import static com.elritec.hawssi.DownloadTestKit.EP2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, job 6: the error paths of downloading and of the cache file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadErrorTest {
	@Before
	public void setUp() throws Exception {
		DownloadTestKit.serve();
	}

	@After
	public void tearDown() {
		DownloadTestKit.reset();
	}

	@Test
	public void notFoundEndsInErrorWithServerMessageOnListAndNoFile() {
		// The 404 response carries a plain body. The toast must show the status line "404 Not
		// Found", not the body.
		DownloadTestKit.answer("/13960/episode2.mp3", 404, "text/plain", "gone");
		Host host = DownloadTestKit.start();
		AudioCacheService cache = DownloadTestKit.cache(host);
		DownloadTestKit.context(host, 1, R.string.audio_context_menu_download);
		host.until(() -> cache.getStatus(EP2) == CacheStatus.ERROR);
		assertEquals("404 Not Found", ShadowToast.getTextOfLatestToast());
		// A failed transfer leaves no file at the episode's cache path.
		assertFalse(new File(cache.getFilePath(EP2)).exists());
	}

	@Test
	public void htmlAnswerEndsInErrorWithMessageOnEpisodeAndNoFile() {
		// Status 200 with an HTML type must be refused on content type alone.
		DownloadTestKit.answer("/13960/episode2.mp3", 200, "text/html; charset=utf-8", "<html>login</html>");
		Host host = DownloadTestKit.start();
		AudioCacheService cache = DownloadTestKit.cache(host);
		Podcast13960_Episode ep = DownloadTestKit.episode(host, 1);
		shadowOf(ep).clickMenuItem(R.id.download);
		host.until(() -> cache.getStatus(EP2) == CacheStatus.ERROR);
		// This extra run lets the episode screen redraw its status line after the service reports
		// ERROR.
		host.run(200);
		assertEquals(ep.getString(R.string.error_message, "Unacceptable content-type."), DownloadTestKit.status(ep));
		assertFalse(new File(cache.getFilePath(EP2)).exists());
		// After the error, Download is offered again.
		assertTrue(host.optionsMenu().findItem(R.id.download).isVisible());
	}

	@Test
	public void playWithDownloadPreferenceToastsWithoutNetworkOrStorage() {
		Host host = DownloadTestKit.start();
		// With this preference, Play starts a download first, so it depends on network and
		// storage.
		DownloadTestKit.preferDownload(host);
		Podcast13960_Episode ep = DownloadTestKit.episode(host, 1);
		host.setNetwork(false);
		ep.findViewById(R.id.play).performClick();
		host.idle();
		assertEquals(ep.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
		// Without network no cache entry is created, so the status stays NONE.
		assertEquals(CacheStatus.NONE, DownloadTestKit.cache(host).getStatus(EP2));

		host.setNetwork(true);
		// Unmounted storage fails the check in StorageHelper.isExternalStorageAvailable, because
		// it accepts only MEDIA_MOUNTED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ep.findViewById(R.id.play).performClick();
		host.idle();
		assertEquals(ep.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableCacheFileAnswersErrorAndKeepsTheCacheUsable() throws Exception {
		// The bad file is written before start() so that the service's first load reads it.
		try (FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication()
				.openFileOutput(DownloadTestKit.CACHE_FILE, 0)) {
			out.write("not a cache".getBytes());
		}
		Host host = DownloadTestKit.start();
		AudioCacheService cache = DownloadTestKit.cache(host);
		// The failed load must still end, with loading back to false.
		host.until(() -> !cache.loading);
		assertEquals("", cache.loadedFile);
		assertEquals("", cache.loadingFile);
		// A new download of episode 2 must still succeed after the bad load.
		DownloadTestKit.context(host, 1, R.string.audio_context_menu_download);
		host.until(() -> cache.getStatus(EP2) == CacheStatus.DOWNLOADED);
	}
}
