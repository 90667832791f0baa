package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Issue 5, jobs 1 to 3: download, download and play, cancel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		DownloadTestKit.serve();
		host = new Host();
		host.launch(Podcast13960.class, null);
	}

	@After
	public void tearDown() {
		DownloadTestKit.reset();
	}

	@Test
	public void downloadFromListQueuesFetchesAndOffersDelete() {
		AudioCacheService cache = DownloadTestKit.cache(host);
		DownloadTestKit.context(host, 0, R.string.audio_context_menu_download);
		assertEquals(CacheStatus.QUEUED, cache.getStatus(DownloadTestKit.EP1));
		host.until(() -> cache.getStatus(DownloadTestKit.EP1) == CacheStatus.DOWNLOADED);
		File file = new File(cache.getFilePath(DownloadTestKit.EP1));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertEquals(65536, file.length());
		assertTrue(cache.isDownloaded(DownloadTestKit.EP1));
		// the row shows it, and its context menu now offers Delete, not Download
		DownloadTestKit.context(host, 0, R.string.audio_context_menu_delete);
		host.until(() -> !file.exists());
	}
}
