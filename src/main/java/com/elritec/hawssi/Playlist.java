package com.elritec.hawssi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The podcast's episodes with the podcast's own data, the current track and how playing moves on.
 * Built by PlaylistExpander or read back from a PlaylistCache.
 */
public class Playlist {

	private final String id;
	private final String title;
	private final String description;
	private final String link;
	private final String publishedDate;
	private final String image;
	private final String assetFolder;
	private final String itemActivity;
	private final PlaylistType type;
	/** When the playlist was built from its sources (epoch ms); kept through saving and loading. */
	private final long timestamp;
	private final List<AudioItem> items;

	private PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * -1 means no current track. Every method that changes it keeps it either -1 or a valid index.
	 */
	private int currentIndex = -1;

	/**
	 * Shared by all playlists for shuffling.
	 */
	private static final Random random = new Random();

	Playlist(String id, String title, String description, String link, String publishedDate, String image,
			String assetFolder, String itemActivity, PlaylistType type, PlaylistOrder order, RepeatMode repeatMode,
			List<AudioItem> items, long timestamp) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.link = link;
		this.publishedDate = publishedDate;
		this.image = image;
		this.assetFolder = assetFolder;
		this.itemActivity = itemActivity;
		// A null type becomes MANUAL. A null order or repeat mode keeps the field defaults
		// SEQUENTIAL and OFF.
		this.type = type != null ? type : getDefaultType();
		if (order != null) {
			this.order = order;
		}
		if (repeatMode != null) {
			this.repeatMode = repeatMode;
		}
		// Copied, so later changes to the caller's list do not reach the playlist. Wrapped, so
		// getItems callers cannot change it.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		this.timestamp = timestamp;
	}

	/** A playlist read back from its saved form. */
	public Playlist(PlaylistCache cache, Context context) {
		this(cache.id, cache.title, cache.description, cache.link, cache.publishedDate, cache.image, cache.assetFolder,
				cache.itemActivity, cache.type, cache.order, cache.repeatMode, cache.items, cache.timestamp);
		// A saved index outside the loaded tracks is dropped, leaving no current track.
		if (isValidIndex(cache.currentIndex)) {
			currentIndex = cache.currentIndex;
		}
	}

	/** Whether the podcast's tracks come from the resource arrays, so the playlist is expanded from them. */
	public static boolean isExpandable(Context context) {
		// Only the files array is checked; the title, description and type arrays may be empty.
		return context.getResources().getStringArray(R.array.Podcast13960_track_files).length > 0;
	}

	public static PlaylistType getDefaultType() {
		return PlaylistType.MANUAL;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public String getImage() {
		return image;
	}

	public String getAssetFolder() {
		return assetFolder;
	}

	String getItemActivity() {
		return itemActivity;
	}

	PlaylistType getType() {
		return type;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	long getTimestamp() {
		return timestamp;
	}

	/** Whether the other is the same podcast's playlist (same id), whatever its tracks; false for null. */
	public boolean matches(Playlist other) {
		// Two null ids match each other.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** Whether the other is the same playlist with the same tracks in the same order. */
	public boolean contentEquals(Playlist other) {
		if (!matches(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (repeatMode != null) {
			this.repeatMode = repeatMode;
		}
	}

	public PlaylistOrder getOrder() {
		return order;
	}

	public void setOrder(PlaylistOrder order) {
		if (order != null) {
			this.order = order;
		}
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null for -1 or an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; item != null && i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	/** The current track's index, -1 when there is none. */
	public int getCurrentTrackIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		// -1 never counts as current.
		return index != -1 && index == currentIndex;
	}

	/** Makes index the current track; -1 clears it, any other invalid index is ignored. */
	public void setCurrentTrack(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		if (playerState != null) {
			this.playerState = playerState;
		}
	}

	/**
	 * Moves to the following track: the next one in order, or a random other one when shuffling. After the
	 * last track it wraps to the first only when repeating all tracks, else it stays.
	 */
	public void next(Direction direction) {
		int count = items.size();
		if (count == 0) {
			return;
		}
		// One track is left to the branches below, because the redraw loop could never pick a
		// different index.
		if (order == PlaylistOrder.SHUFFLE && count > 1) {
			int index;
			do {
				index = random.nextInt(count);
			} while (index == currentIndex);
			currentIndex = index;
		} else if (currentIndex + 1 < count) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the track before the current one. Before the first track it wraps to the last only when
	 * repeating all tracks, else it stays; with no current track it starts at the first.
	 */
	public void previous() {
		int count = items.size();
		if (count == 0) {
			return;
		}
		// With 3 tracks: from 0 with ALL_TRACKS it goes to 2, from 0 otherwise it stays at 0, and
		// from -1 it goes to 0.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = count - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * The unmodifiable list, for PlaylistCache.
	 */
	List<AudioItem> getItems() {
		return items;
	}
}
