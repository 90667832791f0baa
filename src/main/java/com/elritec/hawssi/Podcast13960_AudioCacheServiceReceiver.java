/*
 * Turns AudioCacheService broadcasts into UI changes on the owning Podcast13960. Status changes
 * and cache loads redraw the list. A finished or already cached download starts playback only when
 * its AUTOPLAY extra is true and its URI is in the current playlist. A deletion shows a toast for
 * tracks of this playlist, and an error message is shown as a toast.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast13960_AudioCacheServiceReceiver extends BroadcastReceiver {


	 final Podcast13960 activity;

	public Podcast13960_AudioCacheServiceReceiver(Podcast13960 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.elritec.hawssi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter ad = (BaseAdapter) activity.getListAdapter();
			if (ad != null) {
				ad.notifyDataSetChanged();
			}
		} else if ("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.elritec.hawssi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				int trackIndex = -1;
				if (activity.playlist != null) {
					trackIndex = activity.playlist.indexOfUri(uri);
				}
				// The broadcast gives only a URI, so it is mapped back to a playlist index. URIs
				// that are not in this playlist are ignored.
				if (trackIndex != -1) {
					boolean play = intent.getBooleanExtra("com.elritec.hawssi.extra.AUTOPLAY", false);
					if (play) {
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.updatePlaylist();
							activity.audioService.setAutoPlay(true);
						}
						Intent playIntent = new Intent("com.elritec.hawssi.audio.action.PLAY", null, activity,
								AudioService.class);
						playIntent.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						// Binding afterwards gives the activity the service object if it was not
						// bound yet; bindAudioService ignores the call when it is.
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.elritec.hawssi.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				boolean isTrackInPlaylist = false;
				if (activity.playlist != null) {
					if (activity.playlist.indexOfUri(uri) != -1) {
						isTrackInPlaylist = true;
					}
				}
				if (isTrackInPlaylist) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.elritec.hawssi.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
			// Only this podcast's cache file starts a CacheLoadTask. The task is stored on the
			// activity so onStop can cancel it.
			if (filename != null && filename.equals("Podcast13960_cache.dat")) {
				activity.cacheLoadTask = new CacheLoadTask(activity);
				if (activity.cacheLoadTask != null) {
					activity.cacheLoadTask.execute();
				}
				BaseAdapter ad = (BaseAdapter) activity.getListAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			}
		} else if ("com.elritec.hawssi.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.elritec.hawssi.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMsg = intent.getStringExtra("com.elritec.hawssi.extra.ERROR_MESSAGE");
			if (errorMsg != null && errorMsg.length() > 0) {
				Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
