package com.elritec.hawssi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.fakes.RoboMenu;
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

	static final AtomicInteger requests = new AtomicInteger();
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
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", type);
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
		Host.serverDelayMs = 0;
		for (String p : paths) {
			Host.server.removeContext(p);
		}
		paths.clear();
	}

	static AudioCacheService cache(Host host) {
		return host.service(AudioCacheService.class.getName());
	}

	/** Ends the services that called stopSelf, as the system does; the next start creates new ones. */
	static void stopSelfStopped(Host host) {
		for (Iterator<Map.Entry<String, Service>> it = host.services.entrySet().iterator(); it.hasNext();) {
			Service s = it.next().getValue();
			if (shadowOf(s).isStoppedBySelf()) {
				s.onDestroy();
				it.remove();
			}
		}
	}

	/** Ends every service, as when the process goes away. */
	static void stopAll(Host host) {
		for (Service s : host.services.values()) {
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
		lv.showContextMenuForChild(lv.getChildAt(row - lv.getFirstVisiblePosition()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		String title = a.getString(titleId);
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(title)) {
				shadowOf(dialog).clickOnItem(i);
				host.idle();
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	/** The options menu as the screen shows it now. */
	static RoboMenu options(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.status_text)).getText().toString();
	}
}
