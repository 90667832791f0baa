package com.elritec.hawssi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The episode list: a row per track with its title and, below it, the track's cache status or else the
 * position it was left at, as far as the cache store (which may be null) knows.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final Context context;
	private Playlist playlist;
	private AudioCacheStore cacheStore;

	public PlaylistAdapter(Context context, Playlist playlist, AudioCacheStore cacheStore) {
		this.context = context;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheStore(AudioCacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	/** The AudioItem at position, or null. */
	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the playlist changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows are reused. Both texts are set again below, so a recycled row keeps no old text.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		AudioItem item = (AudioItem) getItem(position);
		TextView titleView = (TextView) row.findViewById(android.R.id.text1);
		TextView statusView = (TextView) row.findViewById(android.R.id.text2);
		titleView.setText(item != null ? item.getTitle() : "");
		statusView.setText(item != null ? getStatusText(item.getUri()) : "");
		return row;
	}

	private CharSequence getStatusText(String uri) {
		if (cacheStore == null || uri == null) {
			return "";
		}
		CacheStatus status = cacheStore.getStatus(uri);
		// A cache status other than NONE is shown instead of the saved position.
		if (status != null && status != CacheStatus.NONE) {
			return status.getDisplayText(context);
		}
		int position = cacheStore.getProgress(uri);
		// The position is in ms. Zero or less means none was saved, so the line stays empty.
		if (position > 0) {
			return context.getString(R.string.playlist_saved_position, TimeFormatter.formatMillis(position));
		}
		return "";
	}
}
