/*
 * Updates the owning Podcast13960 from AudioService broadcasts, but only while the service holds
 * this activity's playlist, so playback of another playlist leaves this screen unchanged.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast13960_AudioServiceReceiver extends BroadcastReceiver {
	
	public Podcast13960_AudioServiceReceiver(Podcast13960 activity) {
		this.activity = activity;
	}
	final Podcast13960 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A state change redraws the list. A position change moves the seek bar and sets the
			// time text, but only while seekBar is set, which onStop clears. An error becomes the
			// status text.
			if (activity.isServiceOnPlaylist()) {
				if ("com.elritec.hawssi.broadcast.STATE_CHANGED".equals(action)) {
					BaseAdapter ad = (BaseAdapter) activity.getListAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				} else if ("com.elritec.hawssi.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int progress = intent.getIntExtra("com.elritec.hawssi.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(progress);
						if (activity.currentTimeView == null) {
							activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
						}
						if (activity.currentTimeView != null) {
							activity.currentTimeView.setText(TimeFormatter.formatMillis(progress));
						}
					}
				} else if ("com.elritec.hawssi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.elritec.hawssi.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.elritec.hawssi.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.elritec.hawssi.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						activity.setStatusText(errorMsg);
					}
				}
			}
		}
	}
