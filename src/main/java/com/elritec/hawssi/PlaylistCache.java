package com.elritec.hawssi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved form of a playlist: written to and read from an internal file as binary data, with the time
 * the playlist was built so the playlist manager can tell a fresh file from a stale one.
 */
public class PlaylistCache {

	/** Marks a playlist file; anything else is not read. */
	private static final int MAGIC = 0x504c3133;
	/**
	 * Must match when reading. A file of another version fails as "Not a playlist file".
	 */
	private static final int VERSION = 1;

	/**
	 * Volatile, so a cancel set from another thread is seen by a running load.
	 */
	volatile TaskState state = TaskState.PENDING;

	/** When the playlist was built (epoch ms). */
	long timestamp;

	String id;
	String title;
	String description;
	String link;
	String publishedDate;
	String image;
	String assetFolder;
	String itemActivity;
	PlaylistType type;
	PlaylistOrder order;
	RepeatMode repeatMode;
	/**
	 * -1 is stored for no current track. The Playlist built from this drops any index outside its
	 * tracks.
	 */
	int currentIndex = -1;
	List<AudioItem> items = new ArrayList<AudioItem>();

	/** An empty cache to load into. */
	public PlaylistCache() {
	}

	/** The saved form of the playlist; it keeps the playlist's own timestamp, not the time of saving. */
	public PlaylistCache(Playlist playlist) {
		timestamp = playlist.getTimestamp();
		id = playlist.getId();
		title = playlist.getTitle();
		description = playlist.getDescription();
		link = playlist.getLink();
		publishedDate = playlist.getPublishedDate();
		image = playlist.getImage();
		assetFolder = playlist.getAssetFolder();
		itemActivity = playlist.getItemActivity();
		type = playlist.getType();
		order = playlist.getOrder();
		repeatMode = playlist.getRepeatMode();
		currentIndex = playlist.getCurrentTrackIndex();
		items = new ArrayList<AudioItem>(playlist.getItems());
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Reads the playlist saved in the internal file. A missing file throws FileNotFoundException; a file that
	 * is not a playlist or ends early throws IOException. A cancel while reading leaves state CANCELLED.
	 */
	public void load(Context context, String filename) throws IOException {
		// A cancel before starting is kept: nothing is read and state stays CANCELLED.
		if (isCancelled()) {
			return;
		}
		state = TaskState.RUNNING;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			// The fields below must be read in exactly the order write() puts them.
			if (in.readInt() != MAGIC || in.readInt() != VERSION) {
				throw new IOException("Not a playlist file: " + filename);
			}
			timestamp = in.readLong();
			id = readString(in);
			title = readString(in);
			description = readString(in);
			link = readString(in);
			publishedDate = readString(in);
			image = readString(in);
			assetFolder = readString(in);
			itemActivity = readString(in);
			// Enums are stored by name, so renaming a constant makes files already written
			// unreadable (the IllegalArgumentException below).
			type = PlaylistType.valueOf(in.readUTF());
			order = PlaylistOrder.valueOf(in.readUTF());
			repeatMode = RepeatMode.valueOf(in.readUTF());
			currentIndex = in.readInt();
			int count = in.readInt();
			// A negative count fails rather than giving an empty list.
			if (count < 0) {
				throw new IOException("Bad track count " + count + " in " + filename);
			}
			List<AudioItem> loaded = new ArrayList<AudioItem>();
			for (int i = 0; i < count; i++) {
				// Returning here keeps the header fields read so far but leaves items as they
				// were. The stream is still closed in finally.
				if (isCancelled()) {
					return;
				}
				String uri = readString(in);
				String trackTitle = readString(in);
				String trackDescription = readString(in);
				TrackType trackType = TrackType.valueOf(in.readUTF());
				String date = readString(in);
				int duration = in.readInt();
				String author = readString(in);
				loaded.add(new AudioItem(uri, trackTitle, trackDescription, trackType, date, duration, author));
			}
			// Items are replaced only after every track is read, so a failed read keeps the
			// previous list.
			items = loaded;
			if (!isCancelled()) {
				// A cancel that came during the read is kept instead of DONE.
				state = TaskState.DONE;
			}
		} catch (IllegalArgumentException e) {
			// An unknown enum name: the file is not one this version wrote.
			state = TaskState.ERROR;
			throw new IOException("Unreadable playlist file: " + filename, e);
		} catch (IOException e) {
			state = TaskState.ERROR;
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/** Writes the playlist with its timestamp. */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(MAGIC);
		out.writeInt(VERSION);
		out.writeLong(timestamp);
		writeString(out, id);
		writeString(out, title);
		writeString(out, description);
		writeString(out, link);
		writeString(out, publishedDate);
		writeString(out, image);
		writeString(out, assetFolder);
		writeString(out, itemActivity);
		// Null enums are written as their defaults, so the names load() reads are never missing.
		out.writeUTF((type != null ? type : Playlist.getDefaultType()).name());
		out.writeUTF((order != null ? order : PlaylistOrder.SEQUENTIAL).name());
		out.writeUTF((repeatMode != null ? repeatMode : RepeatMode.OFF).name());
		out.writeInt(currentIndex);
		out.writeInt(items.size());
		for (AudioItem item : items) {
			writeString(out, item.getUri());
			writeString(out, item.getTitle());
			writeString(out, item.getDescription());
			// Each track must have a track type, because it is written without a presence flag.
			out.writeUTF(item.getTrackType().name());
			writeString(out, item.getDate());
			out.writeInt(item.getDuration());
			writeString(out, item.getAuthor());
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// A flag comes first so that null and "" stay distinct. writeUTF fails for text over 65535
		// encoded bytes.
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
