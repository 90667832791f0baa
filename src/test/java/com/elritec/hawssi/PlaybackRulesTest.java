/*
 * Checks AudioService's error paths and rules through Host: a track the decoder refuses, requests
 * that should change nothing, repeat at the last track's end, positions kept for tracks left or
 * seeked while another plays, an episode screen without a track, and audio focus. Each test clears
 * the static current playlist, makes a new Host and mostly starts by opening the list screen
 * through PlaybackJobsTest's helpers. Asserts read the service, the cache's saved progress and
 * status, the screens' texts and the broadcasts the app has sent.
 */
package com.elritec.hawssi;

import static com.elritec.hawssi.PlaybackJobsTest.URL;
import static com.elritec.hawssi.PlaybackJobsTest.item;
import static com.elritec.hawssi.PlaybackJobsTest.list;
import static com.elritec.hawssi.PlaybackJobsTest.service;
import static com.elritec.hawssi.PlaybackJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Issue 4's error paths and the rules of AudioService: repeat, saved positions, audio focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	/**
	 * Prefix of the actions AudioService is started with; the action name is appended.
	 */
	static final String ACTION = "com.elritec.hawssi.audio.action.";

	Host host;

	@Before
	public void setUp() {
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
	}

	/**
	 * Counts every broadcast with this action that the app has sent so far, so comparing two
	 * counts shows whether any were sent in between.
	 */
	private int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void anEpisodeThePlayerCannotOpenEndsInAnErrorOnBothScreensNotACrash() {
		// Overrides Host's decoder for this test: a null media info makes only URL + "2.mp3" fail
		// to open.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(URL + "2.mp3")) ? null
				: new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 200));
		Podcast13960 list = list(host);
		list.onContextItemSelected(item(list, PlaybackJobsTest.ID_STREAM, 1));
		host.run(300);
		assertTrue(service(host).isStopped());
		// The list shows the failure in its track title instead of the episode's name.
		assertEquals("Unable to play Episode 2: On the road", text(list, R.id.track_title));

		Podcast13960_Episode ep = PlaybackJobsTest.episode(host, 1);
		ep.findViewById(R.id.play).performClick();
		host.run(300);
		assertTrue(service(host).isStopped());
		// The episode screen shows the cache's error status text and offers play again.
		assertEquals(CacheStatus.ERROR.getDisplayText(ep), text(ep, R.id.status_text));
		assertTrue(PlaybackJobsTest.shows(ep, R.id.play));
		// The next track still plays.
		ep.loadTrack(2);
		ep.findViewById(R.id.play).performClick();
		host.run(300);
		assertTrue(service(host).isPlaying());
	}

	@Test
	public void pauseWithNothingPlayingAndPlayOutsideThePlaylistChangeNothing() {
		list(host);
		// Count before the requests, so any state change they cause would raise it.
		int states = broadcasts("com.elritec.hawssi.broadcast.STATE_CHANGED");
		// A pause while nothing plays.
		host.app.startService(new Intent(ACTION + "PAUSE", null, host.app, AudioService.class));
		// Index 3 is one past the last of the three tracks.
		host.app.startService(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
				.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", 3).putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2));
		// A skip with no track playing.
		host.app.startService(new Intent(ACTION + "SKIP", null, host.app, AudioService.class));
		host.run(300);
		assertTrue(service(host).isStopped());
		// -1 means no track was ever taken.
		assertEquals(-1, service(host).getTrackIndex());
		// None of the three requests sent a state change.
		assertEquals(states, broadcasts("com.elritec.hawssi.broadcast.STATE_CHANGED"));
		assertEquals(host.app.getString(R.string.no_track), service(host).getNowPlayingText());
	}

	@Test
	public void withRepeatOffTheLastEpisodeStopsAtItsEndAndWithRepeatOneItPlaysAgain() {
		Podcast13960 list = list(host);
		AudioCacheService cache = host.service(AudioCacheService.class.getName());
		list.onContextItemSelected(item(list, PlaybackJobsTest.ID_STREAM, 2));
		host.run(300);
		// 59500 ms, so the following 1000 ms runs past the 60000 ms end of the last track.
		service(host).seekTo(Host.TRACK_MS - 500);
		host.run(1000);
		assertTrue(service(host).isStopped());
		assertEquals(2, service(host).getTrackIndex());
		// With repeat off, the finished track's progress goes back to 0 and its cache status is
		// stopped.
		assertEquals(0, cache.getProgress(URL + "3.mp3"));
		assertEquals(CacheStatus.STOPPED, cache.getStatus(URL + "3.mp3"));

		// From here on, the finished track starts over instead of stopping.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		list.onContextItemSelected(item(list, PlaybackJobsTest.ID_STREAM, 1));
		host.run(300);
		service(host).seekTo(Host.TRACK_MS - 500);
		host.run(1000);
		assertEquals(1, service(host).getTrackIndex());
		assertTrue(service(host).isPlaying());
		// Under 1000 ms means track 1 started again from its beginning.
		assertTrue(service(host).getPosition() < 1000);
	}

	@Test
	public void aTrackLeftForAnotherKeepsItsPositionAndResumesFromItWhenPlayedAgain() {
		Podcast13960 list = list(host);
		AudioCacheService cache = host.service(AudioCacheService.class.getName());
		list.onContextItemSelected(item(list, PlaybackJobsTest.ID_STREAM, 0));
		// About 5100 ms of playback after the 200 ms preparation.
		host.run(5300);
		list.findViewById(R.id.next).performClick();
		host.run(300);
		int kept = cache.getProgress(URL + "1.mp3");
		// The left track's position is saved as its progress; the window allows for the 50 ms
		// steps of host.run and the preparation.
		assertTrue("kept " + kept, kept >= 4900 && kept <= 5400);
		assertEquals(CacheStatus.STOPPED, cache.getStatus(URL + "1.mp3"));
		assertEquals(CacheStatus.STREAMING, cache.getStatus(URL + "2.mp3"));

		list.findViewById(R.id.prev).performClick();
		host.run(300);
		assertEquals(0, service(host).getTrackIndex());
		// Going back resumes within 300 ms of the kept position.
		assertTrue(Math.abs(service(host).getPosition() - kept) < 300);

		// A seek on another track's screen is kept for that track and leaves the playing one.
		Podcast13960_Episode ep = PlaybackJobsTest.episode(host, 1);
		SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
		bar.setProgress(30000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		host.run(100);
		// The playing track keeps its place; the wider margin allows for the extra 100 ms run.
		assertTrue(Math.abs(service(host).getPosition() - kept) < 600);
		assertEquals(30000, cache.getProgress(URL + "2.mp3"));
	}

	@Test
	public void anEpisodeScreenOpenedWithoutATrackShowsNoneAndOffersNoDownload() {
		list(host);
		// No TRACK_INDEX extra, so the screen has no track.
		Podcast13960_Episode ep = host.launch(Podcast13960_Episode.class, new Intent(host.app, Podcast13960_Episode.class));
		assertEquals(-1, ep.currentTrackIndex);
		assertFalse(host.optionsMenu().findItem(R.id.download).isVisible());
	}

	@Test
	public void losingTheAudioFocusPausesAndRegainingItResumes() {
		Podcast13960 list = list(host);
		list.onContextItemSelected(item(list, PlaybackJobsTest.ID_STREAM, 0));
		host.run(300);
		AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// The listener AudioService gave with its last focus request, used to play the system's
		// focus changes.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;
		assertEquals(FocusState.Focused, service(host).focusState);
		// A transient loss pauses playback until focus comes back.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		host.idle();
		assertTrue(service(host).isPaused());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		host.idle();
		assertTrue(service(host).isPlaying());

		// A pause the user asked for is not undone by the focus coming back.
		list.findViewById(R.id.pause).performClick();
		host.idle();
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// No idle is needed: the gain is checked right after the user's pause.
		assertTrue(service(host).isPaused());
	}
}
