/*
 * Calls the list screen's private setAsRingtone by reflection and checks three outcomes. An
 * episode becomes the phone ringtone through SetRingtoneService, a live stream is refused as an
 * alarm, and missing external storage is refused for a notification sound. Success is read from
 * the service's broadcasts, then checked against the ringtone manager's default, the media store
 * row and the stored bytes.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6's ringtone job, started where the screen starts it: setAsRingtone (no menu entry offers it
 * in this build, so it is reached by reflection).
 */
@RunWith(RobolectricTestRunner.class)
public class UiRingtoneTest {
	/**
	 * Broadcast action for a ringtone that was set; its RINGTONE_URI extra names the media store
	 * entry.
	 */
	static final String SET = "com.elritec.hawssi.SetRingtoneService.RINGTONE_SET";
	/**
	 * Broadcast action for a failure; its message is in the extra named by this action plus
	 * _MESSAGE.
	 */
	static final String ERROR = "com.elritec.hawssi.SetRingtoneService.ERROR";

	@Test
	public void episodeBecomesTheRingtoneAndLiveStreamOrMissingStorageToast() throws Exception {
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		Host host = new Host();
		// Starts the local podcast host, from which the episode's bytes are fetched.
		Host.serve();
		Podcast13960 list = UiJobsTest.started(host);

		setAsRingtone(list, 0, RingtoneManager.TYPE_RINGTONE);
		// The first MediaStore use sets up Robolectric's media provider database, which takes a while.
		for (long end = System.currentTimeMillis() + 60000; sent(host, SET) == null && sent(host, ERROR) == null
				&& System.currentTimeMillis() < end;) {
			// Polls in 100 ms steps until either broadcast appears or 60 seconds pass.
			host.run(100);
		}
		Intent error = sent(host, ERROR);
		// Compares the error message with null, so a failure shows the service's message in the
		// assertion output.
		assertEquals(null, error == null ? null : error.getStringExtra(ERROR + "_MESSAGE"));
		Uri set = Uri.parse(sent(host, SET).getStringExtra("com.elritec.hawssi.SetRingtoneService.RINGTONE_URI"));
		assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_RINGTONE));
		try (Cursor c = list.getContentResolver().query(set, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
			c.moveToFirst();
			// Joins the relative path, display name and ringtone flag into one string, so a
			// mismatch shows all three.
			assertEquals("Ringtones/ episode1.mp3 1", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		}
		try (InputStream in = list.getContentResolver().openInputStream(set)) {
			// Reads the stored sound back through the content resolver and expects 65536 bytes.
			assertEquals(65536, in.readAllBytes().length);
		}

		list.playlist = new PlaylistExpander("live", "Live").addTracks(new String[] { "http://radio.example.org/live" },
				new String[] { "Live" }, null, new String[] { "STREAM" }).build();
		// A STREAM track is refused for the alarm type with a toast.
		setAsRingtone(list, 0, RingtoneManager.TYPE_ALARM);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		setAsRingtone(list, 0, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("Unable to set the notification sound: external storage is not available.",
				ShadowToast.getTextOfLatestToast());
		// No service start is left pending after the refusals.
		assertTrue(host.shadowApp.peekNextStartedService() == null);
	}

	private static void setAsRingtone(Podcast13960 list, int index, int type) throws Exception {
		// Reflection because the method is private; an exception inside it reaches the test
		// wrapped by invoke.
		Method m = Podcast13960.class.getDeclaredMethod("setAsRingtone", int.class, int.class);
		m.setAccessible(true);
		m.invoke(list, index, type);
	}

	/**
	 * Returns the first broadcast with this action, or null if none was sent.
	 */
	private static Intent sent(Host host, String action) {
		for (Intent i : host.shadowApp.getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}
}
