/*
 * Plays a clip through the soundboard service by handing intents straight to onStartCommand, using
 * the playlist from the playback tests' list screen. The binder must return the service itself.
 * The test then checks play, play again, pause, rewind and stop, the playing notification, and
 * that the audio cache service holds no status or progress for the clip afterwards.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4's job 6: the soundboard player plays clips at once and leaves the audio cache alone. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Prefix of the soundboard's own actions; intents under the podcast player's prefix must leave
	 * it untouched.
	 */
	static final String ACTION = "com.elritec.hawssi.soundboard.action.";
	static final String CLIP = PlaybackJobsTest.URL + "1.mp3";

	@Test
	public void aClipPlaysAtOncePlayAgainRestartsItAndPauseRewindStopAct() {
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		Host host = new Host();
		Playlist playlist = PlaybackJobsTest.list(host).playlist;
		SoundboardService sb = host.service(SoundboardService.class.getName());
		AudioCacheService cache = host.service(AudioCacheService.class.getName());
		assertSame(sb, ((AudioService.LocalBinder) sb.onBind(new Intent())).getService());
		sb.setPlaylist(playlist);

		// Track index 0 is the first episode, whose title the notification must show as playing.
		sb.onStartCommand(new Intent(ACTION + "PLAY").putExtra("com.elritec.hawssi.extra.TRACK_INDEX", 0), 0, 1);
		host.run(300);
		assertTrue(sb.isPlaying());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Episode 1: Welcome (playing)", shadowOf(n).getContentText().toString());

		host.run(3000);
		// After 3000 ms of play, the position is past 2900; a second PLAY of the same clip
		// restarts it, so the position drops back under 300.
		assertTrue(sb.getPosition() >= 2900);
		sb.onStartCommand(new Intent(ACTION + "PLAY").putExtra("com.elritec.hawssi.extra.TRACK_INDEX", 0), 0, 2);
		host.idle();
		assertTrue(sb.isPlaying());
		assertTrue(sb.getPosition() < 300);

		host.run(2000);
		sb.onStartCommand(new Intent(ACTION + "PAUSE"), 0, 3);
		assertTrue(sb.isPaused());
		sb.onStartCommand(new Intent(ACTION + "REWIND"), 0, 4);
		host.idle();
		assertEquals(0, sb.getPosition());
		sb.onStartCommand(new Intent(ACTION + "STOP"), 0, 5);
		assertTrue(sb.isStopped());
		// Stop removes the notification as well.
		assertEquals(0, shadowOf(nm).size());

		// None of it reached the audio cache.
		assertEquals(CacheStatus.NONE, cache.getStatus(CLIP));
		assertEquals(0, cache.getProgress(CLIP));
		// The podcast player's actions are not the soundboard's.
		sb.onStartCommand(new Intent("com.elritec.hawssi.audio.action.PLAY").putExtra("com.elritec.hawssi.extra.TRACK_INDEX", 0), 0, 6);
		host.run(300);
		assertTrue(sb.isStopped());
	}
}
