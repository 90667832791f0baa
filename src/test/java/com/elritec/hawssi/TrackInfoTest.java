/*
 * Opens track info for local files through the list screen's context item handler, with the
 * decoder's tags supplied by Robolectric's metadata shadow keyed by file path. A readable file
 * first shows a progress dialog, then an info dialog that shows only the rows whose tags exist;
 * closing it clears showingTrackInfo. A file that was never written ends in a toast, with the
 * progress dialog closed and the item and title state reset to null.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Issue 6's track info job: the ID_TRACK_INFO handler on local tracks, readable and not. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Group id the list screen's context menu uses for track info; contextItem passes it as the
	 * item's group, with the row as the item id.
	 */
	static final int ID_TRACK_INFO = 6;

	@Test
	public void localTrackShowsProgressThenTheRowsItsTagsHaveAndAnUnreadableOneResets() throws IOException {
		Podcast13960_PlaylistManager.setCurrentPlaylist(null);
		Host host = new Host();
		Podcast13960 list = UiJobsTest.started(host);
		File file = new File(list.getFilesDir(), "local.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file only has to exist; its content is never decoded, because the shadow
			// supplies the tags by path.
			out.write(new byte[1024]);
		}
		// The tags the platform's decoder would read from the file.
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
		// Replaces the loaded playlist with two LOCAL tracks: a readable file at index 0 and a
		// file that was never written at index 1.
		list.playlist = new PlaylistExpander("local", "Local").addTracks(
				new String[] { file.getAbsolutePath(), new File(list.getFilesDir(), "gone.mp3").getAbsolutePath() },
				new String[] { "Local one", "Gone" }, null, new String[] { "LOCAL", "LOCAL" }).build();

		list.onContextItemSelected(UiJobsTest.contextItem(list, ID_TRACK_INFO, 0));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// showingTrackInfo turns true once the info dialog is up, and by then the progress dialog
		// has to be closed.
		host.until(() -> list.showingTrackInfo);

		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		assertTrue(info.isShowing());
		assertEquals("Tagged title", text(info, R.id.title_text));
		assertEquals("Tag artist", text(info, R.id.artist_text));
		assertEquals("2013", text(info, R.id.year_text));
		// No album, shoutcast or description tag was given, so those rows and headings must be
		// GONE.
		for (int id : new int[] { R.id.album_heading, R.id.album_text, R.id.shoutcast_heading, R.id.description_text }) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(info.isShowing());
		assertFalse(list.showingTrackInfo);

		list.onContextItemSelected(UiJobsTest.contextItem(list, ID_TRACK_INFO, 1));
		Dialog second = ShadowDialog.getLatestDialog();
		// trackInfoItem returns to null when the failed lookup ends, which is the point at which
		// the toast and the reset state can be checked.
		host.until(() -> list.trackInfoItem == null);
		assertEquals("Unable to read the track info of Gone.", ShadowToast.getTextOfLatestToast());
		assertFalse(second.isShowing());
		assertFalse(list.showingTrackInfo);
		assertNull(list.trackTitle);
	}

	/**
	 * Also asserts that the row is visible, so a hidden row fails here rather than having its
	 * leftover text read.
	 */
	private static String text(Dialog d, int id) {
		TextView tv = (TextView) d.findViewById(id);
		assertEquals(View.VISIBLE, tv.getVisibility());
		return tv.getText().toString();
	}
}
