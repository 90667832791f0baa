/*
 * Applies Podcast13960_PlaylistManager results to the owning Podcast13960. A loaded or expanded
 * playlist replaces the activity's playlist, is synced to AudioService and refreshes the list and
 * menu. A failed load starts an expansion, and an expansion error hides the refresh spinner.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13960_PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast13960 activity;
	public Podcast13960_PlaylistManagerReceiver(Podcast13960 activity){
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares against the old
			// playlist. It is also true when the service holds no playlist at all, so the new one
			// is pushed to it.
			boolean playlistIsPlaying = false;
			if (activity.audioService != null) {
				if (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().matches(activity.playlist)) {
					playlistIsPlaying = true;
				}
			}
			// Repeat mode is reset to OFF, and the order comes from getPlaylistOrder, on every
			// load.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistOrder playlistOrder = activity.getPlaylistOrder();
			Playlist playlist = Podcast13960_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setOrder(playlistOrder);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				// A loaded playlist is saved back at once; the expanded branch below relies on the
				// SAVE_AFTER_EXPANDING flag sent with the request.
				activity.savePlaylist();
				if (playlistIsPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.invalidateOptionsMenu();
			}
		} else if ("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playlistIsPlaying = false;
			if (activity.audioService != null) {
				if (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().matches(activity.playlist)) {
					playlistIsPlaying = true;
				}
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistOrder playlistOrder = activity.getPlaylistOrder();
			Playlist playlist = Podcast13960_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setOrder(playlistOrder);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				if (playlistIsPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.invalidateOptionsMenu();
			}
			activity.hideRefreshProgress();
		} else if ("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.elritec.hawssi.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
