/*
 * Drives the playlist and episode screens through Host and checks what AudioService does when
 * episodes stream, pause, stop, rewind, seek, move on, repeat and play from a downloaded file.
 * Each test starts from a cleared current playlist and a new Host, then opens the list first, so
 * the playlist holds its three tracks and the activity holds the audio service. Actions go through
 * clicks, context items and menu items. Time passes only through host.run and host.until, and the
 * asserts read the service, the screens' views and the data sources the decoder opened.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 4's jobs: episodes stream, pause, stop, rewind, seek, move on and play from their file. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
	/**
	 * Track i is streamed from URL + (i + 1) + ".mp3", so track 1 opens URL + "2.mp3".
	 */
	static final String URL = "http://podcast.example.org/13960/episode";
	/**
	 * Context item group that streams the track whose index is the item's id, as ID_STREAM with id
	 * 2 streams track 2.
	 */
	static final int ID_STREAM = 14;
	static final int ID_PLAYLIST_PLAY = 15;
	/**
	 * Used as the item id with group 0 on the episode screen, not as a group.
	 */
	static final int CONTEXT_PAUSE = 16;

	Host host;
	/**
	 * Each data source the player opens, in order, filled by the provider set in setUp.
	 */
	final List<DataSource> sources = new ArrayList<>();

	@Before
	public void setUp() {
		// The current playlist is static, so it is cleared before each new Host to keep one test's
		// playlist out of the next.
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
		// The host's decoder, recording each data source the player opens.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			// A 200 ms preparation delay, so a host.run(300) after a play is long enough for
			// preparing to end and playing to begin.
			return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 200);
		});
	}

	static Podcast13960 list(Host host) {
		Podcast13960 list = host.launch(Podcast13960.class, null);
		// Ready once all three tracks are listed and the service is bound; host.until fails after
		// ten seconds of real time.
		host.until(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3 && list.audioService != null);
		return list;
	}

	static Podcast13960_Episode episode(Host host, int track) {
		// Host.launch makes this screen the current one without stacking the list under it.
		return host.launch(Podcast13960_Episode.class, new Intent(host.app, Podcast13960_Episode.class).putExtra("TRACK_INDEX", track));
	}

	static AudioService service(Host host) {
		// AudioService is bindable in Host, so stopSelf never ends it and every call in a test
		// returns the same instance.
		return host.service(AudioService.class.getName());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static MenuItem item(Activity a, int group, int id) {
		// The list's handlers read the action from the group and the track index from the id.
		return new RoboMenu(a).add(group, id, 0, "item");
	}

	DataSource lastSource() {
		// Throws if the player has opened nothing yet.
		return sources.get(sources.size() - 1);
	}

	static boolean shows(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void playOnTheEpisodeScreenStreamsItBufferingThenPlayingWithTheBarAdvancing() {
		list(host);
		Podcast13960_Episode ep = episode(host, 1);
		ep.findViewById(R.id.play).performClick();
		host.idle();
		// host.idle runs the click's work but no device time, so the player is still inside its
		// 200 ms preparation.
		assertEquals(PlayerState.Preparing, service(host).getPlayerState());
		assertEquals("Buffering…", text(ep, R.id.status_text));

		// 300 ms of device time covers the 200 ms preparation.
		host.run(300);
		assertEquals(DataSource.toDataSource(URL + "2.mp3"), lastSource());
		assertEquals(PlayerState.Playing, service(host).getPlayerState());
		assertTrue(service(host).isStreaming());
		assertFalse(shows(ep, R.id.play));
		assertTrue(shows(ep, R.id.pause));
		assertEquals("Streaming", text(ep, R.id.status_text));

		host.run(3000);
		int progress = ((SeekBar) ep.findViewById(R.id.seekbar)).getProgress();
		// About 3000 ms of playback in 50 ms steps, so at least two seconds must show on the bar.
		assertTrue("bar at " + progress, progress >= 2000);
		// The time text has whole seconds padded to two digits: progress 2950 gives "0:02", which
		// holds while progress stays under 10000.
		assertEquals("0:0" + progress / 1000, text(ep, R.id.time_current));
	}

	@Test
	public void theListsStreamAndPlayItemsPlayThatTrackAndTheEpisodeScreenFollowsIt() {
		Podcast13960 list = list(host);
		list.onContextItemSelected(item(list, ID_STREAM, 2));
		host.run(300);
		assertEquals(2, service(host).getTrackIndex());
		assertTrue(service(host).isPlaying());
		// A second item replaces the playing track: track 0 now plays instead of 2.
		list.onContextItemSelected(item(list, ID_PLAYLIST_PLAY, 0));
		host.run(300);
		assertEquals(0, service(host).getTrackIndex());
		assertTrue(service(host).isPlaying());

		// Started from the list, the track is still followed on its episode screen.
		Podcast13960_Episode ep = episode(host, 0);
		assertTrue(shows(ep, R.id.pause));
		ep.findViewById(R.id.pause).performClick();
		host.idle();
		assertEquals("Paused", text(ep, R.id.status_text));
		assertTrue(shows(ep, R.id.play));
	}

	@Test
	public void pauseFromTheContextMenuKeepsThePositionAndPlayResumesFromIt() {
		list(host);
		Podcast13960_Episode ep = episode(host, 0);
		ep.findViewById(R.id.play).performClick();
		// 2300 ms, less the 200 ms preparation, leaves about 2100 ms of playback before the pause.
		host.run(2300);
		ep.onContextItemSelected(item(ep, 0, CONTEXT_PAUSE));
		host.idle();
		int paused = service(host).getPosition();
		assertTrue(service(host).isPaused());
		// Pausing saves the position to the cache as that track's progress.
		assertEquals(paused, host.<AudioCacheService>service(AudioCacheService.class.getName()).getProgress(URL + "1.mp3"));
		// Two seconds later the position must not have moved while paused.
		host.run(2000);
		assertEquals(paused, service(host).getPosition());

		ep.findViewById(R.id.play).performClick();
		host.run(1300);
		assertTrue(service(host).isPlaying());
		int resumed = service(host).getPosition();
		// After 1300 ms the position must have moved by at least one second but less than two, so
		// playback went on from the paused point.
		assertTrue(paused + " then " + resumed, resumed >= paused + 1000 && resumed < paused + 2000);
		ep.findViewById(R.id.pause).performClick();
		host.idle();
		assertTrue(service(host).isPaused());
	}

	@Test
	public void stopResetsTheBarRewindGoesBackToZeroAndASeekIsKeptForTheNextPlay() {
		list(host);
		Podcast13960_Episode ep = episode(host, 0);
		AudioCacheService cache = host.service(AudioCacheService.class.getName());
		SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
		ep.findViewById(R.id.play).performClick();
		// About 3100 ms of playback before the rewind.
		host.run(3300);
		shadowOf(ep).clickMenuItem(R.id.rewind);
		host.idle();
		assertTrue(service(host).getPosition() < 500);
		// Rewinding also resets the saved progress to 0.
		assertEquals(0, cache.getProgress(URL + "1.mp3"));

		bar.setProgress(30000);
		// Changing the bar alone does not seek; the seek happens when the touch ends, as after a
		// drag.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		host.run(100);
		assertTrue(Math.abs(service(host).getPosition() - 30000) < 500);
		// The seek target is stored as the track's progress in the cache.
		assertEquals(30000, cache.getProgress(URL + "1.mp3"));

		shadowOf(ep).clickMenuItem(R.id.stop);
		host.idle();
		assertTrue(service(host).isStopped());
		// Stopping puts the bar and the time text back to zero.
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(ep, R.id.time_current));

		// A seek made while stopped is where the next play starts.
		bar.setProgress(20000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ep.findViewById(R.id.play).performClick();
		host.run(300);
		assertTrue(service(host).isPlaying());
		assertTrue(Math.abs(service(host).getPosition() - 20000) < 500);
	}

	@Test
	public void aFinishedEpisodeMovesOnAndTheEpisodeScreenFollowsToTheNextOne() {
		list(host);
		Podcast13960_Episode ep = episode(host, 0);
		ep.findViewById(R.id.play).performClick();
		host.run(300);
		// Seeks to 59000 ms, one second before the 60000 ms end of every track.
		service(host).seekTo(Host.TRACK_MS - 1000);
		// 1500 ms is past the end, so the completion has moved the service to track 1.
		host.run(1500);
		assertEquals(1, service(host).getTrackIndex());
		// The open episode screen switches to the new track by itself.
		assertEquals(1, ep.currentTrackIndex);
		// A further 300 ms for the next track's preparation.
		host.run(300);
		assertTrue(service(host).isPlaying());
		assertEquals(DataSource.toDataSource(URL + "2.mp3"), lastSource());
		assertEquals("Episode 2: On the road", text(ep, R.id.title_text));
	}

	@Test
	public void theListsControlsSkipAndGoBackAndSetTheRepeatMode() {
		Podcast13960 list = list(host);
		list.onContextItemSelected(item(list, ID_STREAM, 0));
		host.run(300);
		list.findViewById(R.id.next).performClick();
		host.run(300);
		assertEquals(1, service(host).getTrackIndex());
		assertTrue(service(host).isPlaying());
		list.findViewById(R.id.prev).performClick();
		host.run(300);
		assertEquals(0, service(host).getTrackIndex());
		list.findViewById(R.id.stop).performClick();
		host.idle();
		assertTrue(service(host).isStopped());

		// The repeat box goes through one track, all tracks, then off, with a toast on the first
		// and last steps.
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// The menu sets the mode directly, here back to all tracks.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		// The service follows the mode: after the last track comes the first.
		list.onContextItemSelected(item(list, ID_STREAM, 2));
		host.run(300);
		// 59500 ms; the following 1000 ms runs past the end of the last track.
		service(host).seekTo(Host.TRACK_MS - 500);
		host.run(1000);
		assertEquals(0, service(host).getTrackIndex());
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsFile() throws Exception {
		// Starts the local HTTP server and makes it this JVM's proxy, so episode URLs get a 64 KB
		// audio file back.
		Host.serve();
		Podcast13960 list = list(host);
		// The group-11 item on track 1 ends with the service playing from the cache's file for URL
		// + "2.mp3", not from the URL.
		list.onContextItemSelected(item(list, 11, 1));
		// The file first has to arrive, so this waits in real time instead of a fixed run.
		host.until(() -> service(host).isPlaying());
		AudioCacheService cache = host.service(AudioCacheService.class.getName());
		String path = cache.getFilePath(URL + "2.mp3");
		assertEquals(DataSource.toDataSource(path), lastSource());
		assertTrue(service(host).isPlayingFromCache());
		assertFalse(service(host).isStreaming());

		Podcast13960_Episode ep = episode(host, 1);
		assertEquals("Playing", text(ep, R.id.status_text));
	}

	@Test
	public void gotoCurrentTrackShowsOnlyOnAnotherTrackOfThisPlaylistAndOpensIt() {
		list(host);
		Podcast13960_Episode ep = episode(host, 2);
		// On the screen of the track the player would play, the item stays hidden, before and
		// after play.
		assertFalse(gotoShown(ep));
		ep.findViewById(R.id.play).performClick();
		host.run(300);
		assertFalse(gotoShown(ep));

		ep = episode(host, 0);
		// Another track's screen of the same playlist offers the item while track 2 plays.
		assertTrue(gotoShown(ep));
		shadowOf(ep).clickMenuItem(R.id.goto_current_track);
		// The click loads the playing track into this same screen rather than launching a new one.
		assertEquals(2, ep.currentTrackIndex);
		assertEquals("Episode 3: Coming home", text(ep, R.id.title_text));
		assertTrue(shows(ep, R.id.pause));
		assertFalse(gotoShown(ep));
	}

	/**
	 * Builds the options menu of the current activity, the last launched episode screen, and reads
	 * the item's visibility.
	 */
	private boolean gotoShown(Podcast13960_Episode ep) {
		return host.optionsMenu().findItem(R.id.goto_current_track).isVisible();
	}
}
