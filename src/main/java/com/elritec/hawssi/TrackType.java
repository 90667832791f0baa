package com.elritec.hawssi;

/**
 * Where a track comes from; the names are the first field of the Podcast13960_track_types entries.
 */
public enum TrackType {
	/** An episode file on a server: streamed or downloaded. */
	REMOTE(false),
	/** A live stream: played as it comes, never downloaded. */
	STREAM(true),
	/** A file on the device. */
	LOCAL(false),
	/** A file in the app's asset folder. */
	ASSET(false);

	/**
	 * Renaming a constant changes the name the track types entries must give. Only STREAM is a
	 * stream.
	 */
	private final boolean stream;

	private TrackType(boolean stream) {
		this.stream = stream;
	}

	public boolean isStream() {
		return stream;
	}
}
