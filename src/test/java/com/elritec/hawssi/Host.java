package com.elritec.hawssi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android system's part that Robolectric leaves undone, for the start command and the tests:
 * creates each service the app starts or binds and delivers its intents, hands each bind the real
 * service's binder, mounts external storage, connects the network, stands in for the media decoder
 * (every data source plays for {@link #TRACK_MS}, one marked {@link #broken} cannot be opened),
 * launches the activities the app starts and goes back to the one under, prints what an intent for
 * another app carries, and serves the podcast host's files from 127.0.0.1.
 */
final class Host {
	/**
	 * Every data source lasts 60 s, so a test that seeks to TRACK_MS - 1000 and runs 1500 ms
	 * reaches the end of a track.
	 */
	static final int TRACK_MS = 60000;

	/**
	 * Static, so a source marked broken stays broken for every later Host in this JVM; nothing
	 * here removes an entry.
	 */
	private static final Set<DataSource> BROKEN = new HashSet<>();

	/**
	 * Started once per JVM by serve() and never stopped; every test shares it.
	 */
	static HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it on every chunk while a test thread
	 * sets it.
	 */
	static volatile int serverDelayMs;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	final Map<String, Service> services = new HashMap<>();
	/**
	 * The start id of each service's latest onStartCommand; stopSelf(id) ends a service only when
	 * id equals this.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * Services bound in the constructor; stopSelfStopped never ends these, as the system keeps a
	 * bound service alive.
	 */
	private final Set<String> bound = new HashSet<>();
	ActivityController<? extends Activity> controller;
	/** The screens under the current one, the last launched first. */
	private final Deque<ActivityController<? extends Activity>> under = new ArrayDeque<>();
	/**
	 * One counter for all services, so start ids increase across services, not per service.
	 */
	private int startId;
	/**
	 * How many of the shown toasts screen() has already printed; each toast is printed once.
	 */
	private int toastsPrinted;

	Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(true);
		// MediaInfo(duration, preparation delay): a source prepares after 200 ms of looper time,
		// which is why tests run 300 ms before expecting Playing. A null MediaInfo makes the
		// source fail to open.
		ShadowMediaPlayer.setMediaInfoProvider(source -> BROKEN.contains(source) ? null
				: new ShadowMediaPlayer.MediaInfo(TRACK_MS, 200));
		// Binding creates the service now, so binds and later started intents reach the same
		// instance.
		bindable(new Intent("com.elritec.hawssi.AudioCache.action.START", null, app, AudioCacheService.class));
		bindable(new Intent("com.elritec.hawssi.audio.action.START", null, app, AudioService.class));
		bindable(new Intent("com.elritec.hawssi.audio.action.PLAY", null, app, AudioService.class));
	}

	/** Makes the decoder refuse this path or URL. */
	static void broken(String path) {
		// Converted the same way as the player's sources, so the lookup in the media info provider
		// matches.
		BROKEN.add(DataSource.toDataSource(path));
	}

	void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private void bindable(Intent intent) {
		Service service = service(intent.getComponent().getClassName());
		bound.add(intent.getComponent().getClassName());
		// The binder is the real service's own onBind result, registered for this exact intent.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				// create() runs onCreate only; started intents arrive later through idle().
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return (T) service;
	}

	/** Launches an activity the way the system does, and makes it the current one. */
	<T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() runs the activity up to resumed; idle() then delivers whatever it started or
		// bound.
		controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return cls.cast(controller.get());
	}

	Activity current() {
		return controller.get();
	}

	/** The options menu the current activity makes, through ActionBarSherlock as on a device. */
	Menu optionsMenu() {
		MenuBuilder menu = new MenuBuilder(current());
		// Create, then prepare, as the window does; item visibility is set in the prepare step, so
		// skipping it would leave items visible that should be hidden.
		current().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		current().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Delivers started services and activities, and runs the main looper until nothing is due. */
	void idle() {
		// At most 100 rounds, so services and activities that keep starting each other cannot hang
		// a test; work left after that is not delivered.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Runs after the looper so a stopSelf posted there takes effect before the next start,
			// which then creates a new instance.
			stopSelfStopped();
			Intent intent = shadowApp.getNextStartedService();
			if (intent != null) {
				String name = intent.getComponent().getClassName();
				// Recorded before onStartCommand so a stopSelf(id) made during that call compares
				// against this id.
				lastStartIds.put(name, ++startId);
				service(name).onStartCommand(intent, 0, startId);
				// Services are drained one per round before any activity is launched.
				continue;
			}
			intent = shadowApp.getNextStartedActivity();
			if (intent == null) {
				return;
			}
			// An intent with no component is implicit and has no receiver in this app.
			if (intent.getComponent() == null) {
				// On a device the system hands this intent to another app.
				System.out.println("(to another app: " + intent.getAction() + " " + intent.getType() + " "
						+ intent.getStringExtra(Intent.EXTRA_TEXT) + ")");
			} else if (intent.getComponent().getClassName().equals(current().getClass().getName())) {
				// An intent for the current activity's own class goes to onNewIntent rather than
				// stacking a second instance.
				controller.newIntent(intent);
			} else {
				try {
					// The current screen is paused and stopped before the new one is set up, in
					// the system's order, and is kept for back().
					controller.pause().stop();
					under.push(controller);
					controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class), intent).setup();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Presses Back: when the current screen finishes, the one under it comes back. */
	void back() {
		current().onBackPressed();
		idle();
		// With nothing under it, a finishing screen stays current.
		if (current().isFinishing() && !under.isEmpty()) {
			// The system's order: the leaving screen pauses, the one under restarts and resumes,
			// then the leaving one stops and is destroyed.
			controller.pause();
			under.peek().restart().resume();
			controller.stop().destroy();
			controller = under.pop();
			idle();
		}
	}

	/**
	 * Ends a started, unbound service that called stopSelf() or stopSelf(id) with its latest start
	 * id, as the system does; the next start creates a new one.
	 */
	private void stopSelfStopped() {
		// Removal goes through the iterator so the map can shrink while it is walked.
		for (Iterator<Map.Entry<String, Service>> it = services.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Service> e = it.next();
			ShadowService shadow = shadowOf(e.getValue());
			// An id of 0 or less is taken as stopSelf() without an id. With starts 3 then 5,
			// stopSelf(3) leaves the service running and stopSelf(5) ends it.
			if (shadow.isStoppedBySelf() && !bound.contains(e.getKey()) && (shadow.getStopSelfId() <= 0
					|| shadow.getStopSelfId() == lastStartIds.get(e.getKey()))) {
				e.getValue().onDestroy();
				// Removed so that service() builds a fresh instance on the next start.
				it.remove();
			}
		}
	}

	/** Lets ms of device time pass, with the app's background threads running alongside. */
	void run(long ms) {
		// Device time moves in 50 ms steps, so run(300) is six steps and run(75) rounds up to two
		// steps, 100 ms.
		for (long t = 0; t < ms; t += 50) {
			idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Real sleep gives the app's background threads time to work between steps; looper
			// time alone does not move them.
			sleep(2);
		}
		idle();
	}

	/** Runs until the condition holds; fails after ten seconds of real time. */
	void until(BooleanSupplier condition) {
		// The deadline is wall-clock time; device time advances 20 ms per round with no limit of
		// its own.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not reached");
			}
			idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(10);
		}
		idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The visible texts of the current screen, in view order: title first, then each text view; then
	 * those of the dialog that is showing, and the toasts shown since the previous call.
	 */
	String screen() {
		StringBuilder sb = new StringBuilder("title: ").append(current().getTitle()).append('\n');
		texts(current().getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("dialog:\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		List<Toast> toasts = shadowApp.getShownToasts();
		// toastsPrinted carries over between calls, so a toast appears in exactly one screen()
		// result.
		for (; toastsPrinted < toasts.size(); toastsPrinted++) {
			// The toast's text is read from the shadow's field "text" by reflection.
			sb.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"))
					.append('\n');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so they are excluded explicitly; empty texts print nothing.
		if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * Starts the podcast host on 127.0.0.1 and routes the playlist's host to it: a path ending in
	 * ".html" answers an HTML page, "missing" answers 404, anything else a 64 KB audio file, sent
	 * slowly while serverDelayMs is set.
	 */
	static synchronized void serve() throws IOException {
		// Synchronized with the null check, so only the first call starts a server; later calls
		// return at once.
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port; backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			// "missing" anywhere in the path wins over ".html", so "/missing.html" answers 404.
			int code = path.contains("missing") ? 404 : 200;
			// 65536 zero bytes go out in 16 chunks of 4096; with serverDelayMs at 100 the body
			// takes about 1.6 s.
			byte[] body = code == 404 ? "Not Found".getBytes() : html ? "<html></html>".getBytes() : new byte[65536];
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < body.length; i += 4096) {
					out.write(body, i, Math.min(4096, body.length - i));
					// Read on every chunk, so a test can slow or speed a download already in
					// progress.
					if (serverDelayMs > 0) {
						sleep(serverDelayMs);
					}
				}
			} catch (IOException e) {
				// the client went away (a cancelled download)
			}
		});
		server.start();
		// The podcast host is reached through the local server, set as this JVM's HTTP proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is only known once the server is bound.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}
}
