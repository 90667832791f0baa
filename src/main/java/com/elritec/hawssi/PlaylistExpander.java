package com.elritec.hawssi;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Builds a Playlist. In one role it reads the podcast's playlist header (id, title, description, link,
 * date, image, asset folder) from the asset that setPath names; in the other it starts from a playlist's
 * id and title and adds the tracks of the four resource arrays.
 */
public class PlaylistExpander {

	/**
	 * Volatile, so cancel() from another thread is seen by addTracks and build().
	 */
	private volatile TaskState state = TaskState.PENDING;

	private Context context;
	private String path;

	private String id;
	private String title;
	private String description;
	private String link;
	private String publishedDate;
	private String image;
	private String assetFolder;
	private String itemActivity;
	private PlaylistType type;
	private PlaylistOrder order;
	private RepeatMode repeatMode;
	private final List<AudioItem> items = new ArrayList<AudioItem>();

	/** Builds the playlist named by setPath from the context's assets. */
	public PlaylistExpander(Context context) {
		this.context = context;
	}

	/** Builds the playlist with this id and title from the tracks given to addTracks. */
	public PlaylistExpander(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/** The asset holding the playlist header, as "key=value" lines (java.util.Properties, UTF-8). */
	public PlaylistExpander setPath(String assetPath) {
		this.path = assetPath;
		return this;
	}

	public PlaylistExpander setContext(Context context) {
		this.context = context;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setLink(String link) {
		this.link = link;
		return this;
	}

	public PlaylistExpander setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
		return this;
	}

	public PlaylistExpander setImage(String image) {
		this.image = image;
		return this;
	}

	public PlaylistExpander setType(PlaylistType type) {
		this.type = type;
		return this;
	}

	public PlaylistExpander setOrder(PlaylistOrder order) {
		this.order = order;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/** The activity class that shows one of the playlist's tracks. */
	public PlaylistExpander setItemActivity(String className) {
		this.itemActivity = className;
		return this;
	}

	/**
	 * Adds one track per file. Each type entry is "TYPE|date|duration in seconds", where TYPE names a
	 * TrackType and the date and duration may be left out. A missing title, description or type is empty.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Stops at a cancel and keeps the tracks added so far. Titles, descriptions and types may
		// be shorter than files.
		for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
			// Limit -1 keeps empty trailing fields: "REMOTE||1800" gives three fields, the middle
			// one empty.
			String[] typeFields = entry(types, i).split("\\|", -1);
			// An empty type means REMOTE. An unknown name throws IllegalArgumentException.
			TrackType trackType = typeFields[0].trim().length() > 0 ? TrackType.valueOf(typeFields[0].trim())
					: TrackType.REMOTE;
			String date = typeFields.length > 1 ? typeFields[1].trim() : "";
			int duration = 0;
			// "REMOTE||1800" gives no date and 1800 seconds. A value that is not a number throws
			// NumberFormatException.
			if (typeFields.length > 2 && typeFields[2].trim().length() > 0) {
				duration = Integer.parseInt(typeFields[2].trim());
			}
			// The author is the title as it stands now. With setPath the title is read only later,
			// in build().
			items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), trackType, date, duration,
					title));
		}
		return this;
	}

	private static String entry(String[] values, int i) {
		return (values != null && i < values.length && values[i] != null) ? values[i] : "";
	}

	/**
	 * The playlist, or null when it was cancelled or its asset could not be read. Built now, which becomes
	 * its timestamp.
	 */
	public Playlist build() {
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		// In the asset role the header replaces the id, title, description, link, date and image,
		// with null for a missing key.
		if (path != null) {
			if (context == null || !readHeader()) {
				state = TaskState.ERROR;
				return null;
			}
		}
		Playlist playlist = new Playlist(id, title, description, link, publishedDate, image, assetFolder,
				itemActivity, type, order, repeatMode, items, System.currentTimeMillis());
		// A cancel that came while building still returns null.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.DONE;
		return playlist;
	}

	private boolean readHeader() {
		Properties header = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			// Read through a UTF-8 Reader; Properties.load on a plain stream would use ISO 8859-1.
			header.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		id = header.getProperty("id");
		title = header.getProperty("title");
		description = header.getProperty("description");
		link = header.getProperty("link");
		publishedDate = header.getProperty("date");
		image = header.getProperty("image");
		assetFolder = header.getProperty("assetFolder");
		// A header without an id counts as unreadable.
		return id != null;
	}
}
