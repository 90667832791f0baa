/*
 * Builds a three-track playlist straight from arrays and checks its bounds and movement.
 * Out-of-range lookups give null or -1, and setCurrentTrack ignores an index past the end. next
 * stops at the last track unless the repeat mode is ALL_TRACKS, under which next and previous
 * wrap, while previous at track 0 with repeat off stays put.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rely on: lookups that find nothing, and how next and previous move. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
	@Test
	public void lookupsFindNothingQuietlyAndMovesStopOrWrapAtTheEnds() {
		Playlist p = new PlaylistExpander("id", "Podcast")
				.addTracks(new String[] { "http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3" },
						new String[] { "1", "2", "3" }, null, null)
				.build();
		assertNull(p.getItem(-1));
		assertNull(p.getItem(3));
		assertFalse(p.matches(null));
		assertEquals(-1, p.indexOfUri("http://h/4.mp3"));
		// -1 means no track is chosen yet; the first next moves to track 0.
		assertEquals(-1, p.getCurrentTrackIndex());

		p.next(Direction.MANUAL);
		assertEquals(0, p.getCurrentTrackIndex());
		// 7 is past the last index 2, so the current track stays at 0.
		p.setCurrentTrack(7);
		assertEquals(0, p.getCurrentTrackIndex());
		p.setCurrentTrack(2);
		p.next(Direction.MANUAL);
		assertEquals(2, p.getCurrentTrackIndex());
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.next(Direction.MANUAL);
		assertEquals(0, p.getCurrentTrackIndex());
		p.previous();
		assertEquals(2, p.getCurrentTrackIndex());
		p.setRepeatMode(RepeatMode.OFF);
		p.setCurrentTrack(0);
		p.previous();
		assertEquals(0, p.getCurrentTrackIndex());
	}
}
