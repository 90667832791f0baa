/*
 * Holds the audio cache in memory as one CacheItem per URI, and turns it into a cache file (write
 * and read) or a Parcel (writeToParcel and CREATOR). The setters create an entry for an unknown
 * URI through obtain(), while the getters return defaults and add nothing. Status changes reach
 * the listener only after the map's lock is released. The file format and the parcel format list
 * the same fields in the same order, so each writer must change together with its reader.
 */
package com.elritec.hawssi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache held in memory, one CacheItem per URI. Parcelled to AudioCacheSaver and back
 * from AudioCacheLoader, which run on worker threads, hence the synchronized access.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/** Shared placeholder; must not get a listener. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Marks the start of a cache file written by write(). */
	private static final int FILE_MAGIC = 0x48434d31;

	/**
	 * A LinkedHashMap keeps entries in the order they were first added, so write(),
	 * writeToParcel() and getDownloadedUris() list them in that order, and read() restores it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Callers hold the map's lock; a new entry starts as a fresh CacheItem and stays in the map.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void notifyStatus(String uri, CacheStatus status) {
		AudioCacheListener l;
		synchronized (this) {
			l = listener;
		}
		// The listener is called with no lock held; it was read under the lock so that
		// setListener() from another thread is seen.
		if (l != null) {
			l.onStatusChanged(uri, status);
		}
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return StorageHelper.getCacheDirectory().getAbsolutePath();
	}

	@Override
	public synchronized void setListener(AudioCacheListener l) {
		listener = l;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		obtain(fromUri).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String fromUri, int progress, CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(fromUri);
			item.progress = progress;
			// Only a real change notifies, so setting the same status twice calls the listener
			// once.
			changed = item.status != status;
			item.status = status;
		}
		if (changed) {
			notifyStatus(fromUri, status);
		}
	}

	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(fromUri);
			changed = item.status != status;
			item.status = status;
		}
		if (changed) {
			notifyStatus(fromUri, status);
		}
	}

	@Override
	public synchronized void setFilePath(String fromUri, String toPath) {
		// A null path is stored as "", which isDownloaded() and getFileName() treat as no file.
		obtain(fromUri).filePath = toPath != null ? toPath : "";
	}

	@Override
	public synchronized void setAvailable(String fromUri, boolean available) {
		obtain(fromUri).available = available;
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isDownloaded(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A file counts as downloaded only when it is marked available and also has a path.
		return item != null && item.available && item.filePath.length() > 0;
	}

	@Override
	public synchronized int getProgress(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.progress : 0;
	}

	@Override
	public synchronized CacheStatus getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheStatus.NONE;
	}

	@Override
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getFileName(String key) {
		String path = getFilePath(key);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/**
	 * The name is the URI's last path segment, made safe for a file system, behind the URI's hash
	 * so that episodes with the same file name on different paths don't share a file.
	 */
	@Override
	public String generateFilePath(String key) {
		// Example: a key whose last path segment is "ep 1.mp3" gives "ep_1.mp3", placed after the
		// hex hash and "_". A null key, or one with no segment, uses "audio" and, for null, hash
		// "0".
		String name = null;
		if (key != null) {
			name = Uri.parse(key).getLastPathSegment();
		}
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// Every character outside letters, digits, '.', '_' and '-' becomes '_'.
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		String hash = Integer.toHexString(key != null ? key.hashCode() : 0);
		return new File(getCacheDirectory(), hash + "_" + name).getAbsolutePath();
	}

	/**
	 * @return the URIs of the entries whose file is downloaded
	 */
	synchronized List<String> getDownloadedUris() {
		List<String> uris = new ArrayList<String>();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (e.getValue().available && e.getValue().filePath.length() > 0) {
				uris.add(e.getKey());
			}
		}
		return uris;
	}

	/**
	 * Writes every entry to a cache file.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: magic, entry count, then for each entry its URI, status name, progress, path and
		// available flag; read() expects exactly this order.
		out.writeInt(FILE_MAGIC);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.available);
		}
	}

	/**
	 * Reads a cache file written by write().
	 * 
	 * @throws IOException if the file is not a cache file or is cut short
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		// A file that doesn't start with the magic is rejected before any entry is read.
		if (in.readInt() != FILE_MAGIC) {
			throw new IOException("Not an audio cache file");
		}
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		// A negative count is rejected here, while a count larger than the data ends in an
		// IOException once the stream runs out.
		if (count < 0) {
			throw new IOException("Bad entry count");
		}
		for (int i = 0; i < count; i++) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			try {
				// The status is stored by enum name, so renaming a CacheStatus constant makes
				// older files unreadable.
				item.status = CacheStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown status", e);
			}
			item.progress = in.readInt();
			item.filePath = in.readUTF();
			item.available = in.readBoolean();
			// A repeated URI replaces the earlier entry; the new map has no listener.
			map.items.put(uri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// No magic is written here, unlike write(); createFromParcel reads the fields back in this
		// same order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
			dest.writeInt(item.available ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String uri = in.readString();
				CacheItem item = new CacheItem();
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.filePath = in.readString();
				// available travels as an int, 1 or 0, which is read back as any non-zero value
				// meaning true.
				item.available = in.readInt() != 0;
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
