package com.elritec.hawssi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the cache and download tests add to Host: special answers of the podcast host for single
 * episodes, a request count, stopping a service that stopped itself (as the system would), and the
 * screens' menus and status line.
 */
final class DownloadTestKit {
	static final String EP1 = "http://podcast.example.org/13960/episode1.mp3";
	static final String EP2 = "http://podcast.example.org/13960/episode2.mp3";
	static final String CACHE_FILE = "Podcast13960_cache.dat";

	/**
	 * Atomic because the server's handler threads increment it while the test thread reads it.
	 */
	static final AtomicInteger requests = new AtomicInteger();
	/**
	 * Paths given their own context. reset removes them so no answer carries into the next test,
	 * and HttpServer refuses a second context on the same path.
	 */
	private static final List<String> paths = new ArrayList<>();

	private DownloadTestKit() {
	}

	/** Starts the podcast host, counting the requests for episode 1. */
	static void serve() throws IOException {
		Host.serve();
		requests.set(0);
	}

	/** Makes the podcast host answer the given episode path with code, type and body. */
	static void answer(String path, int code, String type, String body) {
		HttpServer server = Host.server;
		// HttpServer picks the longest matching context, so this exact path wins over any shorter
		// one.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is sent up front, so the body must be exactly these bytes.
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		paths.add(path);
	}

	/** Counts the requests for episode 1, served as Host serves it. */
	static void countEpisode1() {
		Host.server.createContext("/13960/episode1.mp3", exchange -> {
			requests.incrementAndGet();
			byte[] body = new byte[65536];
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		paths.add("/13960/episode1.mp3");
	}

	static void reset() {
		// The delay is static, so a test that set it would otherwise slow the next one.
		Host.serverDelayMs = 0;
		for (String p : paths) {
			Host.server.removeContext(p);
		}
		paths.clear();
	}

	/** A new run: the list screen started, with its playlist and both services bound. */
	static Host start() {
		// Clears the static current playlist so each run loads it afresh.
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		Host host = new Host();
		Podcast13960 list = host.launch(Podcast13960.class, null);
		// Ready means three rows, both services bound, and at least one row drawn for context
		// menus to open on.
		host.until(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3
				&& list.audioService != null && list.audioCacheService != null && list.getListView().getChildCount() > 0);
		return host;
	}

	static AudioCacheService cache(Host host) {
		return host.service(AudioCacheService.class.getName());
	}

	/** Ends every service, as when the process goes away. */
	static void stopAll(Host host) {
		for (Service s : host.services.values()) {
			// onDestroy is called directly, without unbinding, because the process is taken as
			// gone.
			s.onDestroy();
		}
		host.services.clear();
	}

	/** Opens the episode of the given row of the list screen. */
	static Podcast13960_Episode open(Host host, int row) {
		ListView list = ((Podcast13960) host.current()).getListView();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		host.idle();
		return (Podcast13960_Episode) host.current();
	}

	/** Long-presses a row of the list screen and chooses the context menu item with that text. */
	static void context(Host host, int row, int titleId) {
		Podcast13960 a = (Podcast13960) host.current();
		ListView lv = a.getListView();
		// getChildAt takes a visible index, so the row is offset by the first visible position.
		lv.showContextMenuForChild(lv.getChildAt(row - lv.getFirstVisiblePosition()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		String title = a.getString(titleId);
		for (int i = 0; i < items.getCount(); i++) {
			// Matched by title text, so a changed menu string breaks the test but a changed order
			// does not.
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(dialog).clickOnItem(i);
				host.idle();
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	/** Sets the play button's preference to download before playing. */
	static void preferDownload(Host host) {
		// commit writes the preference before the next click reads it.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
	}

	/** Opens the episode of the row and waits for its services and its load of the cache file. */
	static Podcast13960_Episode episode(Host host, int row) {
		Podcast13960_Episode ep = open(host, row);
		// its bind reloads the cache file, which replaces the cache held before
		host.until(() -> ep.cacheService != null && ep.audioService != null && !ep.cacheService.loading);
		return ep;
	}

	static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.status_text)).getText().toString();
	}
}
